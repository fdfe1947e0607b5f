package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.engine.SystemWebView;

/**
 * A custom Cordova WebView that turns off the hosting activity's swipe refresh when a touch ends
 */
public class AWWebView extends SystemWebView {

    /**
     * Set only when the one-argument constructor gets an AppViewActivity context; otherwise it
     * stays null and touches leave swipe refresh alone.
     */
    private AppViewActivity mActivity = null;

    public AWWebView(Context context) {
        super(context);

        if (context instanceof AppViewActivity){
            mActivity = (AppViewActivity) context;
        }

    }

    public AWWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY){
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Swipe refresh is turned off when the finger lifts, before the WebView handles that same
        // event.
        if (event.getActionMasked() == MotionEvent.ACTION_UP){
            //this is when the user is finished with the interaction, and ready to lift their finger
            //here we disable swipe refresh on the activity that hosts us
            if (mActivity != null){
                mActivity.enableSwipeRefresh(false);
            }
        }

        // Every event still reaches the WebView, whatever happened to swipe refresh.
        return super.onTouchEvent(event);

    }


}
