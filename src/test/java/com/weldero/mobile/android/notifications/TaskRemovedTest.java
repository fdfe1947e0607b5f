/*
 * Signs in against a gateway that has the concurrent-session limit on, and finds the
 * OnWipeFromRecentService that sign-in started. It rebuilds that service from its start intent and
 * calls onTaskRemoved, as when the task is swiped away. It then checks that the gateway's only
 * session for the user is gone.
 */
package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.services.OnWipeFromRecentService;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's task swiped away from the recent apps, with concurrent sessions on, signs the session off. */
@RunWith(AppRunner.class)
public class TaskRemovedTest {
    /**
     * The gateway setting that turns on the concurrent-session limit for this run.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret")
            .setSetting("otag.concurrent.session.limit.flag", true);

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void taskSwipedAwayLogsOff() throws Exception {
        AppHost host = Apps.signIn(gateway.start(), "alice", "secret");
        assertEquals(1, gateway.getSessions("alice").size());
        Intent started = null;
        // Drains the queue of started services and keeps the last intent for
        // OnWipeFromRecentService. If none was started, "started" stays null.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (OnWipeFromRecentService.class.getName().equals(i.getComponent().getClassName())) started = i;
        // Creates the service from the captured intent and delivers a start with flags 0 and start
        // id 1 before the task is removed.
        OnWipeFromRecentService service = Robolectric.buildService(OnWipeFromRecentService.class, started).create().startCommand(0, 1).get();
        service.onTaskRemoved(new Intent()); // the host's part: the user swipes the task away
        // Gives the sign-off time to reach the gateway before the session count is checked.
        host.run(1000);
        assertEquals(0, gateway.getSessions("alice").size());
    }
}
