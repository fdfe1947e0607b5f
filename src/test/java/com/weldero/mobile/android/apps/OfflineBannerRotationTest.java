package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NetworkLostDialogActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The container screens' base (1.23): the offline banner follows the network, and the rotation lock follows the build. */
@RunWith(AppRunner.class)
public class OfflineBannerRotationTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    private static int banner(Activity screen) {
        return screen.findViewById(R.id.offline_indicator).getLayoutParams().height;
    }

    @Test
    public void bannerShowsWhileTheNetworkIsLostAndRotationLocksOnlyWhereTheBuildSaysSo() throws Exception {
        gateway.setPolicy(true, false, true, 86400).start(); // offline work allowed: a PIN is set at the sign-in
        AppHost host = Apps.signIn(gateway, "alice", "secret", PinSetupActivity.class);
        int[] pin = {R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6};
        for (int i = 0; i < pin.length; i++) host.type(pin[i], "135790".substring(i, i + 1));
        host.click(R.id.pin_setup_save_button).run(3000);
        Activity library = Apps.install(host, "hello").top;
        assertTrue(host.screen(), library instanceof LibraryActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, library.getRequestedOrientation()); // the build allows it
        assertEquals(0, banner(library));

        // The device loses its network and tells the app's network callback; the app waits 20 s for it to settle,
        // then shows the banner and tells the user.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onLost(ShadowNetwork.newInstance(1));
        for (long end = System.currentTimeMillis() + 30000; banner(library) != 96 && System.currentTimeMillis() < end; ) host.run(250);
        assertEquals(96, banner(library));
        if (host.top instanceof NetworkLostDialogActivity) { // not when an earlier test's screen in this JVM heard it first
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(1000);
        }
        assertTrue(host.screen(), host.top == library);

        // A build that locks phones to portrait; the app (available offline) opens under the banner.
        AWContainerApp.appConfig.setAllowRotationPhone(false);
        Apps.open(host, "hello");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.top.getRequestedOrientation());
        assertEquals(96, banner(host.top));

        // The network is back: the library, shown again, hides the banner.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.run(1000);
        host.top.onBackPressed();
        host.run(1000);
        assertTrue(host.screen(), host.top == library);
        assertEquals(0, banner(library));

        // On a tablet the tablet's setting counts, and the build allows it.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        Apps.open(host, "hello");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.top.getRequestedOrientation());
    }
}
