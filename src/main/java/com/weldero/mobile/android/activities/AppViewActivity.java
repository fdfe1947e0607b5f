/*
 * Hosts one installed app or component as a Cordova web page inside the container's header, side
 * menu and swipe-to-refresh frame, and acts as the Cordova host for its plugins. onCreate builds
 * the layout and header, reads config.xml preferences and plugin entries, starts the engine on an
 * AWWebView, puts it in the swipe container and calls loadWebApp, which picks the local index.html
 * and resets per-app notification state. Plugins then call the public methods to set header
 * buttons, the top bar, menus, push and deep-link delivery, and they receive repeated results
 * through CallbackContexts kept open with setKeepCallback. Much of the state read here lives in
 * static fields of AWContainerApp, such as appConfig, the app and component lists and the
 * notifications controller.
 */
package com.weldero.mobile.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.RealmController;
import com.weldero.mobile.android.helpers.SoftKeyboardStateHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.plugins.awcomponent.AWComponent;
import com.weldero.mobile.android.viewControllers.LayoutController;
import com.weldero.mobile.android.views.AWWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CordovaInterface itself, so plugins get the activity, the thread pool and activity
 * results from here. Each permission request or check throws UnsupportedOperationException, while
 * permission results are passed on to the Cordova interface.
 */
public abstract class AppViewActivity extends AWActivity implements CordovaInterface {
    public static final String TAG = AppViewActivity.class.getSimpleName();
    /**
     * Intent extra keys read in onCreate and onNewIntent. kAppLaunchName names the app to load,
     * kAppQuery is appended to its start URL as the data query, and kNotifyBundle holds a bundle
     * whose "seqNo" string picks the opening notification.
     */
    public static final String kAppQuery = "appQuery";
    public static final String kAppLaunchName = "launch_app_name";
    public static final String kNotifyBundle = "notify_bundle";
    protected CordovaWebViewImpl mCordovaWebView = null;
    protected ArrayList<PluginEntry> mCordovaPlugins;
    protected CordovaPreferences mCordovaPrefs;
    protected CordovaInterfaceImpl mCordovaInterface;
    /**
     * Plugin that gets results from startActivityForResult or setActivityResultCallback;
     * activityResult only uses it when no one-shot mActivityResultCallback is pending, and it is
     * not cleared after use.
     */
    protected CordovaPlugin activityResultCallback = null;
    /**
     * startActivityForResult copies keepRunning here and clears keepRunning when a plugin starts
     * an activity; no other method in this class reads either flag.
     */
    protected boolean activityResultKeepRunning = true;
    protected boolean keepRunning = true;
    /**
     * Cached pool handed to plugins through getThreadPool for background work.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private String mAppName = null;
    private String mAppUrl = null;
    /**
     * Either "app" or "component"; it decides which list getAppModel reads, which content folder
     * getUrlFromAppName uses, and whether closeApp closes through AWComponent.
     */
    private String mType = "app";
    private TextView mTopBarTitle = null;
    /**
     * True while LEFT_ONE shows the back arrow; leftButtonOneTap then calls backButtonTap instead
     * of toggling the side menu.
     */
    private boolean mBackButtonEnabled = false;
    /**
     * When true, back taps are sent to the JavaScript callback in mBackButtonReceiver instead of
     * walking web history.
     */
    private boolean mBackButtonCallback = false;
    /**
     * With the callback mode on, keeps the back callback open and the button shown after each tap;
     * when false, the first tap disables the back button.
     */
    private boolean mBackButtonRetain = false;
    private View mBackButton = null;
    private NotificationDataModel mOpeningNotification = null;
    private SwipeRefreshLayout mSwipeContainer = null;
    /**
     * Live listener set by openNotificationListener. Until it exists, handleAppNotification puts
     * notifications in mAppNotifyQueue, and getQueuedNotifications drains that queue. loadWebApp
     * makes a new queue and clears the listener for each newly loaded app.
     */
    private NotificationListener mAppNotificationReceiver = null;
    private ArrayDeque<NotificationDataModel> mAppNotifyQueue = null;
    private BroadcastReceiver mPushNotificationReceiver = null;
    private BroadcastReceiver mDeepLinkReceiver = null;
    /**
     * These contexts are kept open with setKeepCallback(true), so a single JavaScript callback
     * gets every later menu command, back tap, header tap or deep link.
     */
    CallbackContext mMenuReceiver = null;
    CallbackContext mBackButtonReceiver = null;
    CallbackContext mHeaderButtonsCordovaCallback = null;
    CallbackContext mDeepLinkCallback = null;
    /**
     * Header buttons whose taps go to mHeaderButtonsCordovaCallback instead of their built-in
     * action. setHeaderButtons clears and rebuilds it, and a TreeSet keeps one entry per button.
     */
    private Set<LayoutController.ButtonName> mButtonsWithCustomHandler = new TreeSet<>();
    /**
     * Stays false during the first second after each onResume, and onBackPressed ignores the
     * hardware key while it is false.
     */
    private boolean mHardwareBackButtonEnabled = false;
    /**
     * Set when a custom header button is tapped while no header callback is registered, such as
     * after the one-argument setHeaderButtons.
     */
    public boolean mMockButtonWasTapped = false;
    /**
     * Set once onNewIntent has run; appClosed then starts the base activity before finishing.
     */
    private boolean mIsNewIntent = false;
    /**
     * One-shot result handler: activityResult calls it before any plugin callback and then clears
     * it.
     */
    private ActivityResultCallback mActivityResultCallback = null;
    private RealmController mRealmController = null;
    private String mPageTitle = null;

    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;

    /**
     * Keeps the drawer layout clear of the soft keyboard by moving its bottom margin, and resets
     * the margin when the keyboard hides.
     */
    SoftKeyboardStateHelper.SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
        @Override
        public void onSoftKeyboardClosed() {
            Log.d(TAG, "keyboard closed");
            View drawerview = findViewById(R.id.drawer_layout);
            if (drawerview != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawerview.getLayoutParams();
                // Clears all four margins, undoing the bottom margin set in onSoftKeyboardOpened.
                params.setMargins(0, 0, 0, 0);
                drawerview.setLayoutParams(params);
            }
        }

