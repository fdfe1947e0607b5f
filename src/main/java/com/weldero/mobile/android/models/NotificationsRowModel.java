/*
 * Holds one row of a sectioned notification list: a row type, a section, header display text and a
 * notification. The fields are set independently, and nothing here ties them together.
 */
package com.weldero.mobile.android.models;

public class NotificationsRowModel {

    private NotificationDataModel mNotificationDataModel;
    private ROW_TYPE mRowType;
    private SECTION mSection;
    private String mSectionDisplay;

    public NotificationsRowModel() {
    }

    public NotificationDataModel getNotificationDataModel() {
        return mNotificationDataModel;
    }

    public ROW_TYPE getRowType() {
        return mRowType;
    }

    public SECTION getSection() {
        return mSection;
    }

    public String getSectionDisplay() {
        return mSectionDisplay;
    }

    public void setNotificationDataModel(NotificationDataModel notificationDataModel) {
        this.mNotificationDataModel = notificationDataModel;
    }

    public void setRowType(ROW_TYPE rowType) {
        this.mRowType = rowType;
    }

    public void setSection(SECTION section) {
        this.mSection = section;
    }

    public void setSectionDisplay(String sectionDisplay) {
        this.mSectionDisplay = sectionDisplay;
    }

    public static enum ROW_TYPE {
        ITEM, HEADER
    }

    /**
     * Constants run from NEW through progressively older time buckets, so ordinal order is newest
     * first.
     */
    public static enum SECTION {
        NEW,
        TODAY, YESTERDAY, THIS_WEEK, LAST_WEEK, TWO_WEEKS_AGO, THREE_WEEKS_AGO, LAST_MONTH, OLDER
    }
}
