/*
 * Stand-in for Google Play services' GCM network manager, which is not served here. It keeps one
 * pending task a tag and, when the task's window opens, makes the task's service and runs it. It
 * waits on the main looper, so a test's clock moves it on.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pendingTasks = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    // A task whose tag is pending replaces it only with setUpdateCurrent(true).
    public void schedule(final OneoffTask task) {
        Runnable pending = pendingTasks.get(task.getTag());
        if (pending != null) {
            if (!task.isUpdateCurrent()) {
                return;
            }
            handler.removeCallbacks(pending);
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(task.getTag());
                try {
                    int result = task.getService().newInstance().onRunTask(new TaskParams(task.getTag(), new Bundle()));
                    Log.d("GcmNetworkManager", "task " + task.getTag() + " ended with " + result);
                } catch (InstantiationException | IllegalAccessException e) {
                    Log.e("GcmNetworkManager", "could not make " + task.getService(), e);
                }
            }
        };
        pendingTasks.put(task.getTag(), run);
        handler.postDelayed(run, task.getWindowStart() * 1000);
    }
}