        @Override
        public void onSoftKeyboardOpened(int keyboardHeightInPx) {
            Log.d(TAG, "keyboard opened");

            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // Shrink the drawer by the keyboard height so that it stays above the keyboard.
            int topMargin = rect.top;
            View drawerview = findViewById(R.id.drawer_layout);
            if (drawerview != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawerview.getLayoutParams();
                // Example: an 800 px keyboard with the visible frame starting at 63 px gives a
                // bottom margin of 800 − 63 = 737 px.
                params.setMargins(0, 0, 0, keyboardHeightInPx - topMargin);
                drawerview.setLayoutParams(params);
            }
        }
    };

    /**
     * After a configuration change the drawer size is reset as if the keyboard had closed, and the maximum
     * visible height is measured again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both runnables are posted to the current thread's looper, so the reset at 250 ms always
        // runs before the height is measured again at 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSoftKeyboardStateHelper.notifyOnSoftKeyboardClosed();
            }
        }, 250);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSoftKeyboardStateHelper.setMaxHeight();
            }
        }, 1000);
    }


    /**
     * Registers a count listener under the current mAppName. loadWebApp removes the old app's
     * listener when the app changes, and onDestroy removes it too. The update goes through
     * showNotificationCountUIThread, so the views change on the UI thread whatever thread calls
     * onChange.
     */
    private void addNotificationCountListener() {
        NotificationsController.AppEventUpdateListener countListener = new NotificationsController.AppEventUpdateListener() {
            @Override
            public void onChange() {
                AppViewActivity.this.showNotificationCountUIThread(AWContainerApp.appConfig);
            }
        };

        AWContainerApp.mNotificationsController.addEventListener(mAppName, countListener);
    }

    /**
     * Sends the button's index from ButtonName.getIndexByName as an OK result and keeps the
     * callback open for later taps. With no callback it only sets mMockButtonWasTapped.
     */
    private void buttonTapCordovaCallback(LayoutController.ButtonName buttonName) {
        if (mHeaderButtonsCordovaCallback != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                    LayoutController.ButtonName.getIndexByName(buttonName));
            pluginResult.setKeepCallback(true);
            mHeaderButtonsCordovaCallback.sendPluginResult(pluginResult);
        } else {
            mMockButtonWasTapped = true;
        }

    }

    /**
     * Pull-to-refresh reloads mAppUrl through refreshApp. The container starts disabled until a
     * plugin calls enableSwipeRefresh(true). The web view client is replaced by a
     * SystemWebViewClient subclass that calls super, so Cordova's page handling still runs; after
     * each page finishes it updates the back button and stops the refresh spinner.
     */
    private void configureSwipeContainer() {
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshApp();
            }

        });

        // Configure the refreshing colors
        mSwipeContainer.setColorSchemeResources(R.color.button_fg, R.color.button_bg);

        final SystemWebView wv = (SystemWebView) this.mCordovaWebView.getView();
        enableSwipeRefresh(false);

        wv.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) this.mCordovaWebView.getEngine()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppViewActivity.this.updateBackButton();
                mSwipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * Compares type case-insensitively: "app" reads the apps list and any other value reads the
     * components list. It returns whatever that list's get gives for the name.
     */
    private AppDataModel getAppModel(String appName, String type) {
        return (type.equalsIgnoreCase("app") ? AWContainerApp.mAppsListData : AWContainerApp.mComponentsListData).get(appName);
    }

    private String getUrlFromAppName(String name, String type) {
        try {
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.d(TAG, "getURLFromAppName", e);
        }

        String dir;
        if (mType.equalsIgnoreCase("app")) dir = AWContainerApp.mFileManager.getAppContentsFolderPath(name);
        else dir = AWContainerApp.mFileManager.getComponentContentsFolderPath(name);

        String theUrl = TextUtils.join("/", new String[]{"file:/", dir, "index.html"});

        // A non-null type is URL-encoded and added as the data query. loadWebApp passes null here
        // and appends its own query.
        if (type != null) {
            try {
                theUrl += "?data=" + URLEncoder.encode(type, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DebugLog.d(TAG, "getURLFromAppName", e);
            }
        }
        return theUrl;
    }

    /**
     * Null is ignored. A notification goes to the live listener when one is open, otherwise to the
     * queue, and is dropped only when neither exists, as before the first loadWebApp.
     */
    private void handleAppNotification(NotificationDataModel notificationData) {
        if (notificationData != null) {
            if (mAppNotificationReceiver != null) {
                // notifies app via event listener
                mAppNotificationReceiver.onNotificationReceived(notificationData);
            } else if (mAppNotifyQueue != null) {
                // otherwise queue up the notifcation on the app receiver
                mAppNotifyQueue.add(notificationData);
            }
        }
    }

    /**
     * Order of precedence: a custom handler from setHeaderButtons, then back navigation when the
     * back button is enabled, then the side menu.
     */
    private void leftButtonOneTap() {
        if (mButtonsWithCustomHandler.contains(LayoutController.ButtonName.LEFT_ONE)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.LEFT_ONE);
        } else if (mBackButtonEnabled) {
            backButtonTap();
        } else {
            toggleHamburgerMenu();
        }
    }

    /**
     * Without a custom handler this button has no built-in action, so the tap does nothing.
     */
    private void leftButtonTwoTap() {
        if (mButtonsWithCustomHandler.contains(LayoutController.ButtonName.LEFT_TWO)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.LEFT_TWO);
        }
    }

    /**
     * When this app's URL is already loaded, it only resumes the web view. Otherwise it loads the
     * new page and moves per-app state to the new name. The old count listener is removed before
     * mAppName changes and the new one is added afterwards, so it is registered under the new
     * name. Both branches refresh the top bar and side menu.
     */
    private void loadWebApp(String appName, NotificationDataModel notificationData, String query) {
        if ((mAppUrl != null) && (appName.equals(mAppName))) {
            mCordovaWebView.handleResume(true);
        } else {
            // The type is "component" only when the name is in the components list; a reused view
            // (onNewIntent) that showed a component goes back to "app" for an app.
            mType = AWContainerApp.mComponentsListData.get(appName) != null ? "component" : "app";

            // The query is added below without URL encoding. Example: query "id=5" gives
            // ".../index.html?data=id=5".
            mAppUrl = getUrlFromAppName(appName, null);

            if (query != null) {
                mAppUrl += "?data=" + query;
            }
            mCordovaWebView.loadUrl(mAppUrl);
            if (mAppName != null && !mAppName.equals(appName)) {
                AWContainerApp.mNotificationsController.removeEventListener(mAppName);
            }
            mAppName = appName;
            setOpeningNotification(notificationData);
            appLaunched(mAppName);
            addNotificationCountListener();
            // A fresh queue with no listener means the opening notification handled just below is
            // queued, so the page can fetch it later through getQueuedNotifications.
            mAppNotifyQueue = new ArrayDeque<>();
            mAppNotificationReceiver = null;
            // Drops the push receiver the previous page may have registered; the new page must
            // call enableNotifications again.
            disableNotifications();

            if (getOpeningNotification() != null) {
                handleAppNotification(getOpeningNotification());
            }

            showNotificationCount(AWContainerApp.appConfig);
        }

        setTopBarControlStates();
        setSideMenuControlStates();
    }

    /**
     * Titles longer than 56 characters on tablets, or 20 on phones, get a 150 px fading edge
     * instead of an ellipsis. The text shown is mPageTitle, which showAppTitle sets to the same
     * string just before, and the TextView is cached in mTopBarTitle for getTopBarConfig.
     */
    private void makePageTitle(String theTitle) {
        int char_limit = AWContainerApp.Application.isTablet() ? 56 : 20;

        TextView tv = mTopBarTitle = findViewById(R.id.page_title);
        tv.setSingleLine();
        if (theTitle.length() > char_limit) {
            tv.setHorizontalFadingEdgeEnabled(true);
            tv.setFadingEdgeLength(150);
            tv.setEllipsize(null);
        }

        tv.setText(mPageTitle);
    }

    /**
     * Without a custom handler it toggles the app menu (top view) and shows the highlighted icon
     * while that menu is open.
     */
    private void rightButtonOneTap() {
        if (mButtonsWithCustomHandler.contains(LayoutController.ButtonName.RIGHT_ONE)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.RIGHT_ONE);
        } else {
            mLayoutController.toggleTopView();
            if (mLayoutController.appMenuIsDisplayed()) {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
            } else {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
            }
        }
    }

    private void rightButtonTwoTap() {
        if (mButtonsWithCustomHandler.contains(LayoutController.ButtonName.RIGHT_TWO)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.RIGHT_TWO);
        }
    }

    /**
     * Puts one button back to its built-in look. LEFT_ONE follows the side-menu setting, and
     * RIGHT_ONE shows the app-menu icon only outside single-app mode with at least one favourite
     * app; the other two are cleared.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName name) {
        if (name.equals(LayoutController.ButtonName.LEFT_ONE)) {
            showSideMenuButton(AWContainerApp.appConfig);
        }
        if (name.equals(LayoutController.ButtonName.LEFT_TWO)) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_TWO, LayoutController.ButtonImage.NONE);
        }
        if (name.equals(LayoutController.ButtonName.RIGHT_ONE)) {
            if ((!AWContainerApp.appConfig.isInSingleAppMode()) && (AWContainerApp.mAppListController.favouriteAppsCount() > 0)) {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
            } else {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
            }
        }
        if (name.equals(LayoutController.ButtonName.RIGHT_TWO)) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.NONE);
        }
    }

    /**
     * Makes this app the active one for the component manager and rebuilds the side menu. In
     * single-app mode the update item is shown only when the app's install status is "updatable".
     */
    private void setSideMenuControlStates() {
        AWContainerApp.mComponentManager.setActiveApp(mAppName);
        mLayoutController.clearAppNavigation();
        mLayoutController.showAppControls();
        if (AWContainerApp.appConfig.isInSingleAppMode()) {
            findViewById(R.id.side_nav_update).setVisibility(("updatable".equals(getAppModel(mAppName, mType).installStatus)) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Titles the bar with the app model's displayName, looked up in the list chosen by mType; in
     * single-app mode the app-menu button is hidden.
     */
    private void setTopBarControlStates() {
        AWContainerApp.mComponentManager.setActiveApp(mAppName);
        showAppTitle(getAppModel(mAppName, mType).displayName);
        if (AWContainerApp.appConfig.isInSingleAppMode()) {
            findViewById(R.id.rightButtonOne).setVisibility(View.GONE);
        }
    }

    /**
     * Resets all four header buttons and installs the tap handler that routes each tap to the
     * matching method. setHeaderButtons also calls it when given an empty array.
     */
    private void setupHeaderView() {
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);

        // Set the callbacks for tapped buttons
        mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler() {
            @Override
            public void onLeftButtonOneTap() {
                leftButtonOneTap();
            }

            @Override
            public void onLeftButtonTwoTap() {
                leftButtonTwoTap();
            }

            @Override
            public void onRightButtonOneTap() {
                rightButtonOneTap();
            }

            @Override
            public void onRightButtonTwoTap() {
                rightButtonTwoTap();
            }

        }; // ready to handle a button tap

        mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle() {
            @Override
            public void onSwitcherDidOpen() {
            }

            @Override
            public void onSwitcherDidClose() {
                // Closing the switcher puts RIGHT_ONE back to its plain icon, removing the
                // highlight set in rightButtonOneTap.
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }
        };
    }

    private void showNotificationCountUIThread(final AppConfig appConfig) {
        runOnUiThread(new Runnable() {
            public void run() {
                showNotificationCount(appConfig);
            }
        });
    }

    private void showNotificationMenu(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        View menu_option = findViewById(R.id.side_nav_notifications);
        if (menu_option != null) {
            menu_option.setVisibility(visibility);
        }
    }

    /**
     * A count above zero is shown as text on a visible badge, and a click listener that opens the
     * notification list is added only when action_enabled is true (both callers pass false). Zero
     * or below empties and hides the badge; a missing view is skipped.
     */
    private void updateNotificationIndicator(int browse_view, int badge_id, boolean action_enabled) {
        TextView badge = findViewById(browse_view);
        if (badge != null) {
            if (badge_id > 0) {
                badge.setText(String.valueOf(badge_id));
                badge.setVisibility(View.VISIBLE);
                if (action_enabled) {
                    badge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNotificationList();
                        }
                    });
                }
            } else {
                badge.setText("");
                badge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This is called when the acitivity completes. Calls the result to any plugins being used.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // The Cordova interface always sees the result first. Then the one-shot callback, if
        // present, is used and cleared, and only without it does the plugin from
        // startActivityForResult get the result.
        mCordovaInterface.onActivityResult(requestCode, resultCode, data);

        CordovaPlugin callback = this.activityResultCallback;
        ActivityResultCallback cback = this.mActivityResultCallback;

        if (cback != null) {
            cback.onComplete(requestCode, resultCode, data);
            this.mActivityResultCallback = null;
        } else if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty hook run by onCreate after the header and side menu are set up and before the views
     * are bound.
     */
    protected void addEventHandlers() {
    }

    /**
     * Only with header magnification on: inflates an overlay into the content frame. A long press
     * on the header shows the current mPageTitle in it, and a tap on the overlay hides it.
     */
    void addLongPressView(AppConfig config) {
        if (config.getHeaderMagnification()) {
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup contentFrame = findViewById(R.id.content_frame);
            inflater.inflate(R.layout.header_title_longpress_fragment, contentFrame, true);

            findViewById(R.id.header_long_press_container).setOnClickListener(this::hideLongPressContainer);
            findViewById(R.id.settings_header).setOnLongClickListener((View v) -> {
                showLongPressContainer(v, mPageTitle);
                return true;
            });
        }
    }

    /**
     * Tells the launcher the app closed. If the activity was reused through onNewIntent, the base
     * activity is started before this one finishes.
     */
    public void appClosed() {
        AWContainerApp.mLauncher.appClosed(mAppName);

        if (mIsNewIntent) {
            startActivity(new Intent(this, AWContainerApp.Application.getBaseActivityClass()));
        }
        finish();
    }

    /**
     * In callback mode it sends the getTopBarConfig JSON to the back receiver; without retain the
     * button is disabled at once, and nothing happens when no receiver is set. Otherwise it goes
     * back one history entry on the UI thread when possible and disables the button either way.
     */
    public void backButtonTap() {
        if (mBackButtonCallback) {
            if (mBackButtonReceiver != null) {
                JSONObject cfg = getTopBarConfig();
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, cfg);
                if (mBackButtonRetain) {
                    pluginResult.setKeepCallback(true);
                } else {
                    this.enableBackButton(false);
                }

                mBackButtonReceiver.sendPluginResult(pluginResult);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCordovaWebView.canGoBack()) {
                        mCordovaWebView.backHistory();
                    }
                    AppViewActivity.this.enableBackButton(false);
                }
            });
        }
    }

    @Override
    protected void bindViewsToAppControllers() {
        AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
    }

    public void clearOpeningNotification() {
        setOpeningNotification(null);
    }

    /**
     * A component closes through AWComponent, and anything else goes through appClosed.
     */
    public void closeApp() {
        if ("component".equals(mType)) {
            new AWComponent().close(this);
        } else {
            appClosed();
        }
    }

    public void configureAppCommands(JSONArray commandArray) {
        mLayoutController.buildAppNavigation(commandArray);
        mLayoutController.setGroupSeparatorVisibility();
    }

    /**
     * Unregisters the push receiver and clears the field, so a second call does nothing.
     */
    public void disableNotifications() {
        if (mPushNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .unregisterReceiver(mPushNotificationReceiver);
            mPushNotificationReceiver = null;
        }
    }

    public void doAppMenuCommand(String cmd) {
        if (mMenuReceiver != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, cmd);
            pluginResult.setKeepCallback(true);
            mMenuReceiver.sendPluginResult(pluginResult);
        }
    }

    /**
     * true shows the back arrow on LEFT_ONE; false puts the button back to its default look.
     */
    public void enableBackButton(boolean value) {
        mBackButtonEnabled = value;
        if (value) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.BACK);
        } else {
            setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        }
    }

    public void enableMenus(CallbackContext menu_callback) {
        mMenuReceiver = menu_callback;
    }

    /**
     * Replaces any earlier receiver, then listens for local broadcasts with the
     * notification-received action. Each match for this app is sent to the page, as JSON when
     * details is true or as the bare message otherwise, marked read and acknowledged. Both
     * acknowledgement methods check the anonymous flag themselves, and the branch chooses which of
     * them to call.
     */
    public void enableNotifications(final CallbackContext callbackContext, final boolean details) {
        disableNotifications();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

        mPushNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                if ((extras != null) && ("com.weldero.mobile.android.notification.received".equals(action))) {
                    // extract notification detail
                    NotificationDataModel notification = new NotificationDataModel(extras);

                    // Only notifications whose target equals the current app name, ignoring case,
                    // are passed on; a null target never matches.
                    if (mAppName.equalsIgnoreCase(notification.target)) {

                        PluginResult pluginResult;
                        if (details) {
                            JSONObject detailsResp = new JSONObject();
                            try {
                                detailsResp.put("message", notification.message);
                                // Example JSON for details: {"message":"…","seqno":"42"}, with
                                // title and body added only when they are non-null.
                                detailsResp.put("seqno", notification.seqNo.toString());
                                if (notification.title != null) detailsResp.put("title", notification.title);
                                if (notification.body != null) detailsResp.put("body", notification.body);
                            } catch (JSONException e) {
                                DebugLog.d(TAG, e.getLocalizedMessage());
                            }
                            pluginResult = new PluginResult(PluginResult.Status.OK, detailsResp);
                        } else {
                            pluginResult = new PluginResult(PluginResult.Status.OK, notification.message);
                        }
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);

                        AWContainerApp.mNotificationsController.markAsRead("" + notification.seqNo);

                        if (AWContainerApp.appConfig.getIsAnonymousUser()) {
                            postAnonNotificationAcknowledgement();
                        } else {
                            postNotificationAcknowledgement();
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.weldero.mobile.android.notification.received");
        localBroadcastManager.registerReceiver(mPushNotificationReceiver, intentFilter);
    }

    public void enableSideMenu(AppConfig appConfig) {
        mLayoutController.enableDrawerView(appConfig.getSideMenuEnabled());
    }

    public void enableSwipeRefresh(boolean value) {
        mSwipeContainer.setEnabled(value);
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    public String getAppName() {
        return mAppName;
    }

    public boolean getHardwareBackButtonEnabled() {
        return mHardwareBackButtonEnabled;
    }

    public View getNotificationBadge() {
        return findViewById(R.id.app_header_activity_count);
    }

    /**
     * Returns null for a null seqNo or a null list. Otherwise the string is parsed as a long, for
     * example "42" becomes key 42L, and a non-numeric string throws NumberFormatException.
     */
    public NotificationDataModel getNotificationBySeqNo(String seqNo, NotificationsListDataModel notificationData) {
        if (seqNo == null) return null;
        if (notificationData == null) return null;
        return notificationData.get(Long.valueOf(Long.parseLong(seqNo)));
    }

    public NotificationDataModel getOpeningNotification() {
        return this.mOpeningNotification;
    }

    public PluginManager getPluginManager() {
        return this.mCordovaWebView.getPluginManager();
    }

    /**
     * Empties the queue oldest first into a JSON array of detail objects or message strings, so a
     * second call returns an empty array until more notifications are queued.
     */
    public JSONArray getQueuedNotifications(boolean details) {
        JSONArray resp = new JSONArray();
        if (!mAppNotifyQueue.isEmpty()) {
            for (NotificationDataModel notifyItem = mAppNotifyQueue.pollFirst(); notifyItem != null; notifyItem = mAppNotifyQueue.pollFirst()) {
                if (details) {
                    JSONObject detailsResp = new JSONObject();
                    try {
                        detailsResp.put("message", notifyItem.message);
                        detailsResp.put("seqno", notifyItem.seqNo.toString());
                        if (notifyItem.title != null) detailsResp.put("title", notifyItem.title);
                        if (notifyItem.body != null) detailsResp.put("body", notifyItem.body);
                    } catch (JSONException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }
                    resp.put(detailsResp);
                } else {
                    resp.put(notifyItem.message);
                }
            }
        }

        return resp;
    }

    public RealmController getRealmController() {
        return mRealmController;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * The title is included only after makePageTitle has cached the title view. The three flags
     * always appear.
     */
    public JSONObject getTopBarConfig() {
        JSONObject cfg = new JSONObject();

        try {
            if (mTopBarTitle != null) cfg.put("title", mTopBarTitle.getText().toString());
            cfg.put("backButtonVisible", mBackButtonEnabled);
            cfg.put("callback", mBackButtonCallback);
            cfg.put("retain", mBackButtonRetain);
        } catch (JSONException e) {
            DebugLog.d(TAG, "getTopBarConfig", e);
        }

        return cfg;
    }

    public String getType() {
        return mType;
    }

    /**
     * Permission checks are not supported by this activity.
     *
     * @param permission
     */
    @Override
    public boolean hasPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    void hideLongPressContainer(View v) {
        View overlayView = findViewById(R.id.header_long_press_container);
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }


    public void maskHeader(boolean mask) {
        mLayoutController.maskHeader(mask);
    }

    /**
     * The hardware back key is ignored, apart from a log line, during the one-second window after
     * onResume.
     */
    @Override
    public void onBackPressed() {
        if (getHardwareBackButtonEnabled()) {
            super.onBackPressed();
        } else {
            Log.d(TAG, "View resume not finished...");
        }
    }

    /**
     * Order matters here: the layout must exist before the header, side menu and swipe container
     * are looked up. The Cordova interface and preferences must exist before the engine is built,
     * and the engine view must be in the swipe container before configureSwipeContainer and
     * loadWebApp use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mAppName = intent.getStringExtra(kAppLaunchName);

        addLayoutWithAccessories(R.layout.main_frame, R.layout.app_view_fragment, R.layout.top_bar_main);
        setupHeaderView();
        AppConfig appConfig = AWContainerApp.appConfig;
        enableSideMenu(appConfig);
        addLongPressView(appConfig);
        addEventHandlers();
        bindViewsToAppControllers();

        mSwipeContainer = findViewById(R.id.app_web_container);

        this.mCordovaInterface = new CordovaInterfaceImpl(this);
        // Restores pending plugin callback state after the activity was recreated.
        if (savedInstanceState != null) {
            this.mCordovaInterface.restoreInstanceState(savedInstanceState);
        }

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        this.mCordovaPrefs = parser.getPreferences();
        // Intent extras are laid over the config.xml preferences.
        this.mCordovaPrefs.setPreferencesBundle(intent.getExtras());
        this.mCordovaPlugins = parser.getPluginEntries();

        // The engine runs in the container's AWWebView (setPageUrl and swipe refresh look for it).
        mCordovaWebView = new CordovaWebViewImpl(new SystemWebViewEngine(new AWWebView(this), mCordovaPrefs));

        // init runs only once for this web view, passing in the interface, the plugin entries and
        // the preferences.
        if (!mCordovaWebView.isInitialized()) {
            mCordovaWebView.init(this.mCordovaInterface, this.mCordovaPlugins, mCordovaPrefs);
        }

        // Hands the plugin manager to the interface, which needs it to send results to plugins.
        this.mCordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());
        AWContainerApp.updateWebViewCookies();

        View awView = mCordovaWebView.getView();

        awView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mSwipeContainer.addView(awView);

        configureSwipeContainer();

        // A notification bundle from the launching intent selects the opening notification by
        // seqNo, and setOpeningNotification marks it read.
        Bundle bundle = intent.getBundleExtra(kNotifyBundle);
        if (bundle != null) {
            String seqNo = bundle.getString("seqNo");
            setOpeningNotification(getNotificationBySeqNo(seqNo, AWContainerApp.mNotificationsData));
        }

        // When a kAppQuery extra is present it becomes the data query on the start URL; otherwise
        // the page loads without one.
        if (intent.getStringExtra(kAppQuery) != null) {
            this.loadWebApp(mAppName, getOpeningNotification(), intent.getStringExtra(kAppQuery));
        } else {
            this.loadWebApp(mAppName, getOpeningNotification(), null);
        }

        // The side-menu group separator is hidden in single-app mode.
        findViewById(R.id.side_group_separator).setVisibility(
                appConfig.isInSingleAppMode() ? View.GONE : View.VISIBLE);
        mLayoutController.setGroupSeparatorVisibility();

        // The keyboard helper watches the drawer layout and reports to softKeyboardStateListener.
        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(AppViewActivity.this, AppViewActivity.this.findViewById(R.id.drawer_layout));
        mSoftKeyboardStateHelper.addSoftKeyboardStateListener(softKeyboardStateListener);

        // The Realm controller is created from the launch app name; onNewIntent makes a new one
        // when it loads another app.
        mRealmController = new RealmController(mAppName);
    }

    /**
     * Destroys the web view and takes it out of the container, then removes the count listener,
     * the deep-link receiver and the push receiver registered for this app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mCordovaWebView.handleDestroy();
        ViewGroup vg = findViewById(R.id.app_web_container);
        if (vg != null) vg.removeAllViews();
        AWContainerApp.mNotificationsController.removeEventListener(mAppName);
        unregisterDeepLinkReceiver();
        disableNotifications();
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Reuses this activity for a new launch. A notification payload is looked up, marked read and
     * acknowledged for anonymous users. The same app only resumes and gets the notification
     * through handleAppNotification; another app is loaded and gets a new RealmController.
     * setIntent makes getIntent return this new intent from then on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mIsNewIntent = true;

        String launchApp = intent.getStringExtra(kAppLaunchName);
        Bundle payload = intent.getBundleExtra(kNotifyBundle);

        NotificationDataModel notifyObject = null;
        if (payload != null) {
            notifyObject = getNotificationBySeqNo(payload.getString("seqNo"), AWContainerApp.mNotificationsData);

            if (notifyObject != null) {
                AWContainerApp.mNotificationsController.markAsRead("" + notifyObject.seqNo);
            }
            postAnonNotificationAcknowledgement();
        }

        if (mAppName.equals(launchApp)) {
            mCordovaWebView.handleResume(true);

            if (notifyObject != null) {
                handleAppNotification(notifyObject);
            }
        } else {
            this.loadWebApp(launchApp, notifyObject, null);
            mRealmController = new RealmController(launchApp);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }

        // Counts are refreshed in both branches.
        showNotificationCount(AWContainerApp.appConfig);

        setIntent(intent);
    }

    @Override
    public void onPause() {
        // The web view is paused before the activity's own pause.
        if (mCordovaWebView != null) mCordovaWebView.handlePause(true);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Forwards permission results to the Cordova interface, which routes them to the
            // plugin that asked.
            this.mCordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            LOG.d(TAG, "JSONException: Parameters fed into the method are not valid");
            DebugLog.d(TAG, "onRequestPermissionsResult", e);
        }
    }

    /**
     * Resumes the web view and clears tray notifications. The hardware back key stays off for one
     * second; after that delay any pending single-app update is applied, back is enabled again and
     * the keyboard height is measured again. Anonymous users get an acknowledgement on each
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mCordovaWebView != null) mCordovaWebView.handleResume(true);

        setHardwareBackButtonEnable(false);
        clearTrayNotifications();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppViewActivity.this.updateDidComplete();
                AppViewActivity.this.setHardwareBackButtonEnable(true);
                mSoftKeyboardStateHelper.setMaxHeight();
            }
        }, 1000);

        postAnonNotificationAcknowledgement();
    }

    /**
     * From now on handleAppNotification sends each notification straight to this callback, kept
     * open for more results. Earlier queued ones stay in the queue until getQueuedNotifications
     * drains them. The next loadWebApp clears this listener.
     */
    public void openNotificationListener(final CallbackContext callbackContext, final boolean details) {
        mAppNotificationReceiver = new NotificationListener() {
            @Override
            public void onNotificationReceived(NotificationDataModel notification) {
                PluginResult pluginResult;
                if (details) {
                    JSONObject detailsResp = new JSONObject();
                    try {
                        detailsResp.put("message", notification.message);
                        detailsResp.put("seqno", notification.seqNo.toString());
                        if (notification.title != null) detailsResp.put("title", notification.title);
                        if (notification.body != null) detailsResp.put("body", notification.body);
                    } catch (JSONException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }
                    pluginResult = new PluginResult(PluginResult.Status.OK, detailsResp);
                } else {
                    pluginResult = new PluginResult(PluginResult.Status.OK, notification.message);
                }
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        };
    }

    /**
     * Posts an acknowledgement with the session's client id, only for anonymous users.
     */
    void postAnonNotificationAcknowledgement() {
        AppConfig appConfig = AWContainerApp.appConfig;
        if (appConfig.getIsAnonymousUser()) {
            AWContainerApp.mNotificationsController.postAcknowledgement(
                    mAppName,
                    AWContainerApp.mSessionController.getClientId(),
                    AWContainerApp.mNotificationsController,
                    AWContainerApp.mPrefsController,
                    new HttpRequestTask());
        }
    }

    /**
     * Posts an acknowledgement with a null client id, only for named users; together with the
     * anonymous version exactly one of the two sends for a given user.
     */
    void postNotificationAcknowledgement() {
        AppConfig appConfig = AWContainerApp.appConfig;
        if (!appConfig.getIsAnonymousUser()) {
            AWContainerApp.mNotificationsController.postAcknowledgement(
                    mAppName,
                    null,
                    AWContainerApp.mNotificationsController,
                    AWContainerApp.mPrefsController,
                    new HttpRequestTask());
        }
    }

    /**
     * Reloads the current start URL, including any data query added in loadWebApp.
     */
    public void refreshApp() {
        if (mCordovaWebView != null) mCordovaWebView.loadUrl(mAppUrl);
    }

    /**
     * Replaces any earlier deep-link receiver and callback. Each local broadcast with the
     * deep-link action and a non-null "launchUrl" extra sends that URL to the callback, which
     * stays open.
     */
    public void registerDeepLinkReceiver(CallbackContext callbackContext) {
        unregisterDeepLinkReceiver();
        mDeepLinkCallback = callbackContext;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        mDeepLinkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.weldero.mobile.android.deeplink.received".equals(action)) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String launchUrl = bundle.getString("launchUrl");
                        if (launchUrl != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, bundle.getString("launchUrl"));
                            pluginResult.setKeepCallback(true);
                            mDeepLinkCallback.sendPluginResult(pluginResult);
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.weldero.mobile.android.deeplink.received");
        localBroadcastManager.registerReceiver(mDeepLinkReceiver, intentFilter);
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
    }

    /**
     * Called by a plugin to request permissions; not supported by this activity.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        throw new UnsupportedOperationException();
    }

    /**
     * Called by a plugin to request permissions; not supported by this activity.
     *
     * @param plugin
     * @param requestCode
     * @param permissions
     */
    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        throw new UnsupportedOperationException();
    }


    /**
     * Sets the plugin that receives the result of the next started activity.
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    /**
     * Sets the one-shot result handler that activityResult calls before any plugin and then
     * clears.
     */
    public void setAppWorksActivityResultCallback(ActivityResultCallback plugin) {
        this.mActivityResultCallback = plugin;
    }

    public void setHardwareBackButtonEnable(boolean setting) {
        mHardwareBackButtonEnabled = setting;
    }

    public void setHeaderButtons(JSONArray options) {
        setHeaderButtons(options, null);
    }

    /**
     * Rebuilds the custom button set from scratch and stores the callback; the one-argument
     * overload passes null, so custom taps only set mMockButtonWasTapped. Each entry names a
     * button index and a function: "custom" sets an image, "text" sets a label, and both route
     * taps to the callback, while any other function restores the default. An entry with missing
     * keys is logged and skipped, and the rest are still applied. An empty array resets the whole
     * header.
     */
    public void setHeaderButtons(JSONArray options, CallbackContext callback) {
        mButtonsWithCustomHandler.clear();
        mHeaderButtonsCordovaCallback = callback;

        if (options.length() > 0) {
            for (int i = 0; i < options.length(); i++) {
                try {
                    JSONObject current = options.getJSONObject(i);
                    String functionType = current.getString("function");
                    int buttonId = current.getInt("button");

                    // Example: {"button":2,"function":"custom","image":3} gives the button from
                    // getButtonName(2) the image from getButtonImage(3) and sends its taps to the
                    // callback.
                    if ("custom".equals(functionType)) {
                        int imageId = current.getInt("image");
                        LayoutController.ButtonName theButton = LayoutController.ButtonName.getButtonName(buttonId);
                        LayoutController.ButtonImage theImage = LayoutController.ButtonImage.getButtonImage(imageId);
                        mLayoutController.setButtonAppearance(theButton, theImage);
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(buttonId));
                        mButtonsWithCustomHandler.add(LayoutController.ButtonName.getButtonName(buttonId));
                    } else if ("text".equals(functionType)) {
                        LayoutController.ButtonName theButton = LayoutController.ButtonName.getButtonName(buttonId);
                        String theImage = current.getString("text");
                        mLayoutController.setButtonText(theButton, theImage);
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(buttonId));
                        mButtonsWithCustomHandler.add(LayoutController.ButtonName.getButtonName(buttonId));
                    } else {
                        setHeaderButtonToDefault(LayoutController.ButtonName.getButtonName(buttonId));
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(buttonId));
                    }
                } catch (JSONException e) {
                    DebugLog.d(TAG, "setHeaderButtons", e);
                }
            }
        } else {
            setupHeaderView();
        }
    }

    /**
     * A non-null notification is marked read by its seqNo as soon as it is set.
     */
    public void setOpeningNotification(NotificationDataModel notification) {
        mOpeningNotification = notification;
        if (mOpeningNotification != null) {
            AWContainerApp.mNotificationsController.markAsRead("" + mOpeningNotification.seqNo);
        }
    }

    /**
     * Loads the URL in a new plain WebView, with load errors given an empty handler, and adds it
     * as a full-size child of each AWWebView in the swipe container; onCreate adds one such view.
     */
    public void setPageUrl(String theUrl) {
        WebView msv = new WebView(this);
        msv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        msv.loadUrl(theUrl);
        msv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < mSwipeContainer.getChildCount(); i++) {
            if (mSwipeContainer.getChildAt(i) instanceof AWWebView) {
                ((ViewGroup) mSwipeContainer.getChildAt(i)).addView(msv);
            }
        }
    }

    /**
     * Stores the callback and flags, then sets the title and back button. optString gives an empty
     * string for a missing title, so a config without one sets an empty title. Example:
     * {"backButtonVisible":true,"callback":true} shows the arrow, and the first tap sends the
     * config and disables the button because retain is false.
     */
    public void setTopBarConfig(JSONObject options, CallbackContext callback) {
        mBackButtonReceiver = callback;

        String theTitle = options.optString("title");
        if (theTitle != null) showAppTitle(theTitle);

        boolean hasCallback = options.optBoolean("callback", false);
        boolean hasRetain = options.optBoolean("retain", false);

        mBackButtonCallback = hasCallback;
        mBackButtonRetain = hasRetain;

        boolean backButtonVisible = options.optBoolean("backButtonVisible", false);
        enableBackButton(backButtonVisible);
    }

    /**
     * The title is stored before makePageTitle, which displays mPageTitle and uses theTitle only
     * for the length check.
     */
    public void showAppTitle(String theTitle) {
        this.mPageTitle = theTitle;
        makePageTitle(theTitle);
    }

    /**
     * Shows the header overlay with the given text; the view argument is not used.
     */
    void showLongPressContainer(View view, String name) {
        TextView mPreview = findViewById(R.id.header_long_press_title);
        if (mPreview != null) {
            mPreview.setText(name);
        }

        View overlayView = findViewById(R.id.header_long_press_container);
        if (overlayView != null){
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the modal app web view with the title, URL, close label, and this app's name and type.
     */
    public void showModalAppWebView(String pageUrl, String pageTitle, String closeButtonTitle) {
        Intent intent = new Intent(this, ModalAppWebviewActivity.class);
        intent.putExtra("title", pageTitle);
        intent.putExtra("url", pageUrl);
        intent.putExtra("closeTitle", closeButtonTitle);
        intent.putExtra("appName", mAppName);
        intent.putExtra("type", mType);
        startActivity(intent);
    }

    /**
     * Headers, when given, are passed as one JSON string extra.
     */
    public void showModalExternalWebview(String pageUrl, String pageTitle, String closeButtonTitle, JSONObject headers) {
        Intent intent = new Intent(this, ModalExternalWebviewActivity.class);

        intent.putExtra("title", pageTitle);
        intent.putExtra("url", pageUrl);
        intent.putExtra("closeTitle", closeButtonTitle);

        if (headers != null) {
            intent.putExtra("headers", headers.toString());
        }

        this.startActivity(intent);
    }

    /**
     * With the side menu off, the header badge is hidden and nothing else changes. Counts are
     * forced to zero when the badge setting is off. Both badges show the unread count, and the
     * notifications menu item appears when the app has any notifications. Example: 3 unread out of
     * 5 shows "3" on both badges and the menu item. In single-app mode with no unread, the header
     * badge is shown empty when an update is available.
     */
    public void showNotificationCount(AppConfig appConfig) {
        View menu_option = null;
        menu_option = getNotificationBadge();

        if (!appConfig.getSideMenuEnabled()) {
            menu_option.setVisibility(View.GONE);
            return;
        }

        int notification_unread_count = (AWContainerApp.appConfig.getEnableNotificationBadge() ?
                AWContainerApp.mNotificationsData.getUnreadNotificationCountForApp(mAppName) : 0);
        int notification_count = (AWContainerApp.appConfig.getEnableNotificationBadge() ?
                AWContainerApp.mNotificationsData.getNotificationCountForApp(mAppName) : 0);

        updateNotificationIndicator(R.id.app_header_activity_count, notification_unread_count, false);
        showNotificationMenu(notification_count > 0);
        updateNotificationIndicator(R.id.side_nav_notify_count, notification_unread_count, false);

        if ((notification_unread_count == 0) && appConfig.isInSingleAppMode()) {
            String appState = getAppModel(mAppName, mType).installStatus;
            if ("updatable".equals(appState) && AWContainerApp.appConfig.getEnableNotificationBadge()) {
                menu_option.setVisibility(View.VISIBLE);
            } else {
                menu_option.setVisibility(View.GONE);
            }
        }

        // The launcher view also gets the unread count for this app.
        mLaunchViewController.setAppNotificationCount(mAppName, notification_unread_count);
        mLayoutController.setGroupSeparatorVisibility();
    }

    public void showNotificationList() {
        Intent intent = new Intent(this, AppNotificationsActivity.class);
        intent.putExtra("eventListAppName", mAppName);
        startActivity(intent);
    }

    /**
     * LEFT_ONE shows the hamburger icon only when the side menu is enabled, otherwise no icon.
     */
    public void showSideMenuButton(AppConfig appConfig) {
        if (appConfig.getSideMenuEnabled()) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.HAMBURGER);
        } else {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.NONE);
        }
    }


    /**
     * Launch an activity for which you would like a result when it finished.
     *
     * @param command     The command object
     * @param intent      The intent to start
     * @param requestCode The request code that is passed to callback to identify the activity
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;
        // Keeps the current keepRunning value, then clears it only when a plugin starts the
        // activity.
        this.activityResultKeepRunning = this.keepRunning;

        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    public void toggleHamburgerMenu() {
        mLayoutController.toggleSideView();
    }

    /**
     * The callback is dropped first, so the page gets no more deep links even when no receiver was
     * registered.
     */
    public void unregisterDeepLinkReceiver() {
        mDeepLinkCallback = null;
        if (mDeepLinkReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .unregisterReceiver(mDeepLinkReceiver);
            mDeepLinkReceiver = null;
        }
    }

    /**
     * Visible when back is enabled and either the web view has history or this is a component, or
     * when the callback mode with retain is on; nothing changes while mBackButton is null.
     */
    public void updateBackButton() {
        if (mBackButton != null) {
            boolean visibility = (mBackButtonEnabled && mCordovaWebView.canGoBack()) ||
                    (mBackButtonEnabled && mType.equalsIgnoreCase("component")) ||
                    (mBackButtonCallback && mBackButtonRetain);
            mBackButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Consumes the single-app update flag once: it is reset first, then the counts and side menu
     * are refreshed and the page is reloaded.
     */
    public void updateDidComplete() {
        AppConfig appConfig = AWContainerApp.appConfig;

        if (appConfig.isSingleAppDidUpdate()) {
            appConfig.setSingleAppDidUpdate(false);
            showNotificationCount(appConfig);
            setSideMenuControlStates();
            refreshApp();
        }
    }

    /**
     * One-shot result handler set through setAppWorksActivityResultCallback.
     */
    public interface ActivityResultCallback {
        void onComplete(int requestCode, int resultCode, Intent data);
    }

    /**
     * Receives notifications for the open app once the page calls openNotificationListener.
     */
    private interface NotificationListener {
        void onNotificationReceived(NotificationDataModel notification);
    }
}
