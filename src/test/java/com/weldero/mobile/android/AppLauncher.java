package com.weldero.mobile.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app: Robolectric boots AWContainerApp from the manifest, the manifest's launcher activity starts,
 * the main looper runs on, and what the screen then shows is printed. Run: mvn -q test-compile exec:exec@start
 * Then, as a user would, one line each on standard input: "type ID TEXT", "click ID" (view ids by their resource
 * names, as the screen shows them), "dialog" (press a dialog's OK); after each, the looper runs on and the screen is
 * printed again. "quit" or the end of input ends the run.
 */
@RunWith(AppRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().launch().run(Long.getLong("run.millis", 3000));
        System.out.println(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = line.trim().split(" ", 3);
            int id = w.length > 1 ? host.top.getResources().getIdentifier(w[1], "id", host.top.getPackageName()) : 0;
            if (w[0].equals("type") && id != 0) host.type(id, w.length > 2 ? w[2] : "");
            else if (w[0].equals("click") && id != 0) host.click(id);
            else if (w[0].equals("dialog") && org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog)
                ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            else if (!line.isBlank()) System.out.println("? " + line);
            System.out.println(host.run(3000).screen());
        }
    }
}
