package com.weldero.mobile.android;

import static org.junit.Assert.assertTrue;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.activities.LoginActivity;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SignInTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void firstSignIn() throws Exception {
        gateway.start();
        AppHost host = new AppHost().launch().run(2000);
        host.type(R.id.server_edit_text, gateway.getUrl()).click(R.id.server_save_button).run(3000);
        System.out.println(host.screen());
        assertTrue(host.screen(), host.top instanceof LoginActivity);
        host.type(R.id.login_userid, "alice").type(R.id.login_password, "secret").click(R.id.login_button).run(6000);
        System.out.println(host.screen());
    }
}
