package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.activities.AppViewActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Components install on their own after the library's list fetch (1.7) and open in an app view (1.12). */
@RunWith(AppRunner.class)
public class ComponentTest {
    private GatewayServer gateway;

    @After
    public void stop() {
        if (gateway != null) gateway.stop();
    }

    @Test
    public void componentIsInstalledUnaskedAndOpensFromTheComponentsFolder() throws Exception {
        gateway = new GatewayServer(0, Files.createTempDirectory("apps")).addUser("alice", "secret")
                .addApp("picker", "Picker", "1.0.0", "component", Map.of("index.html", "<html>picker</html>".getBytes(StandardCharsets.UTF_8),
                        "component.properties", "title=Picker\n".getBytes(StandardCharsets.UTF_8))).start();
        AppHost host = Apps.signIn(gateway, "alice", "secret");
        for (int t = 0; t < 10000 && !"installed".equals(AWContainerApp.mComponentsListData.get("picker").installStatus); t += 200) {
            host.run(200);
        }
        assertEquals("installed", AWContainerApp.mComponentsListData.get("picker").installStatus);
        assertTrue(AWContainerApp.mAppsListData.get("picker") == null);
        File webapp = new File(AWContainerApp.mFileManager.getComponentContentsFolderPath("picker"));
        assertTrue(new File(webapp, "component.properties").isFile() && new File(webapp, "cordova.js").isFile());

        // Opened as AWComponent.open opens it: through the launcher, from the screen on top.
        AWContainerApp.mLauncher.launchApp(host.top, "picker", null, null);
        host.run(1500);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        assertEquals("component", ((AppViewActivity) host.top).getType());
        assertEquals("file://" + webapp + "/index.html", Apps.webView(host).getUrl());
    }
}
