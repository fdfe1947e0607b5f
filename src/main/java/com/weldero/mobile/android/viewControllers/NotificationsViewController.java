/*
 * Shows the notifications screen as an expandable list with one group per target app and one child
 * row per notification. Construction binds to the shared notifications data and retries every 100
 * ms until the notifications controller reports the list loaded. It then rebuilds mAppNames, which
 * holds runnable app names sorted by name, and mDisplayGroups, which maps each name to its keys.
 * The adapter reads both by group position, so they must stay in step. Swipes reveal a delete
 * action, and taps go through OnTouchCallback to the notifications controller or the launcher.
 * addEvent, removeEvent and removeGroup change the groups in place and notify the adapter.
 */
package com.weldero.mobile.android.viewControllers;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.views.SwipeListItemLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NotificationsViewController
        extends ViewController
{
    private static final String TAG = "NotificationsVC";

    /**
     * Header values for one app group, folded from the group's notifications in key-list order by
     * accumulate.
     */
    private static class GroupSummary
    {
        public String appName = null;
        public String title = null;
        /**
         * -1 means no timestamp has been folded in yet; after any accumulate it holds the earliest
         * created value seen.
         */
        public long created = -1L;
        boolean hasEvent = false;
        String event;

        /**
         * The first call sets appName from the notification's target and copies its event, so
         * later items never change them; hasEvent is true only when event is neither null nor "".
         * title takes the first title seen, and a later item can fill it only while it is still
         * null. created keeps the minimum: items created at 500, 300 and 800 leave 300.
         */
        void accumulate(NotificationDataModel m)
        {
            if (this.appName == null) {
                this.appName = m.target;
                this.hasEvent = false;
                if (m.event != null) { this.hasEvent = !m.event.equals(""); }
                this.event = m.event;
            }
            if (this.title == null) {
                this.title = m.title;
            }
            if (this.created < 0L) {
                this.created = m.created;
            } else if (m.created < this.created) {
                this.created = m.created;
            }
        }
    }

    /**
     * One display group: its summary plus the ordered notification keys, whose positions are the
     * adapter's child positions.
     */
    private class GroupHolder
    {
        public GroupSummary summary = new GroupSummary();
        public ArrayList<NotificationsListDataModel.ItemKey> keys =
                new ArrayList<>();
        boolean expanded = false;

        /**
         * ArrayList.remove(Object) matches by equals and removes only the first equal key; the
         * summary is not recomputed.
         */
        public void removeKey(NotificationsListDataModel.ItemKey key)
        {
            this.keys.remove(key);
        }

        /**
         * Looks up each key in mNotificationsList and folds it into the summary, then keeps the
         * given list object itself as keys. With null the holder keeps its empty list and default
         * summary.
         */
        void setKeys(ArrayList<NotificationsListDataModel.ItemKey> keys)
        {
            if (keys != null) {
                for (NotificationsListDataModel.ItemKey key : keys) {
                    NotificationDataModel m =
                            NotificationsViewController.this
                                    .mNotificationsList.get(key);
                    this.summary.accumulate(m);
                }
                this.keys = keys;
            }
        }
    }

    /**
     * Tap routes from list rows: a notification row reports its key, and a group row reports its
     * app name.
     */
    public interface OnTouchCallback
    {
        void onMainTap(Long key);

        void onMainGroupTap(String appName);

        void onDeleteTap(Long key);

        void onDeleteGroupTap(String appName);
    }

    private NotificationsActivity mActivity;

    private LinearLayout mMainView;

    private NotificationsListDataModel mNotificationsList;

    private OnTouchCallback mOnTouchCallback;

    /**
     * Keyed by app name; every name in mAppNames is expected to have an entry here, because the
     * adapter looks groups up by name.
     */
    private HashMap<String, GroupHolder> mDisplayGroups;

    /**
     * Sorted group order; the index of a name is the group position used by the adapter and by
     * expand and collapse.
     */
    private ArrayList<String> mAppNames;

    private ExpandableListView mListView;

    private NotificationsAdapter2 mListAdapter;

    /**
     * The layout must hold an ExpandableListView with id activity_list, and mainView must be a
     * LinearLayout, or the casts fail.
     */
    public NotificationsViewController(NotificationsActivity activity,
                                       ViewGroup mainView)
    {
        this.mActivity = activity;
        this.mMainView = ((LinearLayout) mainView);
        this.mListView =
                ((ExpandableListView) mainView.findViewById(R.id.activity_list));
        this.mDisplayGroups = null;
        this.mAppNames = null;

        // Binding may load now or schedule a retry, so the list can still be empty when the
        // constructor returns.
        bindToNotificationsList(AWContainerApp.mNotificationsData);
        this.mActivity.clearTrayNotifications();

        this.mOnTouchCallback = new OnTouchCallback()
        {
            public void onDeleteTap(Long key)
            {
                AWContainerApp.mNotificationsController
                        .deleteEvent(key, true);
            }

            public void onDeleteGroupTap(String appName)
            {
                AWContainerApp.mNotificationsController
                        .deleteEventsForApp(appName, true);
            }

            public void onMainGroupTap(String appName)
            {
                // The index in mAppNames is the group position, because getGroupCount and getGroup
                // read that list by position. An unknown name gives -1 and is ignored.
                int i = NotificationsViewController.this.mAppNames.indexOf(appName);
                if (i >= 0) {
                    if (NotificationsViewController.this.mListView.isGroupExpanded(i)) {
                        NotificationsViewController.this.mListView.collapseGroup(i);
                    } else {
                        NotificationsViewController.this.mListView.expandGroup(i);
                    }
                }
            }

            public void onMainTap(Long key)
            {
                NotificationDataModel notif = AWContainerApp.mNotificationsData.get(key);
                // Rows with no target do nothing; otherwise the item is marked read by the string
                // form of its key before the target app is launched with the notification's
                // bundle.
                if (notif.target != null)
                {
                    AWContainerApp.mNotificationsController.markAsRead(key.toString());
                    AWContainerApp.mLauncher.launchApp(NotificationsViewController.this.mActivity, notif.target, notif.toBundle(), null);
                }
            }
        };
    }

    /**
     * Sets the data source before loading, because reloadNotifications and the adapter read
     * mNotificationsList.
     */
    private void bindToNotificationsList(NotificationsListDataModel winningModel)
    {
        this.mNotificationsList = winningModel;
        syncReloadNotifications();
    }

    /**
     * A new holder is made on every bind, so a recycled row always starts with revealed false.
     */
    private static class ItemViewHolder
    {
        boolean revealed = false;
        SwipeListItemLayout swipeLayout;
        TextView primaryText;
        TextView secondaryText;
        TextView dateText;
    }

    /**
     * Exactly one of key or groupName is passed: bindChildView gives a key, and bindGroupView
     * gives a group name.
     */
    private void addTouchGesture(final SwipeListItemLayout swipeLayout,
                                 final View actionView,
                                 final ItemViewHolder holder,
                                 final OnTouchCallback callback,
                                 final Long key,
                                 final String groupName) {
        try {
            swipeLayout.setSwipeCallback(new SwipeListItemLayout.SwipeCallback()
            {
                public void onTap(MotionEvent e)
                {
                    // A tap while the delete action is shown only closes the row; it does not open
                    // the item or toggle the group.
                    if (!holder.revealed)
                    {
                        if (key != null) {
                            callback.onMainTap(key);
                        }
                        if (groupName != null) {
                            callback.onMainGroupTap(groupName);
                        }
                    }
                    holder.revealed = false;
                    // Every tap animates the row back to left margin 0 (RIGHT), even when it was
                    // already closed.
                    NotificationsViewController.this.toggleRevealForView(swipeLayout, actionView, SwipeListItemLayout.Direction.RIGHT);
                }

                public void onSwipe(MotionEvent e, SwipeListItemLayout.Direction direction)
                {
                    // Only a LEFT swipe counts as revealing; any other direction animates the row
                    // closed.
                    holder.revealed = (direction == SwipeListItemLayout.Direction.LEFT);
                    NotificationsViewController.this.toggleRevealForView(swipeLayout, actionView, direction);
                }

                public void onCancel()
                {
                    holder.revealed = false;
                    NotificationsViewController.this.toggleRevealForView(swipeLayout, actionView, SwipeListItemLayout.Direction.RIGHT);
                }
            });
        } catch (ClassCastException ex) {
            // A failing cast while setting the callback is logged, and the row is left without
            // gestures.
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Closes a row at once, with no animation: the left margin goes to 0 and the right margin is
     * set to the layout width, keeping top and bottom margins.
     */
    private void closeInstant(final ViewGroup contentView)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
        int rightMargin = params.width;
        params.setMargins(0, params.topMargin, rightMargin, params.bottomMargin);
        contentView.requestLayout();
    }

    /**
     * Adapter over mAppNames and mDisplayGroups; it holds no copy of the data, so any change to
     * them must be followed by notifyDataSetChanged.
     */
    class NotificationsAdapter2
            extends BaseExpandableListAdapter
    {
        /**
         * Fills a group row: the display name from the apps list, falling back to the raw app
         * name, the relative time of the earliest notification, the first title and the item
         * count. It then wires the delete action and the swipe callback for the group.
         */
        private void bindGroupView(GroupHolder holder, ViewGroup groupView, NotificationsViewController.OnTouchCallback callback)
        {
            final ItemViewHolder itemHolder = new ItemViewHolder();

            final String appName = holder.summary.appName;
            // The row is tagged with its app name so it can be found by name.
            groupView.setTag(appName);

            final TextView appNameView = ((TextView)groupView.findViewById(R.id.activity_app_name));
            AppDataModel am = AWContainerApp.mAppsListData.get(appName);
            if (am != null) {
                appNameView.setText(am.displayName);
            } else {
                appNameView.setText(appName);
            }
            TextView dateView = groupView.findViewById(R.id.activity_date);
            long currentTime = System.currentTimeMillis();
            // Relative time at minute resolution, abbreviated; summary.created is the earliest
            // item's time, or -1 when the group had no keys.
            dateView.setText(DateUtils.getRelativeTimeSpanString(holder.summary.created, currentTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());

            TextView titleView = groupView.findViewById(R.id.activity_title);
            titleView.setText(holder.summary.title);

            TextView countView = groupView.findViewById(R.id.activity_count);
            countView.setVisibility(View.VISIBLE);
            String txtCount = Integer.toString(holder.keys.size());
            Resources ar = NotificationsViewController.this.mActivity.getResources();
            int sizeID = R.dimen.text_height_activity_count;
            // Sizes the count text by its digit count. 42 items uses the default size, while 99
            // through 998 uses the three-digit size, so 150 shows "150". 999 or more uses the
            // four-digit size and replaces the number with the activity_count_lots string.
            if (holder.keys.size() < 99)
            {
                sizeID = R.dimen.text_height_activity_count;
            }
            else if (holder.keys.size() < 999)
            {
                sizeID = R.dimen.text_height_activity_count_3d;
            }
            else
            {
                sizeID = R.dimen.text_height_activity_count_4d;
                txtCount = ar.getString(R.string.activity_count_lots);
            }
            float textHeight = ar.getDimension(sizeID);
            countView.setText(txtCount);
            // The unit is pixels, which matches getDimension, since it already returns a pixel
            // value.
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);

            final View actionView = groupView.findViewById(R.id.activity_action);
            final SwipeListItemLayout swipeLayout = groupView.findViewById(R.id.lib_item_base);

            itemHolder.swipeLayout = swipeLayout;
            itemHolder.primaryText = appNameView;
            itemHolder.secondaryText = titleView;
            itemHolder.dateText = dateView;

            // The delete button closes the row at once and then asks to delete every event for
            // this app.
            actionView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    onGroupDeleteTap(swipeLayout, appName, view);
                }
            });
            NotificationsViewController.this.addTouchGesture(swipeLayout, actionView, itemHolder, callback, null, appName);
        }

        /**
         * Closes the row before deleting, so a recycled view does not keep the action revealed.
         */
        private void onItemDeleteTap(ViewGroup contentView, NotificationDataModel notifItem, View view)
        {
            NotificationsViewController.this.closeInstant(contentView);
            NotificationsViewController.this.mOnTouchCallback.onDeleteTap(notifItem.seqNo);
        }

        private void onGroupDeleteTap(ViewGroup contentView, String appName, View view)
        {
            NotificationsViewController.this.closeInstant(contentView);
            NotificationsViewController.this.mOnTouchCallback.onDeleteGroupTap(appName);
        }

        /**
         * Fills a child row from one notification: relative time, title and body. The row is
         * tagged with the item's seqNo as a string, and that seqNo is the key passed to the tap
         * and delete callbacks.
         */
        void bindChildView(final NotificationDataModel notifItem, ViewGroup childView, NotificationsViewController.OnTouchCallback callback)
        {
            final ItemViewHolder itemHolder = new ItemViewHolder();

            childView.setTag(Long.toString(notifItem.seqNo));
            TextView dateView = childView.findViewById(R.id.activity_date);
            long currentTime = System.currentTimeMillis();
            dateView.setText(DateUtils.getRelativeTimeSpanString(notifItem.created, currentTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());

            TextView titleView = childView.findViewById(R.id.activity_title);
            titleView.setText(notifItem.title);

            TextView itemView = childView.findViewById(R.id.activity_summary);
            itemView.setText(notifItem.body);

            // The cast makes the layout's lib_item_base view a SwipeListItemLayout; another view
            // type throws ClassCastException here.
            final ViewGroup swipeLayout = (SwipeListItemLayout)childView.findViewById(R.id.lib_item_base);

            itemHolder.swipeLayout = ((SwipeListItemLayout)swipeLayout);
            itemHolder.primaryText = titleView;
            itemHolder.secondaryText = itemView;
            itemHolder.dateText = dateView;

            final View actionView = childView.findViewById(R.id.activity_action);
            actionView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    onItemDeleteTap(swipeLayout, notifItem, view);
                }
            });
            NotificationsViewController.this.addTouchGesture((SwipeListItemLayout) swipeLayout, actionView, itemHolder, callback, notifItem.seqNo, null);
        }

        /**
         * Maps (group, child) to a notification by name, then by key, then by data model. It
         * returns null and logs the list size when the group or item cannot be found.
         */
        public Object getChild(int groupPosition, int childPosition)
        {
            String appName = NotificationsViewController.this.mAppNames.get(groupPosition);
            NotificationsViewController.GroupHolder gh = NotificationsViewController.this.mDisplayGroups.get(appName);
            NotificationDataModel m = null;
            if (gh != null)
            {
                NotificationsListDataModel.ItemKey key = gh.keys.get(childPosition);
                if (key != null) {
                    m = NotificationsViewController.this.mNotificationsList.get(key);
                }
            }
            if (m == null) {
                DebugLog.d("NotificationsVC", "Null notification item; " + NotificationsViewController.this.mNotificationsList.size() + " items in list.");
            }
            return m;
        }

        /**
         * Returns the stored key value; with hasStableIds true, the list uses it to track rows
         * across data changes.
         */
        public long getChildId(int groupPosition, int childPosition)
        {
            String appName = NotificationsViewController.this.mAppNames.get(groupPosition);
            NotificationsViewController.GroupHolder gh = NotificationsViewController.this.mDisplayGroups.get(appName);
            NotificationsListDataModel.ItemKey key = gh.keys.get(childPosition);
            return key.key;
        }

        /**
         * Inflates notification_child only when there is no view to reuse. When getChild gives
         * null the view is returned without binding, so a reused view keeps its old content.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            NotificationDataModel model = (NotificationDataModel)getChild(groupPosition, childPosition);
            View view = convertView;
            if (view == null) {
                view = NotificationsViewController.this.mActivity.getLayoutInflater().inflate(R.layout.notification_child, parent, false);
            }
            if (model != null) {
                bindChildView(model, (ViewGroup)view, NotificationsViewController.this.mOnTouchCallback);
            }
            return view;
        }

        /**
         * Reads the group's current key list, so removals through removeKey show up after
         * notifyDataSetChanged.
         */
        public int getChildrenCount(int groupPosition)
        {
            String appName = NotificationsViewController.this.mAppNames.get(groupPosition);
            NotificationsViewController.GroupHolder gh = NotificationsViewController.this.mDisplayGroups.get(appName);
            return gh.keys.size();
        }

        public Object getGroup(int groupPosition)
        {
            String appName = NotificationsViewController.this.mAppNames.get(groupPosition);
            NotificationsViewController.GroupHolder gh = NotificationsViewController.this.mDisplayGroups.get(appName);
            return gh;
        }

        /**
         * Before the first reload mAppNames is null, and the list shows no groups.
         */
        public int getGroupCount()
        {
            return NotificationsViewController.this.mAppNames != null ? NotificationsViewController.this.mAppNames.size() : 0;
        }

        /**
         * Group ids come from the app name's hashCode, so a group keeps its id when positions
         * shift.
         */
        public long getGroupId(int groupPosition)
        {
            String appName = NotificationsViewController.this.mAppNames.get(groupPosition);
            return appName.hashCode();
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            NotificationsViewController.GroupHolder gh = (NotificationsViewController.GroupHolder)getGroup(groupPosition);
            View view = convertView;
            if (view == null) {
                view = NotificationsViewController.this.mActivity.getLayoutInflater().inflate(R.layout.notification_group, parent, false);
            }
            bindGroupView(gh, (ViewGroup)view, NotificationsViewController.this.mOnTouchCallback);
            return view;
        }

        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * The list's own child selection is off; taps on rows reach the swipe layout callback
         * instead.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }
    }

    /**
     * Rebuilds all groups, then shows the empty view only when no runnable app has notifications.
     * INVISIBLE keeps its layout space. The header buttons and handlers are then set for this
     * screen.
     */
    public void refreshView()
    {
        reloadNotifications();
        View emptyView = this.mMainView.findViewById(R.id.activity_empty);
        boolean mAppsEmpty = (this.mAppNames == null)
                || (this.mAppNames.isEmpty());
        emptyView.setVisibility(mAppsEmpty ? View.VISIBLE : View.INVISIBLE);
        setupHeaderView();
    }

    /**
     * Switches to another list view; the existing adapter is attached right away, or else at the
     * next reload.
     */
    public void bindToView(ViewGroup view)
    {
        this.mListView = ((ExpandableListView) view);
        if (this.mListAdapter != null) {
            this.mListView.setAdapter(this.mListAdapter);
        }
    }

    /**
     * Animates the row's left margin from its current value over 250 ms: to minus the action width
     * for LEFT, otherwise to 0. With a 120 px action, LEFT goes 0 to -120 and any other direction
     * goes back to 0. Each frame sets the right margin to width minus the current left margin.
     */
    private void toggleRevealForView(final ViewGroup contentView, View actionView, SwipeListItemLayout.Direction direction)
    {
        int actionViewWidth = actionView.getWidth();
        float endX = 0.0F;
        if (direction == SwipeListItemLayout.Direction.LEFT) {
            endX = -actionViewWidth;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
        int leftMargin = lp.leftMargin;
        ValueAnimator animator = ValueAnimator.ofInt(new int[] { leftMargin, (int)endX });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
                int rightMargin = params.width - params.leftMargin;
                params.setMargins(((Integer)valueAnimator.getAnimatedValue()).intValue(), params.topMargin, rightMargin, params.bottomMargin);
                contentView.requestLayout();
            }
        });
        animator.setDuration(250L);
        animator.start();
    }

    private void reloadNotifications()
    {
        // Keeps only names that have an apps-list entry whose isRunnable is true; notifications
        // for other apps are not shown.
        ArrayList<String> nameList = this.mNotificationsList.getAppsWithNotifications();
        this.mAppNames = new ArrayList<>();
        for (String name : nameList)
        {
            AppDataModel app = AWContainerApp.mAppsListData.get(name);
            if (app != null) {
                if (app.isRunnable()) {
                    this.mAppNames.add(name);
                }
            }
        }
        // Natural String order, which is case-sensitive, gives the group order used by every
        // position lookup.
        Collections.sort(this.mAppNames);
        this.mDisplayGroups = new HashMap<>();
        for (String appName : this.mAppNames) {
            addDisplayGroup(appName);
        }
        // The adapter is made the first time a list view exists; after that the same adapter is
        // only notified of the rebuilt data.
        if (this.mListView != null) {
            if (this.mListAdapter == null)
            {
                this.mListAdapter = new NotificationsAdapter2();
                this.mListView.setAdapter(this.mListAdapter);
            }
            else {
                this.mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds or replaces the group for one app from the data model. Null or empty names add
     * nothing, so callers check mDisplayGroups before using the name.
     */
    private void addDisplayGroup(String appName)
    {
        if ( (appName != null) && (!appName.isEmpty())) {
            ArrayList<NotificationsListDataModel.ItemKey> keys =
                    this.mNotificationsList.getNotificationKeysForApp(appName);
            // Sorts the returned list in place in reverse of ItemKey's ordering; child position 0
            // is its greatest key.
            java.util.Collections.sort(keys, java.util.Collections.reverseOrder());
            GroupHolder gh = new GroupHolder();
            gh.setKeys(keys);
            this.mDisplayGroups.put(appName, gh);
        }
    }

    protected void addEventListeners() {}

    /**
     * Left button one shows or hides the side view.
     */
    private void leftButtonOneTap()
    {
        mActivity.mLayoutController.toggleSideView();
    }

    private void leftButtonTwoTap() {}

    /**
     * Toggles the top view, then sets the right button to its highlighted image while the app menu
     * is shown and to the plain image otherwise.
     */
    private void rightButtonOneTap()
    {
        mActivity.mLayoutController.toggleTopView();

        if (mActivity.mLayoutController.appMenuIsDisplayed()) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                    LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
        }
        else {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                    LayoutController.ButtonImage.APPMENU);
        }
    }

    private void rightButtonTwoTap()
    {
    }

    /**
     * Only LEFT_ONE and RIGHT_ONE are handled; any other button is left unchanged. RIGHT_ONE shows
     * the app-menu image only when there is at least one favourite app, and no image otherwise.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName src)
    {
        if (src.equals(LayoutController.ButtonName.LEFT_ONE)) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE,
                    LayoutController.ButtonImage.HAMBURGER);
        }
        if (src.equals(LayoutController.ButtonName.RIGHT_ONE))
        {
            LayoutController.ButtonImage btnImage;
            if (AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                btnImage = LayoutController.ButtonImage.APPMENU;
            }
            else {
                btnImage = LayoutController.ButtonImage.NONE;
            }
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, btnImage);
        }
    }

    /**
     * Sets default button images and replaces the layout controller's tap handler and switcher
     * callback, so header taps go to this controller until another one replaces them.
     */
    private void setupHeaderView()
    {
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);

        mActivity.mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler()
        {
            public void onLeftButtonOneTap() {
                NotificationsViewController.this.leftButtonOneTap();
            }

            public void onLeftButtonTwoTap() {
                NotificationsViewController.this.leftButtonTwoTap();
            }

            public void onRightButtonOneTap() {
                NotificationsViewController.this.rightButtonOneTap();
            }

            public void onRightButtonTwoTap() {
                NotificationsViewController.this.rightButtonTwoTap();
            }
        };
        mActivity.mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle()
        {
            // When the switcher closes, the right button returns to its default, removing any
            // highlight set by rightButtonOneTap.
            public void onSwitcherDidClose() {
                NotificationsViewController.this.setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }

            public void onSwitcherDidOpen() {}
        };
    }

    /**
     * Rebuilds the target app's group from mNotificationsList, so the notification must already be
     * in that data. A new app name goes at the end of mAppNames, not in sorted order, and only
     * when a group was created. The adapter must exist, or the notify call fails.
     */
    public void addEvent(NotificationDataModel notification)
    {
        String appName = notification.target;
        addDisplayGroup(appName);
        // The contains check stops a duplicate name when the app already had a group; the group
        // itself was still rebuilt above.
        if (!this.mAppNames.contains(appName) && this.mDisplayGroups.containsKey(appName)) {
            this.mAppNames.add(appName);
        }
        this.mListAdapter.notifyDataSetChanged();
    }

    /**
     * Searches every group for the first key whose value equals the given key and removes it. An
     * emptied group is removed as well. Both loops stop at the first match, so the key set is not
     * iterated again after a removal.
     */
    public void removeEvent(Long key)
    {
        boolean found = false;
        for (String appName : this.mDisplayGroups.keySet())
        {
            GroupHolder g = this.mDisplayGroups.get(appName);
            for (NotificationsListDataModel.ItemKey item : g.keys) {
                if (item.key.equals(key))
                {
                    g.removeKey(item);
                    found = true;
                    if (g.keys.size() == 0) {
                        // Uses the summary's app name, which is the target of the group's first
                        // item.
                        removeGroup(g.summary.appName);
                    }
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        // Nothing is notified when the key is in no group.
        if (found) {
            this.mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the name from both the map and the ordered list so that positions stay in step; an
     * unknown name changes nothing.
     */
    public void removeGroup(String appName)
    {
        if (this.mDisplayGroups.containsKey(appName))
        {
            this.mDisplayGroups.remove(appName);
            this.mAppNames.remove(appName);
            this.mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Polls until the notifications controller reports the list loaded, then rebuilds the groups.
     */
    private void syncReloadNotifications()
    {
        if (AWContainerApp.mNotificationsController.isListLoaded())
        {
            reloadNotifications();
        }
        else
        {
            // The list is not loaded yet; try again shortly.
            final NotificationsViewController self = this;
            // A Handler made with no arguments posts to the current thread's looper, so the retry
            // runs on the thread that called this method.
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    self.syncReloadNotifications();
                }
            }, 100L);
        }
    }
}
