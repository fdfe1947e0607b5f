/*
 * When the app's task is removed from recents, logs the session off if concurrent sessions are
 * enabled and then stops itself; it cannot be bound, as onBind returns null.
 */
package com.weldero.mobile.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weldero.mobile.android.AWContainerApp;

public class OnWipeFromRecentService extends Service {

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if(AWContainerApp.mAutoLogoutModel.isConcurrentSessionsEnabled()) {
            AWContainerApp.mSessionController.doLogoff(false);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
