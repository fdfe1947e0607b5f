/*
 * Intercepts every touch aimed at its children and classifies the gesture itself, reporting a
 * swipe or a tap to an optional callback. A down event records the start point. An up or cancel
 * event measures the distance, duration and horizontal speed from that point and uses them to
 * decide which callback, if either, to call.
 */
package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Our layout class that allows us to intercept certain touch movements (like swipe)
 */
public class TouchableLayout extends LinearLayout {
	private static final String TAG = TouchableLayout.class.getSimpleName();
    private Float mDownX;
    private Float mDownY;

	private SwipeCallback mCallback = null;

    private int mTouchSlop;

	public TouchableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Touch slop is the scaled distance under which a movement still counts as a tap.
        mTouchSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
	}

	public TouchableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        mTouchSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
	}

	public TouchableLayout(Context context) {
		super(context);
        mTouchSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		ev.getAction();

		// Returning true routes every event to this view's onTouchEvent, so children never see
		// touches.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

	     int action = event.getAction();

        boolean isIntercepted = false;

	     switch(action) {

        case MotionEvent.ACTION_DOWN:
        	mDownX = event.getX();
            mDownY = event.getY();
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:

          	double distX = Math.abs(event.getX() - mDownX);
            double distY = Math.abs(event.getY() - mDownY);
            long duration = event.getEventTime() - event.getDownTime();

            // Speed in pixels per second, e.g. 100 px over 200 ms gives 1000 * 100 / 200 = 500.
            double velocity = (1000 * distX) / duration;


          	//lenient swipe but strict tap
          
          	if (distX > 50 && (distY + 1) / (distX + 1) < .5 && velocity > 25){
          		// A swipe needs more than 50 px sideways, a slope under one half and a speed over
          		// 25. For example, 100 px across and 20 px down in 200 ms gives 21/101 and 500, so
          		// it fires. The +1 terms keep the ratio defined.
          		if (mCallback != null) {
          			mCallback.onSwipe(event);
          			isIntercepted = true;
                }
          	}

          	if (distX < mTouchSlop && distY < mTouchSlop){
          		//this is a quick tap, so we absorb event
          		if (mCallback != null) {
                   mCallback.onTap(event);
                   isIntercepted = true;
                }
          	}

			break;
	     }

        //return false once a callback has handled the touch
	    return !isIntercepted;
	}

    public void setSwipeCallback(SwipeCallback callback) {
        mCallback = callback;

    }


    public interface SwipeCallback{

    	void onSwipe(MotionEvent event);

        void onTap(MotionEvent event);

    }
}
