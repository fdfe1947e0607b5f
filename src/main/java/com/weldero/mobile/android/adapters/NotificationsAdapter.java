/*
 * Renders notifications in a ListView as section headers and item rows, choosing the row type from
 * each NotificationsRowModel. Headers show a section title over a faded background, plus a delete
 * button. Items show the title, body and relative time, and a left swipe reveals a delete overlay.
 * Taps and deletes are passed to OnTouchCallback with the model at that row's position. Each item
 * row keeps its swipe state in its own ItemViewHolder, which the SwipeListItemLayout callbacks
 * read and set. Every getView call inflates a fresh row, so convertView is never reused and no
 * holder is stored in a tag.
 */
package com.weldero.mobile.android.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.NotificationsRowModel;
import com.weldero.mobile.android.views.SwipeListItemLayout;

import java.util.ArrayList;

public class NotificationsAdapter extends BaseAdapter
{
    public static final String TAG = NotificationsAdapter.class.getSimpleName();

    private OnTouchCallback mTouchCallback;
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<NotificationsRowModel> mDataSource;


    /**
     * Receives the model of the touched row. onDeleteTap is called from a header's delete button
     * or an item's overlay; onMainTap is called only for a tap on an item whose overlay is hidden.
     */
    public interface OnTouchCallback
    {
        void onMainTap(Object item);

        void onDeleteTap(Object item);
    }

