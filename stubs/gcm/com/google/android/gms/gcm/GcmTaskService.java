/*
 * Stand-in for Google Play services' GCM task service, which is not served here: only the members
 * that this library calls. GcmNetworkManager of this folder runs it.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
