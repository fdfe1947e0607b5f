/*
 * Checks the gateway's auto-logout setting. After one last touch, an idle user sees a sign-out
 * countdown and is then sent back to sign-in. signIn starts the gateway, saves its address in the
 * app's preferences before launch, and signs alice in with her password. The tests then check that
 * the gateway no longer holds a session for her.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertTrue;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** With the gateway's auto logout on, an idle user is warned, counted down and signed out. */
@RunWith(AppRunner.class)
public class AutoLogoutTest {
    /**
     * Auto logout is switched on with an interval of 61; the second test overrides the interval
     * before it starts the gateway.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret")
            .setSetting("otag.session.autologouttime.flag", true).setSetting("otag.session.autologouttime.interval", 61);

    @After
    public void stop() {
        gateway.stop();
    }

    private AppHost signIn() throws Exception {
        gateway.start();
        // The address is saved before launch, so the app opens on the sign-in screen and the wait
        // for LoginActivity can succeed.
        RuntimeEnvironment.getApplication().getSharedPreferences("ClientPreferences", 0).edit()
                .putString("ServerAddress", gateway.getUrl()).commit();
        AppHost host = Waits.until(new AppHost().launch(), LoginActivity.class, 10000);
        host.type(R.id.login_userid, "alice").type(R.id.login_password, "secret").click(R.id.login_button);
        return Waits.until(host, LibraryActivity.class, 15000);
    }

    @Test
    public void anIdleUserIsWarnedThenSignedOut() throws Exception {
        AppHost host = signIn();

        host.top.onUserInteraction(); // the user's last touch; then the app is left alone
        Waits.untilShown(host, "You will be signed out in", 10000);
        // The long wait leaves room for the whole idle interval and the countdown to run out.
        Waits.until(host, LoginActivity.class, 80000);
        assertTrue(gateway.getSessions("alice").isEmpty());
        // The sign-out is also recorded on the gateway as a UserLogout audit event.
        assertTrue(gateway.getAuditRecords().stream().anyMatch(r -> "UserLogout".equals(r.get("eventType"))));
    }

    @Test
    public void anIntervalUnderAMinuteWarnsAndSignsOut() throws Exception {
        // Set before signIn starts the gateway, so the gateway serves 30 from the first request
        // onward.
        gateway.setSetting("otag.session.autologouttime.interval", 30);
        AppHost host = signIn();
        host.top.onUserInteraction();
        Waits.untilShown(host, "You will be signed out in", 10000);
        Waits.until(host, LoginActivity.class, 80000);
        assertTrue(gateway.getSessions("alice").isEmpty());
    }
}
