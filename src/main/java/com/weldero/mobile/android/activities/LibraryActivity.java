/*
 * Shows the app library page and keeps it in step with the server's app list. onCreate builds the
 * layout and a LibraryViewController, binds it and the launch view controller to the shared
 * app-list controller and launcher, then fetches; onRestart fetches again. Each fetch first checks
 * the session, reauthenticating when needed, and every path through it ends by redrawing the view
 * and stopping the swipe-refresh spinner. onNewIntent rebinds and redraws after loading the cached
 * list and then the gateway list.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.ComponentInstallController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

public class LibraryActivity extends AWActivity {
    /**
     * OVERRIDDEN METHODs
     **/

    private LibraryViewController mViewController;
    /**
     * Created on the first successful fetch and reused by later ones, so it stays null until then.
     */
    private ComponentInstallController componentInstallController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default transition with a fade in and fade out.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        showLibraryPage();
        // Request fresh data from the server
        triggerFetchAppList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        bindViewsToAppControllers();
        // The gateway request starts only once the cached list has loaded, and the view is redrawn
        // only after both succeed; an error at either step leaves the view as it is.
        AWContainerApp.mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
                    @Override
                    public void onLoaded() {
                        mViewController.refreshView();
                    }

                    @Override
                    public void onError() {
                    }
                });
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        // Release the library view controller from the app-list controller
        AWContainerApp.mAppListController.releaseViewController(mViewController);
        AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
    }

    @Override
    protected void bindViewsToAppControllers() {
        // Bind the library view controller to the app-list controller
        AWContainerApp.mAppListController.bindToViewController(mViewController);
        AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens the sorter as a new activity on top of this one.
     */
    public void showAppSorter() {
        Intent intent = new Intent(this, AppSorterActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back from a stopped state fetches again, so the list picks up changes made while
        // the page was hidden.
        triggerFetchAppList();
    }

    private void showLibraryPage() {
        addLayoutWithAccessories(R.layout.app_library, R.layout.top_bar_main);
        ViewGroup appContainerPage = (ViewGroup) mLayoutController.getContentView();
        TextView header = (TextView) ((ViewGroup) mLayoutController.getHeaderView()).findViewById(R.id.page_title);
        header.setText(getResources().getString(R.string.app_page_library));

        // The view controller must exist before bindViewsToAppControllers runs, since that call
        // hands it to the app-list controller.
        mViewController = new LibraryViewController(this, appContainerPage);
        bindViewsToAppControllers();
    }

    /*
     * Fetches updated app list from the Server
     */
    private void doFetchAppList() {
        // Both outcomes redraw the view and stop the swipe spinner, so a pull-to-refresh does not
        // stay spinning; only success also brings installed components up to date.
        AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                if (componentInstallController == null) {
                    componentInstallController = new ComponentInstallController();
                }
                componentInstallController.updateComponents();
                mViewController.refreshView();
                mViewController.mSwipeContainer.setRefreshing(false);
            }

            @Override
            public void onError() {
                mViewController.refreshView();
                mViewController.mSwipeContainer.setRefreshing(false);
            }
        });
    }

    public void triggerFetchAppList() {
        // An invalid session is reauthenticated before fetching. If reauthentication fails,
        // nothing is fetched and the view is redrawn.
        if (getSessionController().isSessionValid()) {
            doFetchAppList();
        } else {
            getSessionController().reauthenticate(this, new SessionController.ReauthenticationCallback() {
                @Override
                public void onSuccess() {
                    doFetchAppList();
                }

                @Override
                public void onFail() {
                    mViewController.refreshView();
                    mViewController.mSwipeContainer.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Returns the controller built in showLibraryPage; it is null before onCreate has run.
     */
    public LibraryViewController getViewController() {
        return mViewController;
    }
}
