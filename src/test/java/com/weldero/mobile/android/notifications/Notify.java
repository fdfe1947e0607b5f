package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.fcm.FCMService;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The host's part around notifications: a push as Firebase delivers it, the poll timer's call, the tray. */
final class Notify {
    private Notify() {
    }

    /** A data message as FCM hands it to the app's messaging service. */
    static void push(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(b));
    }

    /** A user notification for an app, with the gateway's sequence number. */
    static void pushFull(String app, long seqNo, String title, String summary) {
        push("aw_target_app", app, "seqNo", Long.toString(seqNo), "message", summary, "created", Long.toString(System.currentTimeMillis()),
                "aw_droid_notification", "{\"title\":\"" + title + "\",\"summary\":\"" + summary + "\"}");
    }

    /** Runs the app on until a condition holds (what it waits for runs on other threads too), at most 20 s. */
    static void until(AppHost host, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) host.run(100);
    }

    /** What the poll timer runs (SessionController's TimerTask), with the looper run until the load has ended.
     *  Returns true when the load completed, false when it was refused. */
    static boolean poll(AppHost host) throws Exception {
        final Boolean[] done = {null};
        AWContainerApp.mNotificationsController.loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onError() {
                done[0] = false;
            }
        });
        until(host, () -> done[0] != null);
        assertTrue("the notification load did not end", done[0] != null);
        return done[0];
    }

    /** A finger's swipe to the left over a row (down, move, up), or a tap when dx is 0. */
    static void swipe(View row, float dx) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        if (dx != 0) row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300 + dx, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + dx, 20, 0));
    }

    /** The row of a list whose text view with the given id reads text. */
    static View rowWith(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(id);
            if (label instanceof TextView && text.contentEquals(((TextView) label).getText())) return list.getChildAt(i);
        }
        return null;
    }

    static ShadowNotificationManager tray() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }
}
