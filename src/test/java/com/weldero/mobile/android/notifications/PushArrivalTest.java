/*
 * Sends a foreground push whose notification block has a title but no summary and no created time.
 * It checks that the push's sequence number is recorded as seen and the entry stored under that
 * number with its title. Then, in the background, two full pushes are sent back to back without
 * running the looper between them. The second thus arrives while the first is still being
 * processed, and all three entries must end up stored.
 */
package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A notification block that lacks its summary is kept with its title; two full pushes in a row, the second
 *  arriving while the first one's cache load runs, are both stored and shown. */
@RunWith(AppRunner.class)
public class PushArrivalTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void blockWithoutSummaryIsKeptAndPushesInARowAreAllKept() throws Exception {
        AppHost host = Apps.install(Apps.install(Apps.signIn(gateway.start(), "alice", "secret"), "hello"), "notes");
        // The app is still in the foreground here, so this push is stored and recorded but not put
        // in the tray.
        Notify.push("aw_target_app", "hello", "seqNo", "80", "message", "m", "aw_droid_notification", "{\"title\":\"T\"}");
        host.run(300);
        assertEquals(Collections.singletonList(80L), AWContainerApp.mNotificationsController.getGCMSeqNoList());
        assertEquals("T", AWContainerApp.mNotificationsData.get(80L).title);

        host.background();
        // No host.run between the two pushes, so the second is delivered before the first one's
        // work has finished.
        Notify.pushFull("hello", 81, "Ledger", "Balance due");
        Notify.pushFull("notes", 82, "Roster", "New shift");
        Notify.until(host, () -> Notify.tray().size() == 2);
        // The tray holds only the two background pushes, not the foreground one with number 80.
        assertEquals(2, Notify.tray().size());
        assertEquals(new HashSet<>(Arrays.asList(80L, 81L, 82L)), AWContainerApp.mNotificationsData.keySet());
    }
}
