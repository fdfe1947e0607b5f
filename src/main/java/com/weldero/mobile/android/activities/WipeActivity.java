/*
 * Shows a confirmation dialog for a device wipe and hands the wipe to WipeController, choosing the
 * dialog's title, buttons and behaviour from the "wipeTrigger" extra of the launching intent. For
 * "admin" the wipe begins in onCreate with no cancel option. For "newserver" and "newuser" it
 * begins only when the user taps the positive button. With no trigger nothing is shown. The dialog
 * listeners and the wipe callback all use mDialog and mWipeTrigger, so showWipeDialog must run
 * before beginDeviceWipe. The activity finishes with RESULT_CANCELED on cancel, or with RESULT_OK
 * after the wipe, adding "didSignoff" when it signed the session off.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.WipeController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import org.apache.cordova.device.Device;

public class WipeActivity extends Activity
{
    private AlertDialog mDialog = null;
    private Bundle mWipeParams;
    private WipeController mWipeController = null;
    private String mWipeTrigger;
    private Device mDevice = new Device();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mWipeParams = intent.getExtras();
        // The intent must carry extras, or this call throws. A missing trigger leaves the activity
        // open with no dialog and no wipe.
        mWipeTrigger = mWipeParams.getString("wipeTrigger", null);

        if (mWipeTrigger != null)
        {
            showWipeDialog();

            if ("admin".equals(mWipeTrigger))
            {
                beginDeviceWipe();
            }
        }
    }

    private void showWipeDialog()
    {
        boolean hideCancelButton = false;

        // Maps the trigger to a title. "admin" and any unrecognised trigger hide the cancel
        // button, and -1 marks that no title is set.
        int title;
        if ("admin".equals(mWipeTrigger))
        {
            title = R.string.wipe_mdm_title;
            hideCancelButton = true;
        }
        else if ("newserver".equals(mWipeTrigger))
        {
            title = R.string.wipe_server_title;
        }
        else if ("newuser".equals(mWipeTrigger))
        {
            title = R.string.wipe_username_title;
        }
        else
        {
            title = -1;
            hideCancelButton = true;
        }

        AlertDialog.Builder builder = AlertDialogHelper.create(this);
        builder.setIcon(R.mipmap.ic_launcher);
        if (title != -1)
        {
            builder.setTitle(title);
        }
        // Only "newuser" gets the user-change body; every other trigger gets the generic wipe
        // text.
        builder.setMessage("newuser".equals(mWipeTrigger) ? R.string.wipe_dialog_body_user : R.string.wipe_dialog_body);

        // Both buttons are added only when cancel is allowed. The positive listener is null here
        // and its real handler is attached in onShow.
        if (!hideCancelButton)
        {
            builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    setResult(RESULT_CANCELED);
                    mDialog.dismiss();
                    finish();
                }
            }).setPositiveButton(R.string.wipe_dialog_confirm, null);
        }

        mDialog = builder.create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The button view exists only once the dialog is shown. Replacing its click
                // listener keeps the dialog open after the tap, where the standard button handling
                // would dismiss it; the wipe callback dismisses it instead.
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // disable the buttons. the dialog is dismissed once the wipe completes
                        view.setEnabled(false);
                        Button negativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (negativeButton != null)
                        {
                            negativeButton.setEnabled(false);
                        }

                        // The user-change audit is sent before the wipe starts, while
                        // SessionController still reports the current username.
                        if ("newuser".equals(mWipeTrigger))
                        {
                            performUserChangeAudit();
                        }

                        beginDeviceWipe();
                    }
                });
            }
        });

        // Back press or an outside touch takes the same path as the cancel button. beginDeviceWipe
        // turns this off once the wipe has been handed off.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                setResult(RESULT_CANCELED);
                mDialog.dismiss();
                finish();
            }
        });

        mDialog.show();
    }


    /**
     * Builds the WipeController at most once and returns true only on the call that builds it. A
     * repeated call, or missing extras, returns false and does nothing more. The signed-in state
     * is read before the controller is built, so the callback decides on sign-off using the state
     * from before the wipe began.
     */
    private Boolean beginDeviceWipe()
    {
        Boolean result = false;
        final boolean isSignedInOnline = AWContainerApp.mSessionController.isSignedInOnline();

        // Only create the controller once, and only if parameters exist
        if ((mWipeController == null) && (mWipeParams != null))
        {
            mWipeController = new WipeController(mWipeParams, new WipeController.WipeCompleteCallback()
            {
                @Override
                public void onComplete()
                {
                    mDialog.dismiss();
                    boolean didSignoff = false;
                    // Sign-off happens for "admin" always and for "newserver" only if the session
                    // was online; "newuser" never signs off. For example, "newserver" while
                    // offline finishes with a plain RESULT_OK.
                    if ("admin".equals(mWipeTrigger) ||
                        ("newserver".equals(mWipeTrigger) && isSignedInOnline))
                    {
                        signOffApplication();
                        didSignoff = true;
                    }

                    if (didSignoff)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("didSignoff", true);
                        setResult(RESULT_OK, intent);
                    }
                    else
                    {
                        setResult(RESULT_OK);
                    }

                    finish();
                }
            });
            // Set only after the controller exists, so cancelling stays possible until the wipe
            // has been handed off.
            mDialog.setCancelable(false);
            result = true;
        }

        return result;
    }

    /**
     * Marks the session LOGGEDOUT, then starts StartupActivity in a new task that clears the
     * existing one, replacing the whole activity stack.
     */
    private void signOffApplication()
    {
        AWContainerApp.mSessionController.setSessionState(SessionController.SessionState.LOGGEDOUT);
        Intent newServerActivity = new Intent(this, StartupActivity.class);
        newServerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(newServerActivity);
    }

    /**
     * Format arguments, in order: the current username, the "previousUserName" extra of this
     * activity's intent, and "manufacturer model" from the Cordova Device plugin.
     */
    public void performUserChangeAudit()
    {
        String device = mDevice.getManufacturer() + " " + mDevice.getModel();
        String auditText = String.format(getString(R.string.audit_user_change),
                                         AWContainerApp.mSessionController.getUsername(),
                                         getIntent().getExtras().getString("previousUserName"),
                                         device);

        AWContainerApp.mAuditRequestController.auditEvent(
            AuditRequestController.AuditEvent.UserChange,
            auditText,
            null,
            null);
    }
}
