/*
 * Covers push types that need no installed app. A new Firebase token reaches the gateway's client
 * record as cloudPushKey. A message for an app that is not installed is dropped. A policy push
 * updates the MDM model and the offline-login preference. A terminate push ends the session both
 * on the gateway and in the app. A wipe request is confirmed back to the gateway.
 */
package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.fcm.FCMService;
import java.nio.file.Paths;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Pushes that need no installed app: a new token, a message for an app not installed, an MDM policy update,
 *  terminate-session and an admin wipe. */
@RunWith(AppRunner.class)
public class PushTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void tokenPolicyAndDroppedMessage() throws Exception {
        AppHost host = Apps.signIn(gateway.start(), "alice", "secret");
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onNewToken("token-1");
        // String.valueOf turns a client record that is still missing into "null" instead of
        // throwing, so the wait keeps polling until the token shows up.
        Notify.until(host, () -> String.valueOf(gateway.getClient(AWContainerApp.mSessionController.getClientId())).contains("token-1"));
        Map<?, ?> device = (Map<?, ?>) gateway.getClient(AWContainerApp.mSessionController.getClientId()).get("deviceInfo");
        assertEquals("token-1", device.get("cloudPushKey"));

        // The target app is not installed, so nothing reaches the tray or the store.
        Notify.push("aw_target_app", "notInstalled", "seqNo", "7", "aw_droid_notification", "{\"title\":\"T\",\"summary\":\"S\"}");
        host.run(500);
        assertEquals(0, Notify.tray().size());
        assertTrue(AWContainerApp.mNotificationsData.isEmpty());

        // Checked right after the push with no looper run, so the policy is applied during
        // onMessageReceived itself.
        Notify.push("offlineAccessPermitted", "true", "canStorePassword", "false");
        assertTrue(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
        // The offline permission is also kept in preferences as "canLoginOffline", where a later
        // offline sign-in can read it.
        assertTrue(AWContainerApp.mPrefsController.getPrefBoolean("canLoginOffline", false));
    }

    @Test
    public void terminateSession() throws Exception {
        AppHost host = Apps.signIn(gateway.start(), "alice", "secret");
        // One session on the gateway before the push, none after, and the app back at its login
        // screen.
        assertEquals(1, gateway.getSessions("alice").size());
        Notify.push("terminateSessionInitiated", "true");
        Notify.until(host, () -> host.top instanceof LoginActivity);
        assertEquals(0, gateway.getSessions("alice").size());
        assertTrue(host.screen(), !AWContainerApp.mSessionController.isSignedInOnline() && host.top instanceof LoginActivity);
    }

    @Test
    public void adminWipe() throws Exception {
        AppHost host = Apps.signIn(gateway.start(), "alice", "secret");
        // The gateway hands back an action url and a one-time token as a pair. The push carries
        // both, and the app then confirms the wipe to the gateway.
        String[] wipe = gateway.requestWipe(AWContainerApp.mSessionController.getClientId());
        Notify.push("mdmActionType", "wipe", "actionUrl", wipe[0], "oneTimeToken", wipe[1]);
        Notify.until(host, () -> !gateway.getWipeConfirmations().isEmpty());
        assertEquals(1, gateway.getWipeConfirmations().size());
    }
}