    public NotificationsAdapter(Context context, ArrayList<NotificationsRowModel> items, OnTouchCallback cb)
    {
        mContext = context;
        mDataSource = items;
        mTouchCallback = cb;
        mInflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * revealed records whether the delete overlay is showing, so that a tap on the row closes it
     * rather than opening the item.
     */
    private static class ItemViewHolder
    {
        boolean revealed = false;
        TextView titleView;
        TextView summaryView;
        TextView timeView;
        View dividerView;
        SwipeListItemLayout touchableLayout;
    }

    private static class HeaderViewHolder
    {
        View wrapperView;
        TextView titleView;
        ImageButton deleteButton;
    }

    @Override
    public int getCount()
    {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NotificationsRowModel model = (NotificationsRowModel) getItem(position);
        if (NotificationsRowModel.ROW_TYPE.HEADER.equals(model.getRowType()))
        {
            return createHeaderRow(model, position, convertView, parent);
        }
        else
        {
            return createItemRow(model, position, convertView, parent);
        }
    }

    private View createHeaderRow(NotificationsRowModel model, final int position, View convertView, ViewGroup parent)
    {

        View view = mInflater.inflate(R.layout.app_notifications_list_header, parent, false);
        HeaderViewHolder holder = new HeaderViewHolder();
        holder.titleView = view.findViewById(R.id.app_notification_header_title);
        holder.wrapperView = view.findViewById(R.id.app_notification_header_wrapper);
        holder.deleteButton = (ImageButton) view.findViewById(R.id.app_notification_header_delete_button);

        holder.titleView.setText(model.getSectionDisplay());

        Drawable backgroundDrawable = holder.wrapperView.getBackground();
        // Works on a mutated copy, because drawables from the same resource share state; setting
        // alpha 32 of 255 on the shared one would fade every other view using it.
        backgroundDrawable = backgroundDrawable.getConstantState().newDrawable().mutate();
        backgroundDrawable.setAlpha(32);
        holder.wrapperView.setBackground(backgroundDrawable);

        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mTouchCallback.onDeleteTap(getItem(position));
            }
        });

        return view;
    }

    private View createItemRow(final NotificationsRowModel model, final int position, View convertView, ViewGroup parent)
    {

        View view = mInflater.inflate(R.layout.app_notifications_list_item, parent, false);
        final ItemViewHolder holder = new ItemViewHolder();
        holder.titleView = view.findViewById(R.id.app_notification_title);
        holder.summaryView = view.findViewById(R.id.app_notification_summary);
        holder.timeView = view.findViewById(R.id.app_notification_time);
        holder.dividerView = view.findViewById(R.id.app_notification_item_divider);
        holder.touchableLayout = view.findViewById(R.id.app_notification_touchable_view);

        holder.titleView.setText(model.getNotificationDataModel().title);
        // A null or empty body shows as an empty summary.
        holder.summaryView.setText(StringUtil.isNullOrEmpty(model.getNotificationDataModel().body) ? "" :
            model.getNotificationDataModel().body);
        holder.summaryView.setAlpha(0.8F);

        long now = System.currentTimeMillis();
        // Gives an abbreviated span from the notification's creation time to now, resolved to the
        // minute.
        String dateDisplay = DateUtils.getRelativeTimeSpanString(model.getNotificationDataModel().created, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        holder.timeView.setText(dateDisplay);
        holder.timeView.setAlpha(0.5F);

        // A zero spec means unspecified, so each view reports the natural width of its text before
        // the row is laid out.
        holder.titleView.measure(0, 0);
        holder.timeView.measure(0, 0);

        int viewPadding = 50 * 4;
        // For example, a parent 1080 wide and a time 120 wide give 1080 - 120 - 200 = 760. A title
        // measured at 900 is clamped to 760 and ellipsized at the end.
        int maxWidth = parent.getWidth() - holder.timeView.getMeasuredWidth() - viewPadding;
        if (holder.titleView.getMeasuredWidth() > maxWidth)
        {
            ViewGroup.LayoutParams layoutParams = holder.titleView.getLayoutParams();
            layoutParams.width = maxWidth;
            holder.titleView.setLayoutParams(layoutParams);
            holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // The divider is shown, faded, only when the next row is an item. It is hidden before a
        // header and on the last row.
        if (position < mDataSource.size() - 1)
        {
            NotificationsRowModel nextModel = (NotificationsRowModel) getItem(position + 1);
            if (NotificationsRowModel.ROW_TYPE.ITEM.equals(nextModel.getRowType()))
            {
                holder.dividerView.setAlpha(0.2F);
            }
            else
            {
                holder.dividerView.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.dividerView.setVisibility(View.GONE);
        }

        final View deleteOverlay = view.findViewById(R.id.app_notification_delete);
        deleteOverlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mTouchCallback.onDeleteTap(getItem(position));
            }
        });

        addTouchGesture(holder.touchableLayout, deleteOverlay, holder, mTouchCallback, position);

        return view;
    }

    private void addTouchGesture(
        final SwipeListItemLayout swipeLayout,
        final View deleteButton,
        final ItemViewHolder holder,
        final OnTouchCallback callback,
        final int position)
    {

        // If setting the callback throws a ClassCastException, the message is logged and the row
        // gets no swipe handling.
        try
        {
            swipeLayout.setSwipeCallback(new SwipeListItemLayout.SwipeCallback()
            {
                @Override
                public void onCancel()
                {
                    holder.revealed = false;
                    toggleRevealForView(swipeLayout, deleteButton, SwipeListItemLayout.Direction.RIGHT);
                }

                @Override
                public void onSwipe(MotionEvent event, SwipeListItemLayout.Direction direction)
                {

                    // A left swipe reveals the overlay; any other direction hides it.
                    holder.revealed = direction == SwipeListItemLayout.Direction.LEFT;
                    toggleRevealForView(swipeLayout, deleteButton, direction);
                }

                @Override
                public void onTap(MotionEvent event)
                {

                    // A tap opens the item only while the overlay is hidden. Every tap then closes
                    // the overlay.
                    if (!holder.revealed)
                    {
                        callback.onMainTap(getItem(position));
                    }
                    holder.revealed = false;
                    toggleRevealForView(swipeLayout, deleteButton, SwipeListItemLayout.Direction.RIGHT);
                }
            });
        }
        catch (ClassCastException e)
        {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Slides the row by animating its left margin from its current value to minus the overlay
     * width for LEFT, or back to 0 otherwise, over 250 ms. For example, a 240-wide overlay
     * animates 0 to -240. The view's layout params must be RelativeLayout.LayoutParams for the
     * cast to work.
     */
    private void toggleRevealForView(final ViewGroup view, View viewToReveal, SwipeListItemLayout.Direction dir)
    {

        // Before the overlay has been laid out its width is 0, so a reveal then animates to 0 and
        // the row does not move.
        float offset = viewToReveal.getWidth();

        int from = ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
        float to = dir == SwipeListItemLayout.Direction.LEFT ?
            -offset :
            0;

        ValueAnimator anim = ValueAnimator.ofInt(from, (int) to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                int oldRightMargin = layoutParams.leftMargin;
                int width = layoutParams.width;

                // Each frame sets the left margin to the animated value and the right margin to
                // the layout width minus the previous left margin.
                layoutParams.setMargins(
                    (Integer) valueAnimator.getAnimatedValue(),
                    layoutParams.topMargin,
                    width - oldRightMargin,
                    layoutParams.bottomMargin
                );
                // A change to the margins takes effect only after a new layout pass.
                view.requestLayout();
            }
        });
        anim.setDuration(250);
        anim.start();

    }
}
