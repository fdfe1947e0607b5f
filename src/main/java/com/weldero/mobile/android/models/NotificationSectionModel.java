package com.weldero.mobile.android.models;

import java.util.ArrayList;

/**
 * One section of the notifications list: its kind, its header text and the notifications in it.
 */
public class NotificationSectionModel {

    public NotificationsRowModel.SECTION mSection;
    public String mTitle;
    public ArrayList<NotificationDataModel> mNotificationDataModels = new ArrayList<>();

    public NotificationSectionModel(NotificationsRowModel.SECTION section, String title) {
        mSection = section;
        mTitle = title;
    }
}
