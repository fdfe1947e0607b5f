/*
 * Loads the page named by the "url" extra in a WebView and moves any fullscreen video view the
 * page asks for into a separate container. VideoChromeClient swaps the visibility of the WebView
 * and that container when the page shows or hides the view. It keeps mCustomView and
 * customViewCallback as shared state, which onKeyDown and onStop read so they can leave fullscreen
 * first. Touching the WebView reveals a close button that hides itself three seconds later.
 * Pressing that button destroys the WebView before finishing, and a flag stops onPause from
 * touching the destroyed view.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.weldero.mobile.android.R;

/**
 * Class for handling launching the HTML5 video.
 */
public class Html5Video extends Activity {

    /**
     * Extra key for the address loaded in onCreate; onCreate reads the extras without a null
     * check, so the launching intent must carry them.
     */
    public static final String URL = "url";

    /**
     * Set only while a custom view is shown; onHideCustomView calls it to tell the WebView that
     * its view has been removed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    private Button mCloseButton;
    /**
     * The handler and runnable are created lazily by showCloseButton on the first touch, so they
     * stay null until then.
     */
    private Handler mHideCloseButtonHandler = null;
    private Runnable mHideCloseButtonRunnable = null;

    private FrameLayout customViewContainer;
    private VideoChromeClient mWebChromeClient;
    private WebView webView;
    private View mCustomView;
    /**
     * onPause runs after finish(), so this flag keeps it from calling onPause on a WebView that
     * closeActivity already destroyed.
     */
    private boolean mWebViewDestroyed = false;

    private void closeActivity() {
        webView.destroy();
        mWebViewDestroyed = true;
        finish();
    }

    /**
     * Reached only from the delayed runnable, so the handler already exists; removing callbacks
     * drops any pending repeat.
     */
    private void hideCloseButton() {
        mCloseButton.setVisibility(View.GONE);
        mHideCloseButtonHandler.removeCallbacks(mHideCloseButtonRunnable);
    }

    private void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        if (mHideCloseButtonRunnable == null) {
            mHideCloseButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    hideCloseButton();
                }
            };
        }
        if (mHideCloseButtonHandler == null) {
            mHideCloseButtonHandler = new Handler();
        }
        // Removing the pending runnable first restarts the timer on every touch, so the button
        // hides 3000 ms after the last touch rather than the first.
        mHideCloseButtonHandler.removeCallbacks(mHideCloseButtonRunnable);
        mHideCloseButtonHandler.postDelayed(mHideCloseButtonRunnable, 3000);
    }

    /**
     * Hide the client custom view.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Is a custom view currently shown?
     *
     * @return If the custom view is not {@code null}.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_webview);

        String url = getIntent().getExtras().getString(URL);

        mCloseButton = findViewById(R.id.video_close_button);
        mCloseButton.bringToFront();
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        customViewContainer = findViewById(R.id.video_customViewContainer);

        webView = findViewById(R.id.video_webView);
        VideoWebViewClient client = new VideoWebViewClient();
        webView.setWebViewClient(client);
        mWebChromeClient = new VideoChromeClient();
        webView.setWebChromeClient(mWebChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        webView.loadUrl(url);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showCloseButton();
                // Returning false leaves the event unconsumed, so the WebView still scrolls, zooms
                // and follows links.
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves fullscreen video, then steps back through the WebView history, and
            // only after that falls through to the default handling that closes the activity.
            if (inCustomView()) {
                hideCustomView();
                return true;
            }

            if ((mCustomView == null) && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mWebViewDestroyed) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving fullscreen here hands the view back through its callback before the activity
        // leaves the screen.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    private class VideoWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class VideoChromeClient extends WebChromeClient {

        private View loadingProgressView;

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused for later video loads.
            if (loadingProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(Html5Video.this);
                loadingProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return loadingProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Guards against a hide request when nothing is shown, so repeated hides do nothing
            // beyond the super call.
            if (mCustomView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation,
                                     WebChromeClient.CustomViewCallback callback) {
            // The requested orientation is ignored, and both overloads share one path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is declined at once through its own
            // callback, and the current view stays in place.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }
    }
}
