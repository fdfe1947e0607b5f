/*
 * Holds one callback at a time. Setting another replaces it, and setting null stops the reports.
 */
package com.weldero.mobile.android.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll changes to a callback.
 */
public class CustomWebView extends WebView {

    public interface OnScrollChangedCallback {
        /**
         * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt are the
         * previous ones.
         */
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The WebView's own handling runs first, so its scroll state is already updated when the
        // callback runs.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
        }
    }
}
