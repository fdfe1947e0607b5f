package com.weldero.mobile.android;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app: Robolectric boots AWContainerApp from the manifest, the manifest's launcher activity starts,
 * the main looper runs on, and what the screen then shows is printed. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(AppRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        System.out.println(new AppHost().launch().run(Long.getLong("run.millis", 3000)).screen());
    }
}
