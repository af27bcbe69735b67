/*
 * Runs scheduled GCM network tasks by dispatching on the task tag. Only the passbook
 * relevance-update tag is handled, by delegating to the passbook manager; any other tag reports
 * RESULT_FAILURE.
 */
package re.notifica.push.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import re.notifica.Notificare;
import re.notifica.NotificarePassbookManager;
import re.notifica.util.Log;

public class TaskService extends GcmTaskService {

    private static final String TAG = TaskService.class.getSimpleName();

    @Override
    public int onRunTask(TaskParams taskParams) {
        Log.i(TAG, "Received " + taskParams.getTag() + " with " + taskParams.getExtras());

        int result;
        switch (taskParams.getTag()) {
            case "re.notifica.task.passbook.RelevanceUpdate":
                result = taskRelevanceUpdate(taskParams.getExtras());
                break;
            default:
                result = GcmNetworkManager.RESULT_FAILURE;
        }

        return result;
    }

    /**
     * Returns failure when Notificare has no passbook manager, so the task is reported as failed
     * rather than throwing. The extras bundle is not read.
     */
    protected int taskRelevanceUpdate(Bundle bundle) {
        NotificarePassbookManager manager = Notificare.shared().getPassbookManager();
        if (manager != null) {
            manager.handleScheduledRelevanceUpdate();
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        return GcmNetworkManager.RESULT_FAILURE;
    }

}
