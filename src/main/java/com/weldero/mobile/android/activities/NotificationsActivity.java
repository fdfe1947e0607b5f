package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.viewControllers.LauncherViewController;
import com.weldero.mobile.android.viewControllers.LibraryViewController;
import com.weldero.mobile.android.viewControllers.NotificationsViewController;
import com.weldero.mobile.android.viewControllers.ViewController;

/**
 * A simple wrapper activity for displaying {@link NotificationsViewController}
 */
public class NotificationsActivity extends AWActivity {
    private static final String TAG = NotificationsActivity.class.getSimpleName();
    private ViewController mViewController;

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Called from showPage and again from onResume, so on first start the binding and refresh
     * happen twice.
     */
    @Override
    protected void bindViewsToAppControllers() {
        // Null until showPage runs.
        if (null != mViewController) {
            AWContainerApp.mNotificationsController.bindToViewController((NotificationsViewController) mViewController);
            mViewController.refreshView();
        }

        // mLaunchViewController is inherited and may be null; the launcher is bound only when it
        // is present.
        if (mLaunchViewController != null) {
            //Tell the launcher to bind to this view controller
            AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
        }
    }

    /**
     * This is called when the activity is first created.
     *
     * @param savedInstanceState information from the previous run
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showPage();
    }

    /**
     * This is called when the application is paused by our own code or the Android OS
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * This is called when the application is resumed by the Android OS
     */
    @Override
    public void onResume() {
        super.onResume();
        bindViewsToAppControllers();
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        if (mViewController != null) {
            // Exact class comparison: a subclass of either controller is not released.
            Class c = mViewController.getClass();

            if (c.equals(NotificationsViewController.class)) {
                //This is a view controller we know about, so unbind it
                AWContainerApp.mNotificationsController.releaseViewController((NotificationsViewController) mViewController);
            }

            if (c.equals(LibraryViewController.class)) {
                //This is a view controller we know about, so unbind it
                AWContainerApp.mAppListController.releaseViewController((LibraryViewController) mViewController);
            }
        }

        if (mLaunchViewController != null) {
            //Tell the launcher to no longer bind to this view controller
            AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
        }
    }

    public void showPage() {
        int layoutId = R.layout.notifications;
        int contentViewId = R.layout.top_bar_main;

        // Must come before the header and content lookups below, which go through
        // mLayoutController.
        addLayoutWithAccessories(layoutId, contentViewId);

        //This is the main page display so we need to display the Main Header Bar
        ViewGroup topBar = (ViewGroup) mLayoutController.getHeaderView();
        TextView tView = topBar.findViewById(R.id.page_title);
        tView.setText(getResources().getString(R.string.app_page_activity));

        TextView activityHeader = findViewById(R.id.activity_header);
        String header = getResources().getString(R.string.activity_title);
        String testName = AWContainerApp.mUserData.getBestFamiliarName();
        // Every "$" in the title resource is replaced with the familiar name, so "$'s activity"
        // with name N becomes "N's activity".
        String formattedHeader = header.replace("$", testName);
        activityHeader.setText(formattedHeader);

        // Specific to this page, assign it's view controller
        mViewController = new NotificationsViewController(this, (ViewGroup) mLayoutController.getContentView());

        // The view controller must exist first, because bindViewsToAppControllers skips it while
        // it is null.
        bindViewsToAppControllers();
    }
}
