/*
 * Launches the app on a fresh install, runs it for three seconds, and checks that the top screen
 * is the server screen with its address field shown.
 */
package com.weldero.mobile.android;

import static org.junit.Assert.assertTrue;

import com.weldero.mobile.android.activities.ServerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class StartupTest {
    @Test
    public void freshInstallGoesFromTheSplashToTheGatewayServerScreen() throws Exception {
        AppHost host = new AppHost().launch().run(3000);
        assertTrue(host.screen(), host.top instanceof ServerActivity);
        assertTrue(host.screen(), host.top.findViewById(R.id.server_edit_text).isShown());
    }
}
