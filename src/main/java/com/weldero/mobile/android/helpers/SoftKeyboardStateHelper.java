package com.weldero.mobile.android.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Watches the layout of a root view and tells its listeners when the soft keyboard opens or closes.
 * Nothing is reported until setMaxHeight has measured the window with the keyboard closed.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    private final ArrayList<SoftKeyboardStateListener> mListeners = new ArrayList<>();
    private final Activity mActivity;
    private int mMaxHeight = 0;
    private boolean mIsSoftKeyboardOpened = false;

    public SoftKeyboardStateHelper(Activity activity, View activityRootView) {
        mActivity = activity;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    // The full window height, taken while the keyboard is closed.
    public void setMaxHeight() {
        mMaxHeight = mActivity.getWindow().getDecorView().getHeight();
    }

    public void notifyOnSoftKeyboardClosed() {
        mIsSoftKeyboardOpened = false;
        for (SoftKeyboardStateListener listener : mListeners) {
            listener.onSoftKeyboardClosed();
        }
    }

    @Override
    public void onGlobalLayout() {
        if (mMaxHeight <= 0) {
            return;
        }
        Rect rect = new Rect();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // What the visible frame lacks of the full height; above a quarter of it, a keyboard is open.
        int heightDiff = mMaxHeight - rect.height();
        if (!mIsSoftKeyboardOpened && heightDiff > mMaxHeight / 4) {
            mIsSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : mListeners) {
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (mIsSoftKeyboardOpened && heightDiff <= mMaxHeight / 4) {
            notifyOnSoftKeyboardClosed();
        }
    }
}
