/*
 * Shows a single URL in a web view under a colored header bar that slides away as the page
 * scrolls. onCreate locks the orientation when the app config forbids rotation, reads the extras
 * with getIntentParameters, and then builds the header, the settings button and the web view in
 * that order. setupWebView reads the fields those extras set, and its scroll callback needs the
 * header layout params captured by setupHeader. When the activity was opened from a notification
 * whose message carries a url property, that url replaces the one passed in. For anonymous
 * sessions a local broadcast receiver loads URLs from incoming notifications, and onDestroy
 * unregisters it.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.CustomWebView;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This presents original content URLs in a webview via the custom modal webview presentation style.
 */
public class ModalExternalWebviewActivity extends Activity {

    private static String TAG = ModalExternalWebviewActivity.class.getSimpleName();

    //Constants for bundle data
    public static final String URL_PROPERTY = "url";
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String CLOSE_TITLE = "closeTitle";
    public static final String HEADERS = "headers";

    private String mWebviewUrl;
    private String mTitle;
    private String mCloseTitle;
    /**
     * Extra HTTP headers for the first load, parsed from the headers extra; it stays null when the
     * extra is absent or is not valid JSON, and setupWebView then loads without headers.
     */
    private JSONObject mHeaders;
    private CustomWebView mWebView;
    /**
     * The header's own layout params, captured in setupHeader; moveHeaderView edits topMargin on
     * this same object to slide the header.
     */
    private LinearLayout.LayoutParams mHeaderParams;

    // push notification receive
    private BroadcastReceiver mPushNotificationReceiver = null;

    /**
     * Notification found by the seqNo in the notify_bundle extra, or null; when it is set,
     * setupWebView prefers the URL inside its message.
     */
    private NotificationDataModel mOpeningNotification = null;

    public int mStartColor = 0;
    public int mEndColor = 0;
    private View getHeaderView() {
        return findViewById(R.id.modal_header);
    }

    /**
     * Get the parameters passed in with the intent
     * @param i Intent
     */
    private void getIntentParameters (Intent i) {
        Bundle b = i.getExtras();
        mWebviewUrl = b.getString(URL, null);
        mTitle = b.getString(TITLE, null);
        mCloseTitle = b.getString(CLOSE_TITLE, null);
        String h = b.getString(HEADERS, null);
        if (h != null) {
            try {
                mHeaders = new JSONObject(h);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
            }
        }

        //Check for open from notifications
        Bundle notificationBundle = i.getBundleExtra("notify_bundle");
        String logMessage = "There is not a Notification";
        // The seqNo string from the bundle is looked up in the app-wide notifications list; if
        // that list is null or nothing matches, mOpeningNotification stays null and the plain URL
        // extra is used.
        if (notificationBundle != null) {
            Log.d("NOTIFICATION_DEBUG", "There is a Notification");
            if (AWContainerApp.mNotificationsData == null) {
                Log.d("NOTIFICATION_DEBUG", "AWContainerApp.mNotificationsData is null");
            } else {
                NotificationDataModel selectedNotification = getNotificationBySeqNo(
                        notificationBundle.getString("seqNo"), AWContainerApp.mNotificationsData);
                mOpeningNotification = selectedNotification;
            }
            if (mOpeningNotification != null) {
                logMessage = mOpeningNotification.title;
            }
        }

        Log.d("NOTIFICATION_DEBUG", logMessage);
    }

