package com.weldero.mobile.android.fcm;

import android.app.Notification;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.models.NotificationDataModel;

public class FCMService extends FirebaseMessagingService {


    private static final String TAG = FCMService.class.getSimpleName();

    /**
     * Called when a message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FCMNotificationController notificationController = new FCMNotificationController(this);
        // flatten parameters to a bundle.
        Bundle notificationData = notificationController.buildAWNotification(remoteMessage.getData());
        int seqNo = notificationController.getSeqNoFromNotification(notificationData);

        // All processing inspects the notification data to figure out what to do. First handle terminateSession,
        // then MdmPolicy events, then Wipe, then normal or silent user notifications.
        FCMNotificationController.NotificationType notificationType = notificationController.calculateNotificationType(notificationData);
        if (notificationType.equals(FCMNotificationController.NotificationType.terminateSession)) {
            notificationController.processTerminateSessionNotification();
            return;
        }
        if (notificationType.equals(FCMNotificationController.NotificationType.mdmPolicy)) {
            notificationController.processMdmPolicyNotification(notificationData);
            return;
        }
        if (notificationType.equals(FCMNotificationController.NotificationType.wipe)) {
            notificationController.processWipeNotification(notificationData);
            return;
        }


        // At this point, we know that we have a user notification to deal with.
        boolean isOnline = AWContainerApp.mSessionController.isSignedInOnline();
        boolean foreground = AWContainerApp.Application.isInForeground();

        // check that the target app is present on the device.
        String packageNotify = notificationData.getString(FCMNotificationController.NOTIFICATION_TARGET);
        boolean present = false;
        if (packageNotify != null) {
            present = AWContainerApp.isInstalled(packageNotify);
        }

        // Only show user notifications that are recognized...
        if (!present) {
            return;
        }

        if (notificationType.equals(FCMNotificationController.NotificationType.silent) && isOnline) {
            notificationController.processSilentNotification(notificationData);
        } else if (notificationType.equals(FCMNotificationController.NotificationType.full)) {
            if (isOnline && foreground) {
                notificationController.processForegroundNotification(notificationData);
            } else {
                final NotificationDataModel notificationDataModel = new
                        NotificationDataModel(notificationData);
                final NotificationsController controller = NotificationsController.getInstance();
                controller.loadNotificationList(new NotificationsController.NotificationsLoadedCallback() {


                    @Override
                    public void onComplete() {
                        controller.addEvent(notificationDataModel, false);
                        Notification notification = notificationController.buildNotification(notificationData,
                                seqNo);
                        notificationController.postNotification(notification, seqNo);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

    /**
     * There is a new token generated. Hand it to the notification controller.
     */
    @Override
    public void onNewToken(String s) {
        FCMNotificationController notificationController = new FCMNotificationController(this);
        notificationController.processNewToken(s);
    }
}
