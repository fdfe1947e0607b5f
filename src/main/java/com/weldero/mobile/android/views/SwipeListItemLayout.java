package com.weldero.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Simple layout class for a search result list item.  When a list item is swiped this item will slide to the direction of swipe to
 * reveal an offset view.
 */
public class SwipeListItemLayout extends LinearLayout {

	private SwipeCallback mCallback = null;
	private Float mDownX;

	private Float mDownY;

	int mLeftMargin;

	private int mDownLeftMargin;

	double deltaX;


	double deltaY;

	public SwipeListItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public SwipeListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SwipeListItemLayout(Context context) {
		super(context);
	}

	/**
	 * Returning true sends every touch to this layout's onTouchEvent, so child views never receive
	 * touches.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
			//grab initial margin
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			// The margin size at touch-down, which the release compares against to tell a real
			// swipe from a small reposition.
			mLeftMargin = Math.abs(params.leftMargin);
			mDownLeftMargin = params.leftMargin;
		}

		// Gather our delta measurement for every event
		deltaX = mDownX - event.getX();
		// Deltas are start minus current position, so a positive deltaX means the finger is left
		// of where it went down.
		deltaY = mDownY - event.getY();

		boolean isIntercepted = false;

		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {

			if (action == MotionEvent.ACTION_MOVE && Math.abs(deltaX) > Math.abs(deltaY)){
				//moving mostly along the x axis, so slide the item with the finger
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();

				// On the first move, margin 0 with the finger 30 px left of its start gives deltaX
				// 30 and leftOffset -30.
				int leftOffset = mDownLeftMargin - (int)deltaX;//the number of pixels we need to be offset by
				// The right margin grows as the left one shrinks; for example, width 400 and
				// leftOffset -30 give 430.
				int rightScroll = p.width - leftOffset;

				p.setMargins(leftOffset, p.topMargin, rightScroll, p.bottomMargin);

				requestLayout();
				invalidate();
				isIntercepted = true;

			}
		} else if (mCallback != null){

			//now we are in UP or CANCEL, so we need to callback our touch that we used
			ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) getLayoutParams();
			//find how far we moved

			int finalize = Math.abs(params1.leftMargin) - mLeftMargin;//we are ok to swipe, not just to reposition

			// More than 25 px of net margin change counts as a swipe, with negative deltaX meaning
			// RIGHT. Otherwise, less than 15 px of vertical travel is a tap, and anything else is
			// a cancel.
			if (finalize > 25){
				//so its open
				mCallback.onSwipe(event, deltaX < 0 ? Direction.RIGHT : Direction.LEFT);
				isIntercepted = true;
			} else if (Math.abs(deltaY) < 15){
				//its a straight tap, countin as tap
				mCallback.onTap(event);
				isIntercepted = true;
			} else {
				//then they were swiping but cancelling
				mCallback.onCancel();
			}

		}

		// A handled release returns false. DOWN always returns true, which keeps the rest of the
		// gesture coming here.
		return !isIntercepted;
	}

	public void setSwipeCallback(SwipeCallback callback){
		mCallback = callback;

	}


	public interface SwipeCallback{

		void onSwipe(MotionEvent event, Direction direction);

		void onTap(MotionEvent event);

		void onCancel();
	}

	public enum Direction {
		LEFT, RIGHT
	}
}
