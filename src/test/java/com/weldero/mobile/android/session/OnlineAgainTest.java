/*
 * Signs in with a PIN while offline and checks that the library shows the offline banner. It then
 * reports the network back and expects the app to fall back to the password sign-in screen, after
 * which the session is fully signed in and the banner is gone. The banner is judged by its layout
 * height: 96 while offline and 0 afterwards.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.PinSignInActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.appControllers.SessionController;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** An offline session shows the offline banner; when the network is back the user signs in again and it goes. */
@RunWith(AppRunner.class)
public class OnlineAgainTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps"))
            .addUser("alice", "secret").setPolicy(true, false, true, 86400);

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void theOfflineSessionSignsInAgainWhenTheNetworkIsBack() throws Exception {
        gateway.start();
        AppHost host = NewUserJourneyTest.signInSettingPin(gateway, "135790");
        host.click(R.id.side_nav_logout);
        Waits.until(host, LoginActivity.class, 10000);

        NewUserJourneyTest.reportNetwork(false);
        // With the network reported down, a restart from the startup screen must offer the offline
        // PIN sign-in.
        host.start(new android.content.Intent(host.top, StartupActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Waits.until(host, PinSignInActivity.class, 10000);
        NewUserJourneyTest.typePin(host, new int[]{R.id.signin_pin_1, R.id.signin_pin_2, R.id.signin_pin_3, R.id.signin_pin_4,
                R.id.signin_pin_5, R.id.signin_pin_6}, "135790");
        host.click(R.id.pin_signin_button);
        Waits.until(host, LibraryActivity.class, 10000);
        host.run(500);
        assertEquals(96, host.top.findViewById(R.id.offline_indicator).getLayoutParams().height);

        NewUserJourneyTest.reportNetwork(true);
        // The app waits 20 s (real time) for the network to settle before it acts on the change.
        for (long end = System.currentTimeMillis() + 40000; !(host.top instanceof LoginActivity) && System.currentTimeMillis() < end; ) {
            host.run(250);
            Thread.sleep(100);
        }
        // Confirms the login screen is shown and not finishing, and fails with the screen text if
        // the loop ran out.
        Waits.until(host, LoginActivity.class, 1000);
        host.type(R.id.login_password, "secret").click(R.id.login_button);
        Waits.until(host, LibraryActivity.class, 10000);
        host.run(1000);
        assertEquals(SessionController.SessionState.LOGGEDIN, AWContainerApp.mSessionController.getSessionState());
        assertEquals(0, host.top.findViewById(R.id.offline_indicator).getLayoutParams().height);
    }
}
