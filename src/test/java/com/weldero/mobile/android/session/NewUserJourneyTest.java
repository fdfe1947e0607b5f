/*
 * Walks a new user through first use of the app and holds helpers that the other session tests
 * share. The helpers act for the device: setNetwork swaps the active network info, reportNetwork
 * also tells every registered network callback, typePin enters a PIN one character per field, and
 * signInSettingPin runs alice's whole password sign-in and PIN setup. The first test moves from
 * choosing a server through a wrong password, PIN setup, logout, an offline PIN sign-in and a
 * change of user, then checks the gateway's audit trail event by event. The second test seeds
 * saved preferences for alice, then has bob sign in, decline the first wipe prompt and accept the
 * second.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.PinSignInActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.activities.WipeActivity;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app tried as a new user would, against the gateway stand-in. */
@RunWith(AppRunner.class)
public class NewUserJourneyTest {
    /**
     * Two users make a change of user possible; the first policy flag permits offline use, so
     * sign-in leads to PIN setup.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps"))
            .addUser("alice", "secret").addUser("bob", "hunter2").setPolicy(true, false, true, 86400);

    @After
    public void stop() {
        gateway.stop();
    }

    /**
     * Only the newest dialog is reached, and it must be an AlertDialog or the cast fails.
     */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    static void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is down is shown as no active network at all; a network that is up is a
        // connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The device's part: the network goes or comes back, and Android tells each registered network callback. */
    static void reportNetwork(boolean up) {
        setNetwork(up);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy, so callbacks that register or unregister while handling the event
        // cannot disturb the loop; each one gets a new network handle with id 1.
        for (ConnectivityManager.NetworkCallback c : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (up) c.onAvailable(ShadowNetwork.newInstance(1));
            else c.onLost(ShadowNetwork.newInstance(1));
        }
    }

    static void typePin(AppHost host, int[] ids, String pin) {
        // Expects exactly six field ids and a PIN of at least six characters; each field gets one
        // character.
        for (int i = 0; i < 6; i++) host.type(ids[i], pin.substring(i, i + 1));
    }

    static final int[] SET_PIN = {R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6};

    /** alice signs in to the gateway with her password and sets the offline PIN; the library is then on top. */
    static AppHost signInSettingPin(GatewayServer gateway, String pin) throws Exception {
        // The address is saved before launch, so the app opens on the sign-in screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("ClientPreferences", 0).edit()
                .putString("ServerAddress", gateway.getUrl()).commit();
        AppHost host = Waits.until(new AppHost().launch(), LoginActivity.class, 10000);
        host.type(R.id.login_userid, "alice").type(R.id.login_password, "secret").click(R.id.login_button);
        Waits.until(host, PinSetupActivity.class, 15000);
        typePin(host, SET_PIN, pin);
        host.click(R.id.pin_setup_save_button);
        return Waits.until(host, LibraryActivity.class, 10000);
    }

    @Test
    public void newUserSignsInSetsAPinLogsOutSignsInOfflineAndChangesUser() throws Exception {
        gateway.start();
        // A network-provider fix at 52.5, 13.25 is fed in before launch, and the gateway's client
        // record shows it later as "52.5 13.25".
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here); // the device's fix
        AppHost host = Waits.until(new AppHost().launch(), ServerActivity.class, 10000);

