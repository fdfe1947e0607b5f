/*
 * Shows the notifications of one app, named by the kAppName intent extra; without that extra the
 * activity finishes at once. The app's notifications are sorted newest first. Unread ones go into
 * a "new" section and read ones into sections by calendar days since creation, and all of them are
 * flattened into header and item rows held in mListItems. The adapter shares mListItems, so
 * refreshView rebuilds the rows in place. Opening the screen marks the notifications read and
 * posts an acknowledgement. Deleting a row or a whole section rebuilds the list, and tapping an
 * item sends it to the app and closes with RESULT_OK.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.NotificationsAdapter;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationSectionModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.models.NotificationsRowModel;
import com.weldero.mobile.android.views.StylableTextView;

import org.joda.time.DateTime;
import org.joda.time.Days;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppNotificationsActivity extends AWActivity {
    private static final String TAG = AppNotificationsActivity.class.getSimpleName();

    public static final String kAppName = "eventListAppName";

    /**
     * The arguments are compared in reverse order, so larger created values sort first; created
     * 200 comes before created 100.
     */
    class NewestFirstComparator implements Comparator<NotificationDataModel> {
        @Override
        public int compare(NotificationDataModel notif1, NotificationDataModel notif2) {
            // Newest first
            return Long.compare(notif2.created, notif1.created);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
    }

    /* Methods to fill list with app notifications grouped into sections */
    void appendGroup(ArrayList<NotificationSectionModel> notificationSections, NotificationSectionModel begin) {
        // Empty sections are dropped so that no header appears without rows under it.
        if(!begin.mNotificationDataModels.isEmpty()) {
            notificationSections.add(begin);
        }
    }

    /**
     * Appends one header row per section followed by its item rows. For example, sections of 3 and
     * 1 notifications add 6 rows. Every row carries its section, which the header delete uses to
     * find the matching items.
     */
    public void buildListItemsFromSections(ArrayList<NotificationsRowModel> items, ArrayList<NotificationSectionModel> sectionItems) {
        for(int i = 0; i < sectionItems.size(); i++) {
            // Set the section header row
            NotificationsRowModel newRow = new NotificationsRowModel();
            NotificationsRowModel.SECTION currentSection = sectionItems.get(i).mSection;
            newRow.setRowType(NotificationsRowModel.ROW_TYPE.HEADER);
            newRow.setSection(currentSection);
            newRow.setSectionDisplay(sectionItems.get(i).mTitle);
            items.add(newRow);
            // Add all notification rows in the section
            NotificationSectionModel section = sectionItems.get(i);
            for(int j = 0; j < section.mNotificationDataModels.size(); j++) {
                newRow = new NotificationsRowModel();
                newRow.setRowType(NotificationsRowModel.ROW_TYPE.ITEM);
                newRow.setSection(currentSection);
                newRow.setNotificationDataModel(section.mNotificationDataModels.get(j));
                items.add(newRow);
            }
        }
    }

    /**
     * Return the "cancel" button
     * Override this to provide a custom button
     * @return ImageButton representing the cancel button
     */
    ImageButton cancelButton() {
        return findViewById(R.id.notifications_cancel_button);
    }

    /**
     * Return the "clear all" button
     * Override this to provide a custom button
     * @return Button representing the clear all button
     */
    StylableTextView clearAllButton() {
        return findViewById(R.id.notifications_clear_all_button);
    }

    /**
     * Override this to change the way that the notifications view is closed
     * @param cleared If true sets result to OK
     */
    void closeView(boolean cleared) {
        // In this class RESULT_OK is set only after a notification is sent to the app; the cancel
        // button closes with RESULT_CANCELED.
        setResult(cleared ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /* Adapter for the notification rows */
    public NotificationsAdapter notificationsAdapter(ArrayList<NotificationsRowModel> listItems,
                                                     NotificationsAdapter.OnTouchCallback touchCallback) {
        return new NotificationsAdapter(this, listItems, touchCallback);
    }

    /**
     * The caller's list is sorted in place before it is split up, so every section ends up in
     * newest-first order.
     */
    public ArrayList<NotificationsRowModel> getNotificationListItems(ArrayList<NotificationDataModel> notifications) {
        ArrayList<NotificationsRowModel> listItems = new ArrayList<>();
        sortNotificationsByCreated(notifications);

        // Build the notification section headers
        ArrayList<NotificationSectionModel> sectionItems = new ArrayList<>();

        NotificationSectionModel newSection = new NotificationSectionModel(NotificationsRowModel.SECTION.NEW,
                getString(R.string.notification_section_new));
        NotificationSectionModel todaySection = new NotificationSectionModel(NotificationsRowModel.SECTION.TODAY,
                getString(R.string.notification_section_today));
        NotificationSectionModel yesterdaySection = new NotificationSectionModel(NotificationsRowModel.SECTION.YESTERDAY,
                getString(R.string.notification_section_yesterday));
        NotificationSectionModel thisWeekSection = new NotificationSectionModel(NotificationsRowModel.SECTION.THIS_WEEK,
                getString(R.string.notification_section_this_week));
        NotificationSectionModel lastWeekSection = new NotificationSectionModel(NotificationsRowModel.SECTION.LAST_WEEK,
                getString(R.string.notification_section_last_week));
        NotificationSectionModel twoWeeksAgoSection = new NotificationSectionModel(NotificationsRowModel.SECTION.TWO_WEEKS_AGO,
                getString(R.string.notification_section_two_weeks_ago));
        NotificationSectionModel threeWeeksAgoSection = new NotificationSectionModel(NotificationsRowModel.SECTION.THREE_WEEKS_AGO,
                getString(R.string.notification_section_three_weeks_ago));
        NotificationSectionModel lastMonthSection = new NotificationSectionModel(NotificationsRowModel.SECTION.LAST_MONTH,
                getString(R.string.notification_section_last_month));
        NotificationSectionModel olderSection = new NotificationSectionModel(NotificationsRowModel.SECTION.OLDER,
                getString(R.string.notification_section_older));

        // Assign notifications to the appropriate section
        for (int i = 0; i < notifications.size(); i++) {
            NotificationDataModel notification = notifications.get(i);
            DateTime createdTime = new DateTime(notification.created);
            NotificationSectionModel section;
            // Unread notifications go into the new section whatever their age.
            if(!notification.read) {
                // Unread notifications
                section = newSection;
            }
            else {
                // Read notifications, by days since creation
                int days = Days.daysBetween(createdTime.toLocalDate(), DateTime.now().toLocalDate()).getDays();
                if (days == 0) {
                    section = todaySection;
                } else if (days == 1) {
                    section = yesterdaySection;
                } else if (days < 7) {
                    section = thisWeekSection;
                } else if (days < 14) {
                    section = lastWeekSection;
                } else if (days < 21) {
                    section = twoWeeksAgoSection;
                } else if (days < 28) {
                    section = threeWeeksAgoSection;
                } else if(days < 60) {
                    section = lastMonthSection;
                } else {
                    section = olderSection;
                }
            }
            // Organize the notifications :)
            section.mNotificationDataModels.add(notification);
        }

        // Keep only the sections that have notifications
        appendGroup(sectionItems, newSection);
        // The order of these calls is the order in which the sections are shown.
        appendGroup(sectionItems, todaySection);
        appendGroup(sectionItems, yesterdaySection);
        appendGroup(sectionItems, thisWeekSection);
        appendGroup(sectionItems, lastWeekSection);
        appendGroup(sectionItems, twoWeeksAgoSection);
        appendGroup(sectionItems, threeWeeksAgoSection);
        appendGroup(sectionItems, lastMonthSection);
        appendGroup(sectionItems, olderSection);

        // Create view section headers/rows for each notification section object generated above
        buildListItemsFromSections(listItems, sectionItems);

        // Return the view items
        return listItems;
    }

    ListView notificationsListView() {
        return findViewById(R.id.notifications_list_view);
    }
    /**
     * Assigned only in onCreate when an app name is present; refreshView(true) depends on it.
     */
    NotificationsAdapter mAdapter;

    /**
     * Display notification items
     */
    // List of rows to display
    ArrayList<NotificationsRowModel> mListItems = new ArrayList<>();
    // App being displayed
    private String mAppName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the current app name
        if((mAppName = getIntent().getStringExtra(kAppName)) != null) {
            // Set the content for this activity
            setContentView(R.layout.app_notifications);

            // Set adapter for List
            ListView notificationList = notificationsListView();
            // false is required here because the adapter does not exist yet; the rows are filled
            // before the adapter wraps mListItems.
            refreshView(false);
            mAdapter = notificationsAdapter(mListItems, touchCallback());
            notificationList.setAdapter(mAdapter);

            // Dismiss the view
            cancelButton().setOnClickListener((view) -> {
                closeView(false);
            });

            clearAllButton().setOnClickListener((view) -> {
                // Deletes every event of this app, then rebuilds the rows so the list shows empty.
                AWContainerApp.mNotificationsController.deleteEventsForApp(mAppName, false);
                refreshView(true);
            });

            // Mark unread as read
            ArrayList<NotificationsListDataModel.ItemKey> unreadKeys =
                    AWContainerApp.mNotificationsData.getNotificationKeysForApp(mAppName);
            // The rows were already built above, so unread notifications still show under the new
            // section this time; on the next open they move to the dated sections.
            AWContainerApp.mNotificationsController.markNotificationsAsRead(unreadKeys);
            AWContainerApp.mNotificationsController.updateAppNotificationMarker(mAppName);
            // Send acknowledgement
            NotificationsController notificationsController = AWContainerApp.mNotificationsController;
            notificationsController.postAcknowledgement(mAppName, null, notificationsController,
                    AWContainerApp.mPrefsController, new HttpRequestTask());
        }
        else {
            // Don't display if there is no app
            finish();
        }
    }

    /* Refresh the rows from the app's notifications */
    public void refreshView(boolean refreshSubviews) {
        // Clearing and refilling the same list keeps the instance the adapter holds, so
        // notifyDataSetChanged is enough to redraw.
        mListItems.clear();
        mListItems.addAll(getNotificationListItems(AWContainerApp.mNotificationsData.getNotificationForApp(mAppName)));
        if(refreshSubviews) {
            mAdapter.notifyDataSetChanged();
        }
    }


    /* Method to send embedded notifications to handler app */
    public void sendNotificationToAppViewer(NotificationDataModel notificationDataModel) {
        // A notification with no message is ignored, and the screen stays open.
        if(notificationDataModel != null && notificationDataModel.message != null) {
            AWContainerApp.mLauncher.sendNotificationToApp(this, mAppName, notificationDataModel.toBundle());
            closeView(true);
        }
    }

    /* Method to sort embedded notifications by creation dates */
    public void sortNotificationsByCreated(ArrayList<NotificationDataModel> unreadNotifications) {
        // Sorts the given list in place; nothing is returned.
        Collections.sort(unreadNotifications, new AppNotificationsActivity.NewestFirstComparator());
    }

    /* Callback method for notifications activity */
    public NotificationsAdapter.OnTouchCallback touchCallback() {
        return new NotificationsAdapter.OnTouchCallback() {
            @Override
            public void onDeleteTap(Object item) {
                NotificationsRowModel row = (NotificationsRowModel) item;
                // Row is an item
                if(row.getRowType() == NotificationsRowModel.ROW_TYPE.ITEM) {
                    NotificationDataModel deleteItem = row.getNotificationDataModel();
                    AWContainerApp.mNotificationsController.deleteEvent(deleteItem.seqNo, false);
                }
                // Row is a header--delete all in this section
                else if(row.getRowType() == NotificationsRowModel.ROW_TYPE.HEADER){
                    // Collects the seqNo of every item row that has this header's section in the
                    // current mListItems. For example, a TODAY header over 3 rows passes 3
                    // sequence numbers to deleteEvents.
                    NotificationsRowModel.SECTION catSection = row.getSection();
                    List<Long> categotySeqs = new ArrayList<Long>();
                    for(NotificationsRowModel catRow : mListItems) {
                        if(catRow.getRowType().equals(NotificationsRowModel.ROW_TYPE.ITEM) &&
                                catRow.getSection().equals(catSection)) {
                            categotySeqs.add(catRow.getNotificationDataModel().seqNo);
                        }
                    }
                    AWContainerApp.mNotificationsController.deleteEvents(categotySeqs);
                }
                // Both branches rebuild the rows afterwards, so deleted items and sections that
                // are now empty disappear.
                refreshView(true);
            }

            @Override
            public void onMainTap(Object item) {
                NotificationsRowModel notificationRow = (NotificationsRowModel) item;
                // Tapped an item row
                if(notificationRow.getRowType() == NotificationsRowModel.ROW_TYPE.ITEM) {
                    sendNotificationToAppViewer(notificationRow.getNotificationDataModel());
                }
            }
        };
    }
}
