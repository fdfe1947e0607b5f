package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import com.google.firebase.messaging.RemoteMessage;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.CustomURIHandlerActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OfflineDisabledDialogActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.fcm.FCMService;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A profile link proposes the gateway and sets the user; a policy push that withdraws offline access is shown. */
@RunWith(AppRunner.class)
public class LinkAndPolicyTest {
    /**
     * The first policy flag permits offline use, so a PIN screen follows the password.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps"))
            .addUser("alice", "secret").setPolicy(true, true, true, 86400);

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void aProfileLinkPresetsTheSignInAndAPolicyPushTellsOfflineAccessIsGone() throws Exception {
        gateway.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        String profile = "{\"userName\":\"alice\",\"gatewayUrl\":\"" + gateway.getUrl() + "\"}";
        // Uri.encode turns the JSON, with its quotes and the URL's colons and slashes, into one
        // query value for data.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("weldero://?action=profile&data=" + Uri.encode(profile)))
                .setClass(RuntimeEnvironment.getApplication(), CustomURIHandlerActivity.class);
        // The linked gateway is only proposed: it is saved when the user saves it.
        AppHost host = Waits.until(new AppHost().start(link), ServerActivity.class, 10000);
        assertEquals(gateway.getUrl(), ((EditText) host.top.findViewById(R.id.server_edit_text)).getText().toString());
        assertEquals("", new ServerController().getServer());
        // Saving moves on to sign-in, where the user name taken from the link is already filled
        // in.
        Waits.until(host.click(R.id.server_save_button), LoginActivity.class, 10000);
        assertEquals("alice", ((EditText) host.top.findViewById(R.id.login_userid)).getText().toString());

        host.type(R.id.login_password, "secret").click(R.id.login_button);
        Waits.until(host, PinSetupActivity.class, 15000);
        NewUserJourneyTest.typePin(host, new int[]{R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4,
                R.id.set_pin_5, R.id.set_pin_6}, "135790");
        host.click(R.id.pin_setup_save_button);
        Waits.until(host, LibraryActivity.class, 10000);

        // The first push's passwordExpiry is not a date; onMessageReceived is called directly, so
        // the test goes on only if the service handles it without throwing.
        Bundle malformed = new Bundle();
        malformed.putString("offlineAccessPermitted", "false");
        malformed.putString("passwordExpiry", "never");
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(malformed));

        Bundle push = new Bundle();
        push.putString("offlineAccessPermitted", "false");
        push.putString("alertUserOnOfflineAccessUpdate", "true");
        // Each push is handled by a newly set up service instance, and all push values are
        // strings.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(push));
        Waits.until(host, OfflineDisabledDialogActivity.class, 5000);
        // The dialog's text is the settings_offline_disable string.
        assertTrue(host.screen(), host.screen().contains(host.top.getString(R.string.settings_offline_disable)));
    }
}
