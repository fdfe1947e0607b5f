/*
 * Covers what happens when the network is lost after an online sign-in, and how the gateway is
 * found again after a failed request. signIn sets the gateway's policy, starts it, saves its
 * address and signs alice in; when offline use is permitted, a PIN is also set before the library
 * appears. loseTheNetwork reports the loss to the app's network callbacks and waits in real time
 * for the network-lost dialog, whose text depends on the policy. The last test stops the gateway,
 * makes a refresh fail, starts the gateway again on the same port, and checks that it counts as
 * seen only after about 30 s.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.NetworkLostDialogActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.appControllers.SessionController;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A user signed in online loses the network and is told so (working offline, or signed out when the policy
 *  forbids offline use); a request that fails marks the gateway unseen until the probe 30 s later finds it. */
@RunWith(AppRunner.class)
public class ConnectionLostTest {
    /**
     * The port is picked once, up front, rather than passed as 0, so the gateway can be stopped
     * and started again at the address the app has saved.
     */
    private final GatewayServer gateway = new GatewayServer(freePort(), Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    private static int freePort() {
        // Port 0 lets the system choose an unused port, whose number is kept after the socket
        // closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        gateway.stop();
    }

    private AppHost signIn(boolean offlinePermitted) throws Exception {
        // Only the first policy flag varies between tests, and it decides whether a PIN screen
        // follows the password.
        gateway.setPolicy(offlinePermitted, false, true, 86400).start();
        RuntimeEnvironment.getApplication().getSharedPreferences("ClientPreferences", 0).edit()
                .putString("ServerAddress", gateway.getUrl()).commit();
        AppHost host = Waits.until(new AppHost().launch(), LoginActivity.class, 10000);
        host.type(R.id.login_userid, "alice").type(R.id.login_password, "secret").click(R.id.login_button);
        if (offlinePermitted) {
            Waits.until(host, PinSetupActivity.class, 15000);
            NewUserJourneyTest.typePin(host, new int[]{R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4,
                    R.id.set_pin_5, R.id.set_pin_6}, "135790");
            host.click(R.id.pin_setup_save_button);
        }
        return Waits.until(host, LibraryActivity.class, 15000);
    }

    /** The network goes; the app lets it settle for 20 s (real time) before it tells the user. */
    private static void loseTheNetwork(AppHost host) throws Exception {
        NewUserJourneyTest.reportNetwork(false);
        // Waits up to 40 s of real time, sleeping 100 ms between host runs so the real clock moves
        // past the app's settle delay.
        for (long end = System.currentTimeMillis() + 40000; !(host.top instanceof NetworkLostDialogActivity) && System.currentTimeMillis() < end; ) {
            host.run(250);
            Thread.sleep(100);
        }
        // Fails here if the dialog never came up within the loop.
        Waits.until(host, NetworkLostDialogActivity.class, 1000);
    }

    @Test
    public void withOfflineUsePermittedTheUserWorksOnOffline() throws Exception {
        AppHost host = signIn(true);
        loseTheNetwork(host);
        assertTrue(host.screen(), host.screen().contains(host.top.getString(R.string.net_dialog_offline)));
        NewUserJourneyTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        Waits.until(host, LibraryActivity.class, 5000);
        host.run(1000); // back on the library, the notice is not shown again
        assertTrue(host.screen(), host.top instanceof LibraryActivity);
        assertEquals(SessionController.SessionState.LOGGEDIN, AWContainerApp.mSessionController.getSessionState());
        // The offline indicator now has a height of 96.
        assertEquals(96, host.top.findViewById(R.id.offline_indicator).getLayoutParams().height);
    }

    @Test
    public void withOfflineUseForbiddenTheUserIsSignedOut() throws Exception {
        AppHost host = signIn(false);
        loseTheNetwork(host);
        assertTrue(host.screen(), host.screen().contains(host.top.getString(R.string.net_dialog_logout)));
        NewUserJourneyTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        Waits.untilShown(host, "[button retry_button", 10000); // signed out, the start cannot go on without a network
        assertTrue(host.screen(), host.top instanceof StartupActivity);
        assertEquals(SessionController.SessionState.LOGGEDOUT, AWContainerApp.mSessionController.getSessionState());
        // Signing out also closes alice's session on the gateway.
        assertTrue(gateway.getSessions("alice").isEmpty());
    }

    @Test
    public void theProbeFindsTheGatewayBackAfterAFailedRequest() throws Exception {
        AppHost host = signIn(false);
        // The flag starts true, so the false seen below can only come from the failed refresh.
        assertTrue(AWContainerApp.mSessionController.isCanSeeGateway());
        gateway.stop();
        // The user pulls the library down to refresh it; the request fails.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(host.top.findViewById(R.id.library_swipe_container))).onRefresh();
        // The moment of the failure; the delay checked at the end is measured from it.
        long failed = System.currentTimeMillis();
        // Runs the host up to 20 times, 250 each, for the failed request to clear the flag.
        for (int t = 0; t < 20 && AWContainerApp.mSessionController.isCanSeeGateway(); t++) host.run(250);
        assertFalse(AWContainerApp.mSessionController.isCanSeeGateway());

        gateway.start(); // back on the same port; nothing asks it until the probe does
        // Waits up to 40 s of real time, measured from the failure, for the probe to find the
        // gateway again.
        while (!AWContainerApp.mSessionController.isCanSeeGateway() && System.currentTimeMillis() - failed < 40000) {
            host.run(250);
            Thread.sleep(100);
        }
        assertTrue(AWContainerApp.mSessionController.isCanSeeGateway());
        // At least 29 s must have passed, which leaves a second of slack around the 30 s probe
        // delay.
        assertTrue(System.currentTimeMillis() - failed >= 29000);
    }
}
