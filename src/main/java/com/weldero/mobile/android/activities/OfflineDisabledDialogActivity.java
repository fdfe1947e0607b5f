/*
 * Hosts a single alert telling the user that offline access is disabled, and finishes the activity
 * when the alert ends. Both the dismiss button and cancellation by back press or outside touch
 * call finish, so the activity never outlives its dialog.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

public class OfflineDisabledDialogActivity extends Activity {

    private void showAdminDialog(){

        //get the AlertDialog Builder
        AlertDialog.Builder builder = AlertDialogHelper.create(this);

        // The dialog stays cancelable, so the cancel listener covers the ways out that bypass the
        // button.
        builder.setTitle(R.string.error_dialog_title)
                .setMessage(R.string.settings_offline_disable)
                .setPositiveButton(R.string.error_dialog_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OfflineDisabledDialogActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        OfflineDisabledDialogActivity.this.finish();
                    }
                });


        // Create the AlertDialog
        AlertDialog mDialog = builder.create();
        mDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showAdminDialog();
    }
}
