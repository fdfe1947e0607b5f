/*
 * Listens for draws of an app icon view and, on each draw, posts a ThumbnailRunnable so the
 * thumbnail is captured after the draw pass.
 */
package com.weldero.mobile.android.viewControllers;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class ThumbnailDrawListener implements ViewTreeObserver.OnDrawListener {
    final LibraryViewController controller;
    final ImageView view;
    final String appName;
    ViewTreeObserver.OnDrawListener drawListener;

    ThumbnailDrawListener(LibraryViewController controller, ImageView view, String appName){
        this.controller = controller;
        this.view = view;
        this.appName = appName;
        // Kept so the runnable can unregister this listener.
        this.drawListener = this;
    }

    @Override
    public void onDraw() {
        view.post(new ThumbnailRunnable(this));
    }
}
