/*
 * Checks the gateway's concurrent-session limit. A session opened straight against the gateway's
 * auth endpoint, as another client, makes the app's own sign-in stop on the session list. The test
 * ends that other session from the list, waits for the continue button to become enabled, and then
 * reaches the library. The gateway's session count and audit log confirm that one session is left
 * and that the ending was recorded.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.ConcurrentSessionActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Over the session limit, the sessions are listed; ending the other one lets the sign-in go on. */
@RunWith(AppRunner.class)
public class ConcurrentSessionTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps"))
            .addUser("alice", "secret").setSetting("otag.concurrent.session.limit.flag", true);

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void listsTheOtherSessionAndEndsIt() throws Exception {
        gateway.start();
        // Signs alice in as a second client, tablet-1, by posting her credentials directly; its
        // device model is the text the session list shows later.
        HttpURLConnection other = (HttpURLConnection) new URL(gateway.getUrl() + "/v3/admin/auth").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("{\"userName\":\"alice\",\"password\":\"secret\",\"clientData\":{\"clientId\":\"tablet-1\","
                + "\"deviceInfo\":{\"model\":\"Office tablet\"}}}").getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and confirms that the gateway accepted this
        // first session.
        assertEquals(200, other.getResponseCode());

        RuntimeEnvironment.getApplication().getSharedPreferences("ClientPreferences", 0).edit()
                .putString("ServerAddress", gateway.getUrl()).commit();
        AppHost host = Waits.until(new AppHost().launch(), LoginActivity.class, 10000);
        host.type(R.id.login_userid, "alice").type(R.id.login_password, "secret").click(R.id.login_button);
        Waits.until(host, ConcurrentSessionActivity.class, 10000);
        Waits.untilShown(host, "Office tablet", 5000);
        // Continue stays disabled while the other session is still open.
        assertFalse(host.top.findViewById(R.id.concurrent_sessions_continue_button).isEnabled());

        host.click(R.id.terminate_session_button);
        // Polls up to 40 times, running the host for 250 each time, until ending the session
        // enables continue.
        for (int t = 0; t < 40 && !host.top.findViewById(R.id.concurrent_sessions_continue_button).isEnabled(); t++) host.run(250);
        assertTrue(host.top.findViewById(R.id.concurrent_sessions_continue_button).isEnabled());
        // Only one of alice's sessions is left once the other one has ended.
        assertEquals(1, gateway.getSessions("alice").size());
        host.click(R.id.concurrent_sessions_continue_button);
        Waits.until(host, LibraryActivity.class, 10000);
        assertTrue(gateway.getAuditRecords().stream().anyMatch(r -> "UserConcurrentSessionTerminated".equals(r.get("eventType"))));
    }
}
