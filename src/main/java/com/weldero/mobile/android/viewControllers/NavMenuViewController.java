/*
 * Wires the side navigation menu for whichever activity hosts it. Each destination entry closes
 * the side view through the activity's layout controller and then starts the target activity;
 * choosing the screen already shown only closes the menu. Logout ends the session and restarts at
 * the startup screen in a fresh task. refreshView hides entries depending on whether the app runs
 * in single-app mode.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.SingleAppUpdateActivity;
import com.weldero.mobile.android.activities.StartupActivity;

public class NavMenuViewController extends ViewController {

    private AWActivity mActivity;

    public NavMenuViewController(AWActivity activity, ViewGroup rootView) {
        mActivity = activity;
        bindToView(rootView);
    }

    /**
     * Closes the side view first, then starts the given intent from the host activity.
     */
    private void navigateOnHide(Intent intent) {
        mActivity.mLayoutController.hideSideView();
        mActivity.startActivity(intent);
    }

    @Override
    protected void addEventListeners() {
        // The host class is captured once, and each handler compares against it to tell whether
        // its target is the current screen.
        final Class activityClass = mActivity.getClass();

        mView.findViewById(R.id.side_nav_activity)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityClass != NotificationsActivity.class) {
                        Intent intent = new Intent(mActivity, NotificationsActivity.class);
                        // Below Android M, an existing instance of the target is brought to the
                        // front instead of stacking a new one. The settings entry does not add
                        // this flag.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }
                        navigateOnHide(intent);
                    } else {
                        mActivity.mLayoutController.hideSideView();
                    }
                }
            });

        mView.findViewById(R.id.side_nav_library)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityClass != LibraryActivity.class) {
                            Intent intent = new Intent(mActivity, LibraryActivity.class);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            }

                            navigateOnHide(intent);
                        } else {
                            mActivity.mLayoutController.hideSideView();
                        }
                    }
                });

        mView.findViewById(R.id.side_nav_settings)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityClass != SettingsActivity.class) {
                            Intent intent = new Intent(mActivity, SettingsActivity.class);

                            navigateOnHide(intent);
                        } else {
                            mActivity.mLayoutController.hideSideView();
                        }
                    }
                });

        mView.findViewById(R.id.side_nav_update)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The update entry always starts a new screen, with no same-activity
                        // check.
                        Intent intent = new Intent(mActivity, SingleAppUpdateActivity.class);

                        navigateOnHide(intent);
                    }
                });

        View logoutView = mView.findViewById(R.id.side_nav_logout);

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AWContainerApp.mSessionController.doLogoff();

                Intent intent = new Intent(mActivity, StartupActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the current back stack, so Back
                // cannot return to a logged-in screen after logout.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                navigateOnHide(intent);
            }
        });

        // Anonymous logins get no logout entry; the listener is still attached, but the view is
        // gone.
        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            logoutView.setVisibility(View.GONE);
        }

        View appClose = mView.findViewById(R.id.side_nav_app_close);

        // If this is an app view
        if (appClose != null) {
            // Add app close functionality
            appClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.mLayoutController.hideSideView();
                    ((AppViewActivity)mActivity).closeApp();
                }
            });
        }
    }

    @Override
    public void refreshView() {
        AppConfig config = AWContainerApp.appConfig;
        // Single-app mode hides app close, the container subhead, and the activity and library
        // entries. Otherwise the app group is hidden and the subhead shows the configured
        // side-menu heading.
        if (config.isInSingleAppMode()) {
            setVisibilityForViews(new int[]{
                        R.id.side_nav_app_close,
                        R.id.side_nav_container_subhead,
                        R.id.side_nav_activity,
                        R.id.side_nav_library
                }, View.GONE);
        } else {
            setVisibilityForViews(new int[]{R.id.side_nav_app_group}, View.GONE);
            TextView side_nav_container_subhead = mView.findViewById(R.id.side_nav_container_subhead);
            side_nav_container_subhead.setText(config.getSideMenuHeading());
        }
    }
}
