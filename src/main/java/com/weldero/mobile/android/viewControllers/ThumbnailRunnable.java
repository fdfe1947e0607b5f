/*
 * Posted after an icon draw; passes the listener's view, app name and listener to
 * createImageThumbnail.
 */
package com.weldero.mobile.android.viewControllers;

class ThumbnailRunnable implements Runnable {
    final ThumbnailDrawListener listener;

    ThumbnailRunnable(ThumbnailDrawListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.controller.createImageThumbnail(listener.view, listener.appName, listener.drawListener);
    }
}
