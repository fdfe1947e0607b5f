/*
 * Base activity for the container's screens. On create it may lock the screen to portrait from the
 * app config and forwards any settings update found in the intent to the settings screen. While
 * resumed it listens on a local broadcast for connection-status changes and runs a connection
 * test, and the result grows or collapses the offline bar. It can build the standard frame of side
 * menu, app launcher top view, content and header. Activity results go first to the auth-refresh
 * callback and then to the subclass's activityResult.
 */
package com.weldero.mobile.android.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.SettingsUpdate;
import com.weldero.mobile.android.viewControllers.LauncherViewController;
import com.weldero.mobile.android.viewControllers.LayoutController;
import com.weldero.mobile.android.viewControllers.NavMenuViewController;

public abstract class AWActivity extends AutoLogoutActivity {
    /**
     * Handle activity results in subclasses
     */
    public abstract void activityResult(int requestCode, int resultCode, Intent data);

    /**
     * Returns null when the current layout has no offline_indicator view, and indicateOffline then
     * does nothing.
     */
    public View getOfflineIndicatorView() {
        return findViewById(R.id.offline_indicator);
    }

    public SessionController getSessionController() {
        return AWContainerApp.mSessionController;
    }

    /** Indicate the app is working offline or back online */
    public void indicateOffline(boolean workOffline, boolean animated) {
        // These go straight into LayoutParams.height, so they are raw pixel heights, not dp.
        final int kHideView = 0;
        final int kShowView = 96;

        View offlineWarning = getOfflineIndicatorView();
        if(offlineWarning != null) {
            // Adjust by changing the size to 0
            final ViewGroup.LayoutParams lp = offlineWarning.getLayoutParams();

            final int desiredHeight = (workOffline ? kShowView : kHideView);
            if (animated) {
                // Runs from the view's current measured height to the target over 200 ms. For
                // example, going back online while the bar shows animates 96 down to 0. A view
                // that has not been measured yet starts from 0.
                ValueAnimator animator = ValueAnimator.ofInt(offlineWarning.getMeasuredHeight(), desiredHeight);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each frame writes the interpolated height and sets the params again, so
                        // a new layout pass is requested.
                        lp.height = (Integer) valueAnimator.getAnimatedValue();
                        offlineWarning.setLayoutParams(lp);
                    }
                });
                animator.setDuration(200);
                animator.start();
            } else {
                lp.height = desiredHeight;
                offlineWarning.setLayoutParams(lp);
            }
        }
    }

    /** Add the side menu, top layout view, content layout view and header view */
    protected void addLayoutWithAccessories(int mainLayoutId, Integer contentLayoutId, Integer headerLayoutId) {
        // Only activities that call this get a layout controller; appLaunched checks for null
        // because of that.
        mLayoutController = new LayoutController(this, mainLayoutId);

        // Load side menu
        mLayoutController.loadSideLayout(R.layout.side_menu);
        // Load top layout/app launcher
        mLayoutController.loadTopLayout(R.layout.app_switcher);

        if(contentLayoutId != null) {
            mLayoutController.loadContentLayout(contentLayoutId);
        }
        if(headerLayoutId != null) {
            mLayoutController.loadHeaderLayout(headerLayoutId);
        }

        // Create view controllers for the top and side view
        mNavController = new NavMenuViewController(this, (ViewGroup) mLayoutController.getSideView());
        mLaunchViewController = new LauncherViewController(this, (ViewGroup) mLayoutController.getTopView(), AWContainerApp.mLauncher);
    }

    /**
     * Same as the three-argument form with main_frame as the outer layout.
     */
    protected void addLayoutWithAccessories(Integer contentLayoutId, Integer headerLayoutId) {
        addLayoutWithAccessories(R.layout.main_frame, contentLayoutId, headerLayoutId);
    }

    /**
     * Hides the launcher top view first and starts the app only after that transition ends. A null
     * appId just hides the view. Without a layout controller nothing happens.
     */
    public void appLaunched(final String appId) {
        if(mLayoutController != null) {
            mLayoutController.hideTopView(new LayoutController.LayoutTransitionCallback() {
                @Override
                public void onTransitionComplete() {
                    if (appId != null) {
                        AWContainerApp.mLauncher.launchApp((Activity) AWActivity.this, appId, null, null);
                    }
                }
            });
        }
    }

    /** Dismiss push notifications in device tray */
    public void clearTrayNotifications() {
        // cancelAll removes every notification this app has posted.
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    /**
     * Handle Created/Resumed/Stopped
     */
    protected void bindViewsToAppControllers() {}
    /**
     * Empty hooks for subclasses: bind runs on onRestart, not on the first create, and release
     * runs on onStop.
     */
    protected void releaseViewsFromAppControllers() {}

    /**
     * Handle Broadcast notifications
     */
    private void registerNetStatusReceiver() {
        // A local broadcast manager delivers only in-process broadcasts sent through the same
        // manager.
        LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // A new receiver is made on each resume and kept in mNetStatReceiver so that onPause can
        // unregister that exact instance.
        mNetStatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                testConnectionChange();
            }
        };
        // Register to receive these events
        IntentFilter intentFilter = new IntentFilter("com.weldero.mobile.android.sessioncontroller.connectstatus");
        bcManager.registerReceiver(mNetStatReceiver, intentFilter);
    }
    private BroadcastReceiver mNetStatReceiver = null;

    /** Test online/offline connection change */
    private boolean testConnectionInProgress = false;
    /**
     * The check compares the exact runtime class, so subclasses of the login or OTDS web view
     * activities are not skipped. The in-progress flag drops broadcasts and resumes that arrive
     * while a test is still running; it stays set until the session controller runs the callback.
     */
    private void testConnectionChange() {
        if(getClass() != OtdsWebViewActivity.class && getClass() != LoginActivity.class &&
                !testConnectionInProgress) {
            testConnectionInProgress = true;
            // called from onResume() and by our network receiver...present notifications or change online/offline state
            getSessionController().testConnectionChange(this, () -> {
                // Animates the bar to the state the session controller reports after its test.
                indicateOffline(getSessionController().isWorkingOffline(), true);
                testConnectionInProgress = false;
            });
        }
    }

    private void unregisterNetStatusReceiver() {
        if(mNetStatReceiver != null) {
            LocalBroadcastManager bcManager = LocalBroadcastManager.getInstance(getApplicationContext());
            bcManager.unregisterReceiver(mNetStatReceiver);
        }
        // Clearing the field means a second pause without a resume does not unregister twice.
        mNetStatReceiver = null;
    }

    /**
     * Activity Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restrict screen orientation, if appropriate
        Resources res = getResources();
        boolean lockOrientation = false;
        // The isTablet resource decides which config flag applies; rotation is locked when that
        // flag does not allow it.
        if(res.getBoolean(R.bool.isTablet)) {
            lockOrientation = !AWContainerApp.appConfig.getAllowRotationTablet();
        }
        else {
            lockOrientation = !AWContainerApp.appConfig.getAllowRotationPhone();
        }

        if(lockOrientation) {
            // When rotation is allowed no orientation is requested, so the default or manifest
            // setting applies.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Handle settings update passed in the intent
        SettingsUpdate settingsUpdate = SettingsUpdate.getSettingsUpdate(getIntent());
        // The settings screen starts on top of this activity, which is still created underneath
        // and receives the update under the "settings.update" key.
        if(settingsUpdate != null) {
            // Show settings activity with the settings update
            Intent viewSettings = new Intent(this, SettingsActivity.class);
            viewSettings.putExtra("settings.update", settingsUpdate);
            startActivity(viewSettings);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is only active while this
        // activity is in the foreground.
        unregisterNetStatusReceiver();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        bindViewsToAppControllers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerNetStatusReceiver();
        // Called when returning to any AW activity
        testConnectionChange();
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseViewsFromAppControllers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Make sure there was something result-worthy before refreshing token; a plugin that started the
        // sign-in (AWAuth) gets the result itself in activityResult and answers it there
        if (requestCode == SessionController.AUTH_REFRESH_REQUEST && resultCode == RESULT_OK && getSessionController().getAuthRefreshCallback().getPlugin() == null) {
            // This runs before the subclass's activityResult, which is still called for every
            // result, including this one.
            getSessionController().getAuthRefreshCallback().onRefresh(getSessionController().getSessionState());
        }
        // Let child activity handle
        activityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog helpers
     */
    public void postErrorDialog(int message, Integer dismissTitle, Integer title) {
        // Null title arguments fall back to the generic error strings before the resource IDs are
        // resolved.
        if(dismissTitle == null) {
            dismissTitle = R.string.error_dialog_dismiss;
        }
        if(title == null) {
            title = R.string.error_dialog_title;
        }

        Resources res = getResources();
            postErrorDialog(res.getString(message), res.getString(dismissTitle), res.getString(title));
    }

    public void postErrorDialog(String message, String dismissText, String title) {
        // A negative button with a null listener only dismisses the dialog.
        AlertDialogHelper.create(AWActivity.this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(dismissText, null)
                .show();
    }

    /**
     * App Switcher/Side menu
     */
    public LayoutController mLayoutController = null;
    /**
     * Set by addLayoutWithAccessories and left null in activities that never call it.
     */
    public NavMenuViewController mNavController = null;
    public LauncherViewController mLaunchViewController = null;
}
