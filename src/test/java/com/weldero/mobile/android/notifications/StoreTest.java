/*
 * Covers how the notification store follows the gateway. The first fetch after sign-in skips an
 * event for an app not yet installed but still raises the "LastNotify" mark to its number. A
 * signed-in sign-up also has to leave a poll timer in place. A later poll skips numbers already
 * recorded as seen by push, clears that list, saves the result to a file, and stops asking while
 * the gateway has signalled it is busy.
 */
package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.appControllers.SessionController;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The notification store and its gateway sync. */
@RunWith(AppRunner.class)
public class StoreTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void fetchPollSeenPushesAndBackOff() throws Exception {
        // Added before sign-in and before "hello" is installed, so the first fetch sees an event
        // for an app that is not installed.
        long before = gateway.addNotification("alice", "hello", "Before", "sent before the app was installed");
        AppHost host = Apps.signIn(gateway.start(), "alice", "secret");
        // the first fetch after sign-in: the event of an app not installed is passed over, the mark rises
        assertEquals(before, AWContainerApp.mPrefsController.getPrefLong("LastNotify", 0));
        assertTrue(AWContainerApp.mNotificationsData.isEmpty());
        // The poll timer is a private field, so reflection is the only way to check that sign-in
        // created it.
        Field timer = SessionController.class.getDeclaredField("mNotificationPollTimer");
        timer.setAccessible(true);
        assertNotNull("no poll timer after sign-in", timer.get(AWContainerApp.mSessionController));

        Apps.install(host, "hello");
        long second = gateway.addNotification("alice", "hello", "Second", "two");
        long third = gateway.addNotification("alice", "hello", "Third", "three");
        // the third came by push already (silent, signed in): its sequence number is recorded as seen
        Notify.push("aw_target_app", "hello", "seqNo", Long.toString(third), "message", "three");
        host.run(300);
        assertEquals(Collections.singletonList(third), AWContainerApp.mNotificationsController.getGCMSeqNoList());

        assertTrue(Notify.poll(host));
        // Only "Second" is stored. "Third" is passed over because its number was in the seen list.
        assertEquals(Collections.singleton(second), AWContainerApp.mNotificationsData.keySet());
        assertEquals("Second", AWContainerApp.mNotificationsData.get(second).title);
        // The mark still rises to "third", and the seen list is emptied once the poll has used it.
        assertEquals(third, AWContainerApp.mPrefsController.getPrefLong("LastNotify", 0));
        assertTrue(AWContainerApp.mNotificationsController.getGCMSeqNoList().isEmpty());
        // The store is written to its file in the background, so the looper runs until the file
        // holds the new title.
        Notify.until(host, () -> String.valueOf(AWContainerApp.mFileManager.getNotificationsFileContents()).contains("\"Second\""));
        assertTrue(AWContainerApp.mFileManager.getNotificationsFileContents().contains("\"Second\""));

        // 503 with Retry-After: the loads are refused until then, without asking the gateway
        gateway.setNotificationsBusy(30);
        // The poll that meets the busy reply still reports completion. It is the following poll,
        // within the 30 seconds, that reports an error.
        assertTrue(Notify.poll(host));
        gateway.setNotificationsBusy(0);
        gateway.addNotification("alice", "hello", "Fourth", "four");
        assertFalse(Notify.poll(host));
        // "Fourth" was never fetched, so the store still holds only "Second".
        assertEquals(1, AWContainerApp.mNotificationsData.size());
    }
}
