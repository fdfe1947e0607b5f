/*
 * Acts as a pass-through target for notification taps: onCreate reads the launch_app_name and
 * notify_bundle extras and finishes right after acting on them. With a valid session it marks the
 * notification read, records it and its seqNo with the notifications controller, and asks the
 * launcher to open the named app with the bundle. Without a valid session it forwards both extras
 * to StartupActivity.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.NotificationDataModel;

public class OpenFromNotification extends AWActivity {

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void finish() {
        super.finish();
    }

    public void launchRequestedApp(String target, Bundle notificationsBundle) {
        // A missing app name does nothing here, though onCreate still finishes this activity.
        if (target != null) {
           // setup the notification to read=true
            NotificationDataModel selectedNotification = new NotificationDataModel(notificationsBundle);
            // The notification is stored already marked read before the target app opens.
            selectedNotification.read = true;
            AWContainerApp.mNotificationsController.addEvent(selectedNotification, true);
            AWContainerApp.mNotificationsController.addGCMSeqNoToList(selectedNotification.seqNo);

            AWContainerApp.mLauncher.launchApp(this, target, notificationsBundle, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.d("OpenFromNotification", "new intent");
        Intent intent = getIntent();
        String mLaunchAppName = intent.getStringExtra("launch_app_name");
        Bundle mNotificationsBundle = intent.getBundleExtra("notify_bundle");

        if (AWContainerApp.mSessionController.isSessionValid()) {
            DebugLog.d("OpenFromNotification", "Target: " + mLaunchAppName);
            launchRequestedApp(mLaunchAppName, mNotificationsBundle);
        } else {
            Intent startupIntent = new Intent(this, StartupActivity.class);
            startupIntent.putExtra("launch_app_name", mLaunchAppName);
            startupIntent.putExtra("notify_bundle", mNotificationsBundle);
            startActivity(startupIntent);
        }

        // Finishing on every path keeps this activity out of the back stack.
        finish();
    }
}