    /**
     * Read url from Message
     * @param message notification message in JSON format
     * @return the 'url' property, or null if there is none
     */
    private String getUrlFromNotification(String message){
        // stringToJSON turns invalid JSON into an empty object, so a message that is not JSON or
        // lacks a url yields null rather than an exception.
        JSONObject jsonObject = stringToJSON(message);
        try {
            //try looking for 'url' property
            if (jsonObject.has(URL_PROPERTY))
                return jsonObject.getString(URL_PROPERTY);
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Parse message and load on webview url
     * @param message notification message in JSON format
     * @param webView webview to load the url into
     */
    private void loadUrlFromNotification(String message, WebView webView){
        String url = getUrlFromNotification(message);

        // A message without a url leaves the current page in place.
        if (url!=null)
            webView.loadUrl(url);
    }

    /**
     * Method used by WebView Scroll callback
     * @param to
     * @param from
     */
    private void moveHeaderView (int to, int from) {
        View headerView = getHeaderView();

        // d is the old offset minus the new one: negative when the content scrolls down, positive
        // when it scrolls back up. With a 100 px header at margin 0, scrolling from 0 to 30 gives
        // d = -30 and a margin of -30; a further jump to 150 gives d = -120 and a margin of -150,
        // which is clamped to -100 so the header is just fully hidden.
        int d = from - to;
        if (d < 0) {
            if (mHeaderParams.topMargin > (-mHeaderParams.height)) {
                mHeaderParams.topMargin += d;
                if(mHeaderParams.topMargin < (-mHeaderParams.height)) {
                    mHeaderParams.topMargin = -mHeaderParams.height;
                }
                headerView.setLayoutParams(mHeaderParams);
            }
        }
        // Scrolling up raises the margin back toward 0 by the same amount, clamped at 0 so the
        // header never moves below its resting place.
        if (d > 0) {
            if (mHeaderParams.topMargin < 0) {
                mHeaderParams.topMargin += d;
                if(mHeaderParams.topMargin > 0) {
                    mHeaderParams.topMargin = 0;
                }
            }
        }
        headerView.setLayoutParams(mHeaderParams);
    }

    private void renderAsImage (String path, WebView webView) {
        // Relative image paths resolve against the app's bundled assets through this base URL.
        String baseURL = "file:///android_asset/";
        // Escape characters that could break out of the single-quoted attribute
        String safePath = path.replace("&", "&amp;").replace("'", "&#39;");
        String imageHTML =
                "<html>" +
                "<body>" +
                "<img src='" + safePath + "' />" +
                "</body>" +
                "</html>";
        webView.loadDataWithBaseURL(baseURL, imageHTML, "text/html", "utf-8", "");
    }

    /**
     * Setup UI items for unauth session
     */
    private void setupAnonymousUI () {
        ImageButton settingsBn = findViewById(R.id.modal_settings_button);
        // Only anonymous logins get the settings button; it uses the dark sprocket icon when the
        // header foreground is configured as black, so the icon contrasts with the gradient.
        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            boolean inverse = (AWContainerApp.appConfig.getHeaderFG().equals("black"));
            if(inverse)
                settingsBn.setImageResource(R.drawable.sprocket);
            else
                settingsBn.setImageResource(R.drawable.sprocket_white);
            settingsBn.setVisibility(View.VISIBLE);

            final Activity activity = this;
            settingsBn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    // The result comes back through onActivityResult, where RESULT_OK logs off and
                    // restarts at StartupActivity.
                    startActivityForResult(intent, SessionController.SETTINGS_REQUEST, null);
                }
            });
        } else {
            settingsBn.setVisibility(View.GONE);
        }
    }

    /**
     * Setup the header bar to display a page title
     * and a close button to close the webview.
     */
    @SuppressWarnings("deprecation")
    private void setupHeader () {
        //Set the header gradient colours from app config
        AppConfig appConfig = AWContainerApp.appConfig;
        mStartColor = appConfig.getHeaderStart();
        mEndColor = appConfig.getHeaderEnd();
        View header = getHeaderView();
        // Kept so that moveHeaderView can slide the header. This cast requires the header's layout
        // params to be LinearLayout params, and the next cast requires its background to be a
        // GradientDrawable.
        mHeaderParams = (LinearLayout.LayoutParams) header.getLayoutParams();
        int[] colours = {mStartColor, mEndColor};
        GradientDrawable gradient = (GradientDrawable) header.getBackground();
        gradient.setColors(colours);

        //Determine if the FG should be white or black
        boolean inverse = (appConfig.getHeaderFG().equals("black"));
        int headerTextColor = inverse ? Color.BLACK: Color.WHITE;

        //Setup page title
        TextView pageTitle = findViewById(R.id.modal_page_title);
        if (mTitle != null && mTitle.length() > 0) {
            // Titles longer than 21 characters are cut to their first 18 characters plus an
            // ellipsis, so a 25-character title shows as exactly 21 characters; a null or empty
            // title leaves the layout's text in place.
            if(mTitle.length()>21){
                mTitle = mTitle.substring(0,18).concat("...");
            }
            pageTitle.setText(mTitle);
        }
        pageTitle.setTextColor(headerTextColor);

        //Disable the 'Action' button
        TextView headerAction = findViewById(R.id.modal_action_button);
        headerAction.setVisibility(View.GONE);
        headerAction.setTextColor(headerTextColor);

        //Setup close button
        TextView headerClose = findViewById(R.id.modal_close_button);
        // Anonymous users get no close button in the header; signed-in users close the screen
        // through finish, which also tears down the web view.
        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
                headerClose.setVisibility(View.GONE);
        } else {
            if(mCloseTitle!=null && mCloseTitle.length()>0)
               headerClose.setText(mCloseTitle);
            headerClose.setTextColor(headerTextColor);
            headerClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Setup the UI components of the activity.
     */
    private void setupUI () {
        setContentView(R.layout.modal_webview);

        // setupHeader must run before setupWebView, because the scroll callback installed there
        // calls moveHeaderView, which reads the mHeaderParams that setupHeader sets.
        setupHeader();
        setupAnonymousUI();
        setupWebView();
    }

    /**
     * Setup the branded webview.
     */
    private void setupWebView () {
        mWebView = findViewById(R.id.webview);
        mWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        // Pages may run script and open windows; file access is on, but pages loaded from file
        // URLs cannot read other files or cross-origin content.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);


        mWebView.setId(6);
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();

        // The load source is chosen in priority order: a notification's url, then the passed URL
        // with custom headers, then a .bmp path wrapped in an HTML page, then the passed URL as
        // is. The headers branch skips the image check, and a notification without a url falls
        // back to the passed URL without headers.
        if (mOpeningNotification != null) {
            Log.d("NOTIFICATION_DEBUG", mOpeningNotification.title);
            String _url = getUrlFromNotification(mOpeningNotification.message);

            if (_url != null)
                mWebView.loadUrl(_url);
            else
                mWebView.loadUrl(mWebviewUrl);
        } else if (mHeaders != null) {
            try {
                // If a header value cannot be read, the page is still loaded, only without
                // headers.
                Map<String, String> map = jsonObjectToHasMap(mHeaders);
                mWebView.loadUrl(mWebviewUrl, map);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                mWebView.loadUrl(mWebviewUrl);
            }
        } else if (shouldDisplayAsImage(mWebviewUrl)) {
            renderAsImage(mWebviewUrl, mWebView);
        } else {
            mWebView.loadUrl(mWebviewUrl);
        }

        mWebView.setOnScrollChangedCallback(new CustomWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // Only the vertical offsets are used; the header follows each change in scroll
                // position.
                moveHeaderView (t, oldt);
            }
        });
    }

    private boolean shouldDisplayAsImage (String url) {
        // Only the bmp extension counts. The extension is the text after the last dot of the final
        // path segment, compared case-insensitively: images/scan.BMP gives BMP, then bmp, so it
        // matches; a name with no dot yields the whole name as its extension.
        List<String> validImageExt = Arrays.asList("bmp");
        File f = new File(url);
        String ext = f.getName().substring(f.getName().lastIndexOf(".")+1);
        return validImageExt.contains(ext.toLowerCase());
    }

    /**
     * Parse a String into a JSON Object.  If the String is not valid JSON
     * format, the exception is logged and an empty JSONObject is returned.
     * @param s JSON string
     * @return JSONObject
     */
    private JSONObject stringToJSON (String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }

        return new JSONObject();
    }

    /**
     * Clear all Notifications this app has added to the Android status bar.
     */
    public void clearTrayNotifications () {
        Context context = getApplicationContext();
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        if(nMgr!=null) {
            // cancelAll removes every notification this app has posted, and onResume calls this
            // method, so the tray is cleared each time the activity comes to the foreground.
            nMgr.cancelAll();
        }
    }

    /**
     * Close and clean up this activity.
     */
    @Override
    public void finish () {
        final Activity activity = this;
        // runOnUiThread runs the block at once when it is called on the main thread, so in the
        // usual case the web view is blanked, destroyed and detached from the modal_webview
        // container before super.finish.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Release WebView from memory
                    ViewGroup webviewLayout = activity.findViewById(R.id.modal_webview);
                    mWebView.loadUrl("about:blank");    // Load an empty page before destroying the webview
                    mWebView.destroy();
                    webviewLayout.removeView(mWebView);
                }
            }
        });
        super.finish();
    }

    public String getCurrentURL() {
        // Requires setupUI to have run first, because mWebView is null until setupWebView assigns
        // it.
        return mWebView.getUrl();
    }

    public JSONObject getHeaders() {
        return mHeaders;
    }

    /**
     * Get Notification from the notifications list by sequence number
     * @param seqNo sequence number of the notification
     * @param mNotificationsData list of notifications
     * @return the matching notification, or null
     */
    public NotificationDataModel getNotificationBySeqNo(String seqNo, NotificationsListDataModel
            mNotificationsData) {
        Log.d("NOTIFICATION_DEBUG", String.valueOf(seqNo));
        // A null seqNo or a null list returns null. Otherwise the string must parse as a long,
        // since Long.parseLong throws NumberFormatException on anything else and this method does
        // not catch it.
        if (seqNo == null)
            return null;

        if (mNotificationsData == null)
            return null;


        NotificationDataModel filteredData =  mNotificationsData.get(Long.parseLong(seqNo));

        return filteredData;
    }

    /**
     * Converts a basic JSONObject (with no nested JSONObjects) to a Map of type
     * String, String. This could throw an exception and should be handle appropriately
     * @param object JSONObject
     * @return a Map
     * @throws org.json.JSONException
     */
    public Map<String, String> jsonObjectToHasMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String next = keys.next();
            // getString turns non-string values into text, so {"X-Count": 3} maps to "3", and a
            // nested object becomes its JSON text.
            map.put(next, object.getString(next));
        }
        return map;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SessionController.SETTINGS_REQUEST: // SettingsActivity
                // Only RESULT_OK from SettingsActivity ends the session. The two flags start
                // StartupActivity in a fresh task with all earlier activities cleared, and this
                // activity finishes as well.
                if (RESULT_OK == resultCode) {
                    // Logout
                    AWContainerApp.mSessionController.doLogoff();

                    // Return to StartupActivity
                    Intent startupIntent = new Intent(this, StartupActivity.class);
                    startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(startupIntent);
                    finish();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.bool.isTablet decides which app config flag governs rotation; when that flag is false
        // the screen is fixed to portrait, otherwise the system default applies.
        if(this.getResources().getBoolean(R.bool.isTablet)) {
            boolean allowTabletRotation = AWContainerApp.appConfig.getAllowRotationTablet();

            if (!allowTabletRotation) {
                //disable auto-rotation of tablet
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else {
            boolean allowPhoneRotation = AWContainerApp.appConfig.getAllowRotationPhone();

            if (!allowPhoneRotation) {
                //disable auto-rotation of phone
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The extras must be read before setupUI, which builds the header title and the first page
        // load from them.
        getIntentParameters (getIntent());
        setupUI();

        // The notification receiver is registered only for anonymous sessions, which matches the
        // anonymous_user target check inside it.
        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            setupNotifications(mPushNotificationReceiver, mWebView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        clearTrayNotifications();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that setupNotifications registered; the null check covers
        // signed-in sessions, which never register one.
        if (mPushNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mPushNotificationReceiver);
            mPushNotificationReceiver = null;
        }
        super.onDestroy();
    }

    private void setupNotifications(BroadcastReceiver mPushNotificationReceiver, final WebView webView) {
        //For getting notification for anonymous user.

        //For receiving notifications
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // The receiver is stored in the field rather than the parameter, so that onDestroy can
        // find it and unregister it.
        localBroadcastManager.registerReceiver(this.mPushNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                // Intents without extras carry no notification data and are ignored.
                if (extras == null)
                    return;

                //Check the action of the intent and if it was triggered by our receiver
                //then load the url from the notification data
                if ("com.weldero.mobile.android.notification.received".equals(action)) {
                    NotificationDataModel notification = new NotificationDataModel(extras);

                    // Notifications aimed at any target other than anonymous_user, compared
                    // case-insensitively, are dropped.
                    if(!"anonymous_user".equalsIgnoreCase(notification.target)){
                        return;
                    }

                    loadUrlFromNotification(notification.message, webView);
                }
            }
        } , new IntentFilter("com.weldero.mobile.android.notification.received"));

    }
}
