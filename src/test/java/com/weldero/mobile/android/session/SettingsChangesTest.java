/*
 * Walks a PIN-protected user through settings: first a new offline PIN, then a switch to a second
 * gateway. The switch makes the app wipe its data and start over at the server screen. Two
 * gateways run at once, but only the first one's audit trail is checked at the end, so bob's
 * sign-in on the second adds nothing to it. Rows are found by their localized title, so the
 * strings come from the app's resources rather than literals.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.WipeActivity;
import com.weldero.mobile.android.models.SettingsRowModel;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** From the settings of a signed-in user: change the offline PIN, then the gateway server with its wipe. */
@RunWith(AppRunner.class)
public class SettingsChangesTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps"))
            .addUser("alice", "secret").setPolicy(true, false, true, 86400);
    private final GatewayServer other = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("bob", "hunter2");

    @After
    public void stop() {
        gateway.stop();
        other.stop();
    }

    /**
     * Opens settings from the side menu and clicks the first row whose display title equals title;
     * fails when no row matches.
     */
    private static void openSettingsRow(AppHost host, String title) throws Exception {
        host.click(R.id.side_nav_settings);
        Waits.until(host, SettingsActivity.class, 5000);
        ListView list = host.top.findViewById(R.id.settings_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsRowModel) list.getAdapter().getItem(i)).getDisplayTitle().equals(title)) {
                // No row view is passed, so the click handler receives null for it; position and
                // id are both the row's index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void changesThePinThenTheServer() throws Exception {
        gateway.start();
        other.start();
        AppHost host = NewUserJourneyTest.signInSettingPin(gateway, "135790");

        openSettingsRow(host, host.top.getString(R.string.settings_offline_pin));
        Waits.until(host, PinSetupActivity.class, 5000);
        NewUserJourneyTest.typePin(host, NewUserJourneyTest.SET_PIN, "246802");
        host.click(R.id.pin_setup_save_button);
        Waits.until(host, SettingsActivity.class, 5000);
        host.click(R.id.settings_back_button);
        Waits.until(host, LibraryActivity.class, 5000);

        openSettingsRow(host, host.top.getString(R.string.settings_server));
        Waits.until(host, ServerActivity.class, 5000);
        Activity settingsServer = host.top;
        host.type(R.id.server_edit_text, other.getUrl()).click(R.id.server_save_button);
        Waits.until(host, WipeActivity.class, 10000);
        // Confirms the wipe through its dialog's positive button.
        NewUserJourneyTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
        Waits.until(host, ServerActivity.class, 15000);
        // The server screen must be a new instance, not the one opened from settings, so the flow
        // restarted after the wipe.
        assertNotSame(settingsServer, host.top);
        assertTrue(gateway.getSessions("alice").isEmpty());
        // The stored PIN must be gone from ClientPreferences.
        assertEquals(null, host.top.getSharedPreferences("ClientPreferences", 0).getString("encryptedPIN", null));

        // The address is entered again on the fresh screen before bob can sign in.
        host.type(R.id.server_edit_text, other.getUrl()).click(R.id.server_save_button);
        Waits.until(host, LoginActivity.class, 10000);
        host.type(R.id.login_userid, "bob").type(R.id.login_password, "hunter2").click(R.id.login_button);
        Waits.until(host, LibraryActivity.class, 15000);
        // The first gateway's audit trail, by event type and in order. The record at index 2, the
        // second SettingUpdate, must carry the changed-PIN text.
        assertEquals("[UserLogin, SettingUpdate, SettingUpdate, ServerChange]", gateway.getAuditRecords().stream()
                .map(r -> r.get("eventType")).collect(Collectors.toList()).toString());
        assertTrue(gateway.getAuditRecords().get(2).get("details").toString().contains(host.top.getString(R.string.audit_changed_pin)));
    }
}
