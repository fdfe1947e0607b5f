/*
 * Shows one locally stored app or component page inside a Cordova web view on a modal screen with
 * a coloured header. onCreate reads the app name, type, query, title and close title from the
 * intent extras, then builds the header and the web view from them; the type picks the app or
 * component contents folder that the file URL points into. Scrolling the page slides the header
 * out of view and back. The activity acts as the CordovaInterface, so plugins get its thread pool
 * and activity results, and a plugin may install an action button whose taps are sent back to it.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

public class ModalAppWebviewActivity extends AppCompatActivity implements CordovaInterface {

    /**
     * Intent extra keys read by getIntentParameters; URL holds the path below the contents folder,
     * not a full URL.
     */
    public static final String URL = "url";
    public static final String APP_NAME = "appName";
    public static final String TITLE = "title";
    public static final String CLOSE_TITLE = "closeTitle";
    public static final String TYPE = "type";

    private static String TAG = "ModalAppWebviewActivity";

    private String mQuery;
    private String mTitle;
    private String mCloseTitle;
    private String mAppName;
    private LinearLayout.LayoutParams mHeaderParams;
    private String mType;

    protected CordovaWebViewImpl mCordovaWebView = null;

    protected CordovaPreferences mCordovaPrefs;
    protected ArrayList<PluginEntry> mCordovaPlugins;
    protected CordovaInterfaceImpl mCordovaInterface;

    /**
     * Cached pool handed to plugins through getThreadPool; it creates threads as tasks need them.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    protected CordovaPlugin activityResultCallback = null;
    /**
     * startActivityForResult copies keepRunning into activityResultKeepRunning and clears
     * keepRunning when a plugin starts the activity.
     */
    protected boolean activityResultKeepRunning = true;
    protected boolean keepRunning = true;

    /**
     * Set by setActionButton; while null, taps on the action button send nothing.
     */
    private CallbackContext mActionButtonCordovaCallback = null;


    // Helpers /////////////////////////////////

    private String getUrlFromAppName(String appName, String query, String type) {
        // Encoding turns characters such as spaces into form-encoded text, a space becoming a plus
        // sign; if encoding fails, the raw name is used.
        try {
            appName = URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.d(TAG, "getURLFromAppName", e);
        }

        String appFilepath = null;
        // Any type other than app, in any letter case, reads from the component contents folder.
        if (type.equalsIgnoreCase("app")) {
            appFilepath = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
        } else {
            appFilepath = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
        }

        return TextUtils.join("/", new String[]{"file:/", appFilepath, query});
    }

    private void getIntentParameters(Intent intent) {
        Bundle extras = intent.getExtras();
        this.mQuery = extras.getString(URL, null);
        this.mTitle = extras.getString(TITLE, null);
        this.mCloseTitle = extras.getString(CLOSE_TITLE, null);
        this.mAppName = extras.getString(APP_NAME, null);
        this.mType = extras.getString(TYPE, null);

    }

    // Top-Level Activity UI ///////////////////

    private void setupUI() {
        // The layout must be set before the header and web view look up their views by id.
        setContentView(R.layout.modal_app_webview);
        setupHeader();
        setupWebView();
    }


    // Header UI //////////////////////////////

    private View getHeaderView() {
        return findViewById(R.id.modal_header);
    }

    public boolean didTapActionButton() {
        // Always reports the tap as handled; a result is sent only when a plugin has set a
        // callback.
        if (this.mActionButtonCordovaCallback != null) {
            // Kept, so that every tap of the button reaches the page, not only the first.
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            this.mActionButtonCordovaCallback.sendPluginResult(result);
        }
        return true;
    }

    private void setupHeader() {

        View headerView = getHeaderView();
        // Kept so moveHeaderView can change the top margin of this same params object on each
        // scroll.
        this.mHeaderParams = (LinearLayout.LayoutParams) (headerView).getLayoutParams();
        AppConfig appConfig = AWContainerApp.appConfig;

        // The header background becomes a gradient from the configured start colour to the end
        // colour.
        int[] colors = new int[]{
                appConfig.getHeaderStart(),
                appConfig.getHeaderEnd()};

        // The background drawable must be a GradientDrawable, or this cast throws.
        Drawable bgDrawable = (GradientDrawable) headerView.getBackground();
        ((GradientDrawable) bgDrawable).setColors(colors);

        int textColor;
        // Only the exact value black gives black text; any other value gives white.
        if (appConfig.getHeaderFG().equals("black")) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }

        TextView modalTitle = findViewById(R.id.modal_page_title);
        setActionButtonTitle(modalTitle, this.mTitle);
        modalTitle.setTextColor(textColor);

        TextView actionButton = getActionButton();
        // The action button stays hidden until a plugin calls setActionButton.
        actionButton.setVisibility(View.GONE);
        actionButton.setTextColor(textColor);

        TextView closeButton = findViewById(R.id.modal_close_button);

        // An empty or missing close title keeps the text set by the layout.
        if(this.mCloseTitle != null && this.mCloseTitle.length() > 0){
            closeButton.setText(this.mCloseTitle);
        }

        closeButton.setTextColor(textColor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

    }


    // Modal Webview  ///////////////////////////

    private void setupWebView() {

        final String url = getUrlFromAppName(mAppName, mQuery, mType);

        // Create new Cordova web view
        this.mCordovaInterface = new CordovaInterfaceImpl(this);
        // The preferences and plugin list come from the app's Cordova config.xml, parsed again for
        // each new modal.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        this.mCordovaPrefs = parser.getPreferences();
        this.mCordovaPlugins = parser.getPluginEntries();
        this.mCordovaWebView =  new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, this.mCordovaPrefs));
        if (!mCordovaWebView.isInitialized()) {
            mCordovaWebView.init(mCordovaInterface, mCordovaPlugins, mCordovaPrefs);
        }

        // Runs after init, which is where the web view's plugin manager is set up.
        mCordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());
        View webView = mCordovaWebView.getView();
        // The web view fills its container and is added to the layout before the page starts
        // loading.
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup webViewContainer = ((ViewGroup) findViewById(R.id.webview_container));
        webViewContainer.addView(webView);

        mCordovaWebView.loadUrl(url);
        DebugLog.d(TAG, "Setting Modal URL:" + url);

        // View scroll listeners exist from Android 6.0 (API 23); on older versions the header
        // stays fixed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((WebView) webView).setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    moveHeaderView(scrollY, oldScrollY);

                }
            });
        }
    }

    /**
     * diff is positive when the page scrolls up and negative when it scrolls down. Scrolling down
     * lowers topMargin until the header is fully hidden at minus its height; scrolling up raises
     * it back to zero. With a height of 120 and margin 0, scrolling from 0 to 50 gives diff -50
     * and margin -50; a later jump to 200 gives -150, so -200 is clamped to -120.
     */
    private void moveHeaderView(int scrollY, int oldScrollY) {
        View header = getHeaderView();
        int diff = oldScrollY - scrollY;

        if (diff < 0 && this.mHeaderParams.topMargin > -this.mHeaderParams.height) {
            this.mHeaderParams.topMargin += diff;
            if (this.mHeaderParams.topMargin < -this.mHeaderParams.height) {
                this.mHeaderParams.topMargin = -this.mHeaderParams.height;
            }
            header.setLayoutParams(this.mHeaderParams);
        }
        if (diff > 0 && this.mHeaderParams.topMargin < 0) {
            this.mHeaderParams.topMargin += diff;
            if (this.mHeaderParams.topMargin > 0) {
                this.mHeaderParams.topMargin = 0;
            }
        }
        header.setLayoutParams(this.mHeaderParams);
    }

    // Custom

    public void setActionButton(String action, CallbackContext callbackContext){

        // Shows the button with the given text and keeps the callback; a later call replaces the
        // earlier callback, so taps reach only the latest one.
        TextView actionButton = getActionButton();
        actionButton.setText(action);
        actionButton.setVisibility(View.VISIBLE);
        this.mActionButtonCordovaCallback = callbackContext;

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapActionButton();
            }
        });

    }

    public void closeActivity(){
        finish();
    }

    // Android Overrides //////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = this;

        // Tablets and phones have separate rotation settings; when the one for this device forbids
        // rotation, the screen is locked to portrait.
        if(getResources().getBoolean(R.bool.isTablet) ? !AWContainerApp.appConfig.getAllowRotationTablet() : !AWContainerApp.appConfig.getAllowRotationPhone()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Get intent parameters
        getIntentParameters(getIntent());

        setupUI();

    }

    @Override
    public void finish() {
        // Unload the CordovaWebView
        if (mCordovaWebView != null) {
            // The teardown runs on the UI thread, at once if already there, destroying the Cordova
            // web view and detaching its view from the container.
            ModalAppWebviewActivity activity = this;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = activity.findViewById(R.id.webview_container);
                    mCordovaWebView.handleDestroy();
                    parent.removeView(mCordovaWebView.getView());
                }
            });
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // finish() has torn the web view down already; a destroy without it, such as a rotation,
        // does it here.
        if (mCordovaWebView != null && !isFinishing()) {
            mCordovaWebView.handleDestroy();
        }
        super.onDestroy();
    }


    // CordovaInterface //////////////////////

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public Context getContext(){
        return this;
    }

    public String getCurrentURL(){
        // Needs setupWebView to have run; before that the web view is null.
        return mCordovaWebView.getUrl();
    }

    public void postErrorDialog(String errorMessage, String failOkButtonTitle, String messageTitle){

        // Shows a dialog with the launcher icon whose single button only dismisses it.
        AlertDialogHelper.create(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(messageTitle)
                .setMessage(errorMessage)
                .setNegativeButton(failOkButtonTitle, null)
                .show();
    }

    @Override
    public ExecutorService getThreadPool(){
        return threadPool;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    public String getAppName(){
        return this.mAppName;
    }

    public String getType(){
        return this.mType;
    }

    public TextView getActionButton(){
        return findViewById(R.id.modal_action_button);
    }

    public void setActionButtonTitle(TextView actionButtonTemp, String title){
            // Only the title argument's emptiness is checked; the text shown is mTitle, which
            // setupHeader passes in as that argument. A title longer than 21 characters keeps its
            // first 18 and gains three dots, so 25 characters become 21, and mTitle itself is
            // shortened.
            if(title != null && title.length() > 0){
                if(this.mTitle.length() > 21){
                    this.mTitle = this.mTitle.substring(0, 18) + "...";
                }
                actionButtonTemp.setText(this.mTitle);
            }
    }

    /**
     * As in AppViewActivity: Cordova's own users see the result first, then the plugin that started the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCordovaInterface.onActivityResult(requestCode, resultCode, data);
        if (activityResultCallback != null) activityResultCallback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is remembered so onActivityResult can hand it the result.
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission){
        // Plugins that ask for permissions through this activity get an
        // UnsupportedOperationException; hasPermission below does the same.
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String [] permissions){
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPermission(String s) {
        throw new UnsupportedOperationException();
    }

    /**
     * Usable only after setupWebView has created the web view.
     */
    public PluginManager getPluginManager() {
        return mCordovaWebView.getPluginManager();
    }
}
