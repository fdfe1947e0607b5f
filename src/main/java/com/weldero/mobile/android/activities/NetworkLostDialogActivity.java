/*
 * Shows a non-cancelable alert telling the user that the network was lost, then closes this host
 * activity when its single button is pressed. Both the message and the button's behavior depend on
 * the MDM policy's offlineAccessPermitted flag. When offline use is allowed the button only closes
 * the activity; otherwise it also logs the session off and restarts StartupActivity in a fresh
 * task.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

/*
 * purpose of this class is to be used as simple dialog wrapper to inform the user that network is lost
 */
public class NetworkLostDialogActivity extends Activity {
    private static final String TAG = OfflineDisabledDialogActivity.class.getSimpleName();
    private AlertDialog mDialog = null;

    private void showDialog() {

        //get the AlertDialog Builder
        AlertDialog.Builder builder = AlertDialogHelper.create(this);

        int messageRes = R.string.net_dialog_offline;

        if (!AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted) {
            messageRes = R.string.net_dialog_logout;
        }

        // setCancelable(false) stops back presses and outside touches from dismissing the dialog,
        // so the button is the only way out.
        builder.setTitle(R.string.net_dialog_title)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(R.string.error_dialog_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The flag is read again here, so a policy change while the dialog is open
                        // changes what the button does.
                        if (!AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted) {
                            //log out
                            AWContainerApp.mSessionController.doLogoff();

                            // Show the Startup Activity
                            Intent intent = new Intent(AWContainerApp.Application, StartupActivity.class);
                            // The intent is started from the application context, which has no
                            // task of its own, so NEW_TASK is needed; CLEAR_TASK removes every
                            // earlier activity so the user lands on the startup screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            AWContainerApp.Application.startActivity(intent);

                        }
                        finish();
                    }
                });

        // Create the AlertDialog
        mDialog = builder.create();
        mDialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDialog();
    }
}