        host.type(R.id.server_edit_text, "127.0.0.1:1").click(R.id.server_save_button);
        Waits.untilShown(host, host.top.getString(R.string.http_protocol_error_message), 5000);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        host.type(R.id.server_edit_text, "http://127.0.0.1:1").click(R.id.server_save_button);
        Waits.untilShown(host, host.top.getString(R.string.settings_server_not_found_message), 10000);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);

        host.type(R.id.server_edit_text, gateway.getUrl()).click(R.id.server_save_button);
        Waits.until(host, LoginActivity.class, 10000);
        host.type(R.id.login_userid, "alice").type(R.id.login_password, "wrong").click(R.id.login_button);
        // A wrong password leaves the user on the sign-in screen with the credentials error, and
        // the next attempt then succeeds there.
        Waits.untilShown(host, host.top.getString(R.string.app_error_login_credentials), 10000);
        host.type(R.id.login_password, "secret").click(R.id.login_button);
        Waits.until(host, PinSetupActivity.class, 15000);
        typePin(host, SET_PIN, "135790");
        host.click(R.id.pin_setup_save_button);
        Waits.until(host, LibraryActivity.class, 10000);
        assertTrue(host.screen(), host.screen().contains("Welcome Alice"));
        // The API version agreed with this gateway is saved as "v3".
        assertEquals("v3", host.top.getSharedPreferences("ClientPreferences", 0).getString("apiVersion", null));
        // The client is looked up on the gateway by the ClientID the app saved.
        Map<?, ?> client = gateway.getClient(host.top.getSharedPreferences("ClientPreferences", 0).getString("ClientID", null));
        assertEquals("52.5 13.25", ((Map<?, ?>) client.get("clientInfo")).get("location"));

        host.click(R.id.side_nav_logout);
        Waits.until(host, LoginActivity.class, 10000);
        // Logging out closes alice's session on the gateway.
        assertTrue(gateway.getSessions("alice").isEmpty());

        // With the network down, a fresh start from StartupActivity leads to PIN sign-in instead
        // of the password form.
        setNetwork(false);
        host.start(new android.content.Intent(host.top, StartupActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Waits.until(host, PinSignInActivity.class, 10000);
        int[] signin = {R.id.signin_pin_1, R.id.signin_pin_2, R.id.signin_pin_3, R.id.signin_pin_4, R.id.signin_pin_5, R.id.signin_pin_6};
        // A wrong PIN shows the incorrect-PIN error; the right one, 135790, then opens the
        // library.
        typePin(host, signin, "111111");
        host.click(R.id.pin_signin_button);
        Waits.untilShown(host, host.top.getString(R.string.app_error_incorrect_pin), 5000);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        typePin(host, signin, "135790");
        host.click(R.id.pin_signin_button);
        Waits.until(host, LibraryActivity.class, 10000);

        // The network comes back before the logout, so the sign-in that follows goes to the
        // gateway.
        setNetwork(true);
        host.click(R.id.side_nav_logout);
        Waits.until(host, LoginActivity.class, 10000);
        host.type(R.id.login_userid, "bob").type(R.id.login_password, "hunter2").click(R.id.login_button);
        // Bob is not the user who set the PIN, so a wipe prompt comes first; accepting it leads to
        // bob's own PIN setup, with the saved encryptedPIN gone.
        Waits.until(host, WipeActivity.class, 5000);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Waits.until(host, PinSetupActivity.class, 15000);
        assertTrue(host.screen(), host.top.getSharedPreferences("ClientPreferences", 0).getString("encryptedPIN", null) == null);
        // Trace: ServerChange when the address was saved, LoginFailure for the wrong password,
        // UserLogin and then SettingUpdate before alice's first logout, two UserLogout events for
        // the two logouts with nothing logged for the offline sign-in in between, and then
        // UserChange and UserLogin for bob.
        assertEquals("[ServerChange, LoginFailure, UserLogin, SettingUpdate, UserLogout, UserLogout, UserChange, UserLogin]",
                gateway.getAuditRecords().stream().map(r -> r.get("eventType")).collect(Collectors.toList()).toString());
    }

    /** The user change confirmed after the sign-in (StartupActivity's wipe) keeps the new user's session. */
    @Test
    public void aUserChangeConfirmedAfterSignInKeepsTheNewUsersSession() throws Exception {
        gateway.start();
        // Saved preferences make alice the app's earlier user; the policy is then changed to
        // forbid offline use, and no PIN screen comes before the library.
        RuntimeEnvironment.getApplication().getSharedPreferences("ClientPreferences", 0).edit()
                .putString("ServerAddress", gateway.getUrl()).putString("Username", "alice").putString("previousUsername", "alice").commit();
        gateway.setPolicy(false, false, true, 86400);
        AppHost host = Waits.until(new AppHost().launch(), LoginActivity.class, 10000);
        host.type(R.id.login_userid, "bob").type(R.id.login_password, "hunter2").click(R.id.login_button);
        Waits.until(host, WipeActivity.class, 5000);
        // Declining the first prompt does not stop the change: a second wipe prompt follows, and
        // accepting it opens the library.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        Waits.until(host, WipeActivity.class, 10000);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Waits.until(host, LibraryActivity.class, 15000);
        assertTrue(host.screen(), host.screen().contains("Welcome Bob"));
        // The wipe leaves bob's session in place, and the gateway records the change of user with
        // both names.
        assertEquals(1, gateway.getSessions("bob").size());
        assertTrue(gateway.getAuditRecords().stream().anyMatch(r -> "UserChange".equals(r.get("eventType")) && r.toString().contains("bob signed in in place of alice")));
    }
}
