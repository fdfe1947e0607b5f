/*
 * Hosts the app sorter screen: onCreate inflates app_sorter and wraps its app_sorter_page view in
 * an AppSorterViewController, which getViewController exposes. The screen slides in from the top
 * and leaves with the opposite animation.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.viewControllers.AppSorterViewController;

public class AppSorterActivity extends AWActivity {
    /**
     * Null until onCreate has run showAppSorter.
     */
    private AppSorterViewController mViewController = null;

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void finish() {
        super.finish();
        // Called right after finish, so these animations apply to the exit transition.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    public AppSorterViewController getViewController() {
        return mViewController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        showAppSorter();
    }

    private void showAppSorter() {
        setContentView(R.layout.app_sorter);
        View appSorterView = findViewById(R.id.app_sorter_page);
        mViewController = new AppSorterViewController(this, (ViewGroup) appSorterView);
    }
}
