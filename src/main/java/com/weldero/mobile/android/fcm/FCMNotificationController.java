package com.weldero.mobile.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.OpenFromNotification;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.appControllers.WipeController;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMNotificationController {

    public final static String ACTION_NOTIFICATION_RECEIVED = "com.weldero.mobile.android.notification.received";

    public final static String NOTIFICATION_CHANNEL_NAME = "Appworks Notification";

    public final static String PRIMARY_CHANNEL = "default";

    // keys of the notification block and its fields.
    public static final String FCM_NOTIFICATION = "notification";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_BODY = "body";
    public static final String NOTIFICATION_SUMMARY = "summary";
    public static final String NOTIFICATION_SEQ_NO = "seqNo";

    // the JSON notification payload is encoded in the data as aw_droid_notification
    public static final String ANDROID_NOTIFICATION = "aw_droid_notification";

    // the app the notification is meant for.
    public static final String NOTIFICATION_TARGET = "aw_target_app";

    // data keys of MDM related notifications.
    public static final String DATA_MDM_ACTION_TYPE = "mdmActionType";
    public static final String DATA_WIPE = "wipe";
    public static final String DATA_OFFLINE_ACCESS_PERMITTED = "offlineAccessPermitted";

    public static final String TERMINATE_SESSION_INITIATED = "terminateSessionInitiated";
    private static final String TAG = "FCMNotificationController";
    private Context mContext;

    public FCMNotificationController(Context context) {
        mContext = context;
    }

    /**
     * Extract the title and summary from the JSON notification block so we can display this to the user.
     */
    private Bundle extractNotificationBlock(String json) {

        Bundle info = new Bundle();
        JSONObject node;
        try {
            node = new JSONObject(json);

            String title = node.optString(NOTIFICATION_TITLE, null);
            String body = node.optString(NOTIFICATION_SUMMARY, null);

            if (title != null) {
                info.putString(NOTIFICATION_TITLE, title);
            }
            if (body != null) {
                info.putString(NOTIFICATION_BODY, body);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "Error getting notification from data.");
        }
        return info;
    }

    private void redirectLogin() {
        Intent intent = new Intent(AWContainerApp.Application.currentActivity, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AWContainerApp.Application.currentActivity.startActivity(intent);
    }



    /**
     * Extracts the notification JSON from the remote message data payload.
     */
    Bundle buildAWNotification(Map<String, String> data) {
        Bundle result = new Bundle();
        if (data.size() > 0) {
            Set<Map.Entry<String, String>> dataSet = data.entrySet();
            for (Map.Entry<String, String> entry : dataSet) {
                if (entry.getKey().equals(ANDROID_NOTIFICATION)) {
                    Bundle notification = extractNotificationBlock(entry.getValue());
                    result.putBundle(FCM_NOTIFICATION, notification);
                } else {
                    result.putString(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Builds a system notification that can be shown in the drawer.
     *
     * @param notificationId can be the sequence number or otherwise unique integer for the notification.
     */
    Notification buildNotification(Bundle notificationData, int notificationId) {

        Intent notificationIntent = new Intent(mContext, OpenFromNotification.class);
        String targetApp = notificationData.getString(NOTIFICATION_TARGET);
        notificationIntent.putExtra("launch_app_name", targetApp);
        notificationIntent.putExtra("notify_bundle", notificationData);
        PendingIntent intent = PendingIntent.getActivity(mContext, notificationId, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.mipmap.ic_launcher);

        // the target app is used as the notification channel
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, targetApp);
        mBuilder.setSmallIcon(R.drawable.appeventicon)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(intent)
                .addExtras(notificationData)
                .setSubText(targetApp);

        if (notificationData.containsKey(FCM_NOTIFICATION)) {
            Bundle notification = notificationData.getBundle(FCM_NOTIFICATION);
            if (notification != null) {
                if (notification.containsKey(NOTIFICATION_TITLE)) {
                    String title = notification.getString(NOTIFICATION_TITLE);
                    mBuilder.setContentTitle(title);
                }

                if (notification.containsKey(NOTIFICATION_BODY)) {
                    String body = notification.getString(NOTIFICATION_BODY);
                    mBuilder.setContentText(body);
                }
            }
        }

        Bundle extras = new Bundle();
        mBuilder.addExtras(extras);
        return mBuilder.build();

    }

    /**
     * The set of branches that the push notification handler can take.
     */
    enum NotificationType {
        silent,
        mdmPolicy,
        wipe,
        full,
        terminateSession
    }

    /**
     * Based on the bundle that we've received, what kind of notification is this?
     *
     * @see NotificationType
     */
    NotificationType calculateNotificationType(Bundle bundle) {

        if (bundle.containsKey(TERMINATE_SESSION_INITIATED)) {
            return NotificationType.terminateSession;
        } else if (bundle.containsKey(DATA_MDM_ACTION_TYPE) &&
                DATA_WIPE.equals(bundle.getString(DATA_MDM_ACTION_TYPE))) {
            return NotificationType.wipe;
        } else if (bundle.containsKey(DATA_OFFLINE_ACCESS_PERMITTED)) {
            return NotificationType.mdmPolicy;
        } else if (bundle.containsKey(FCM_NOTIFICATION)) {
            Bundle notification = bundle.getBundle(FCM_NOTIFICATION);
            if (!notification.containsKey(NOTIFICATION_TITLE) && !notification.containsKey(NOTIFICATION_BODY)) {
                return NotificationType.silent;
            } else {
                return NotificationType.full;
            }
        } else {
            return NotificationType.silent;
        }
    }

    /**
     * Reads the sequence number of the notification, or 0 if it has none.
     */
    int getSeqNoFromNotification(Bundle bundle) {
        if (bundle.getString(NOTIFICATION_SEQ_NO) != null) {
            return Integer.decode(bundle.getString(NOTIFICATION_SEQ_NO));
        }
        return 0;
    }

    /**
     * When the app is in the foreground, we want to process the messages in the container vs the NotificationManager.
     */
    void processForegroundNotification(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction(ACTION_NOTIFICATION_RECEIVED);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Saves the policy updates of an MDM policy notification.
     */
    void processMdmPolicyNotification(Bundle bundle) {
        AWContainerApp.mMdmPolicyController.savePolicyUpdates(bundle);
    }

    /**
     * Generate a local notification to show.
     */
    void postNotification(Notification notification, int notificationId) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(notification.getChannelId(), "Channel for " + notification.getChannelId(),
                        NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(notificationChannel);

            }
            nm.notify(notificationId, notification);
        }
    }

    /**
     * Passes a refreshed token on to the application.
     */
    void processNewToken(String token) {
        Log.d(TAG, "Refreshed token received");
        AWContainerApp.Application.receiveGCMToken(token);
    }


    /**
     * Broadcasts a notification without visible UI within the app.
     *
     * @param notificationData from the push notification
     */
    void processSilentNotification(Bundle notificationData) {
        Intent intent = new Intent();
        intent.putExtras(notificationData);
        intent.setAction(ACTION_NOTIFICATION_RECEIVED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    /**
     * Trigger the UI on the message that we have received a terminateSessionInitiated notification from Admin (SysAdmin).
     */
    void processTerminateSessionNotification() {
        AWContainerApp.mSessionController.doLogoff();
        redirectLogin();
    }

    /**
     * The MDM has initiated a wipe. We'll hand this to the WipeController.
     */
    void processWipeNotification(Bundle bundle) {
        bundle.putString("wipeType", "admin");
        bundle.putString("wipeTrigger", "admin");
        new WipeController(bundle, null);
    }

    /**
     * Subscribes to messages of the given topic.
     */
    public void registerForTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }


    /**
     * Unsubscribes from messages of the given topic.
     *
     * @param topic to be un-registered from.
     */
    public void unregisterFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
