/*
 * Runs a web app's AWRealm actions end to end against a real gateway and checks each reply. Each
 * test starts the gateway, opens the "hello" app through Apps.openApp, and wraps the top activity
 * in a Bridge through open. call sends one action and keeps running the host until a reply for
 * that action's id arrives. ok also asserts that the reply succeeded and returns its value. The
 * page field is bound to host.top when it is built, so open must run again whenever another
 * activity comes on top. The second test also shows the store surviving an app restart and being
 * emptied when the app is removed and installed again.
 */
package com.weldero.mobile.android.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** A web app's Realm store, called from the page in its app view through the Cordova bridge (AWRealm). */
@RunWith(AppRunner.class)
public class WebAppRealmTest {
    /**
     * A new gateway with the single user alice is built for each test instance; stop runs after
     * every test.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");
    private AppHost host;
    private Bridge page;

    @After
    public void stop() {
        gateway.stop();
    }

    private void open() throws Exception {
        // Rebinds the bridge to whatever activity is on top now; without this, calls made after a
        // reopen would go to the closed page.
        page = new Bridge(host.top);
    }

    /** Calls an AWRealm action as the page would and waits for its one reply (some actions answer from a worker). */
    private Bridge.Reply call(String action, Object... args) throws Exception {
        // exec returns the callback id, and replies are gathered by that id alone, so other
        // traffic on the bridge is ignored.
        String id = page.exec("AWRealm", action, args);
        List<Bridge.Reply> replies = new ArrayList<>();
        // Loops until any reply is seen or 5 s of real time pass; each pass calls host.run(100),
        // so queued work and answers from workers can reach the page.
        for (long end = System.currentTimeMillis() + 5000; replies.isEmpty() && System.currentTimeMillis() < end; ) {
            host.run(100);
            replies.addAll(page.replies(id));
        }
        // Exactly one reply is required: none means the wait ran out, and two means one call was
        // answered twice; the message shows what arrived.
        assertEquals(action + ": " + replies, 1, replies.size());
        return replies.get(0);
    }

    private Object ok(String action, Object... args) throws Exception {
        Bridge.Reply reply = call(action, args);
        assertTrue(action + ": " + reply, reply.ok);
        return reply.value;
    }

    /**
     * Filters are JSON arrays of conditions; an empty array "[]" matches every row, as the selects
     * below use it.
     */
    private static JSONArray where(String json) throws Exception {
        return new JSONArray(json);
    }

    /** The values of one field in the rows that a select answered. */
    private static List<Object> column(Object rows, String field) throws Exception {
        List<Object> values = new ArrayList<>();
        // Every element must be a JSON object holding the field, since getJSONObject and get throw
        // otherwise.
        for (int i = 0; i < ((JSONArray) rows).length(); i++) values.add(((JSONArray) rows).getJSONObject(i).get(field));
        return values;
    }

    @Test
    public void everyActionWithItsReply() throws Exception {
        gateway.start();
        host = Apps.openApp(gateway, "alice", "secret", "hello");
        open();

        assertEquals("OK", ok("start_realm"));
        assertEquals("OK", ok("create_object", "Note"));
        assertEquals("OK", ok("create_object", "Note")); // already there: still success
        // Types are given in lower case here and in upper case for add_field; describe_object
        // below reports all three in upper case, with key and index lifted out of the per-field
        // flags.
        assertEquals("OK", ok("add_fields", "Note", new JSONArray("[{name:id,type:string,key:true},{name:title,type:string,index:true}]")));
        assertEquals("OK", ok("add_field", "Note", new JSONObject("{name:stars,type:INTEGER}")));
        assertEquals("[\"Note\"]", ok("get_all_object_names").toString());
        assertEquals(true, ok("object_exists", "Note"));
        assertEquals(false, ok("object_exists", "Task"));
        assertEquals("{\"name\":\"Note\",\"key\":\"id\",\"index\":\"title\",\"fields\":[{\"name\":\"id\",\"type\":\"STRING\"},"
                + "{\"name\":\"title\",\"type\":\"STRING\"},{\"name\":\"stars\",\"type\":\"INTEGER\"}]}", ok("describe_object", "Note").toString());
        assertEquals(true, ok("object_has_field", "Note", "stars"));
        assertEquals(false, ok("object_has_field", "Note", "colour"));
        assertEquals("INTEGER", ok("get_field_type", "Note", "stars"));
        // An unknown field answers an empty string rather than a failed reply.
        assertEquals("", ok("get_field_type", "Note", "colour"));

        assertEquals("OK", ok("insert", "Note", new JSONObject("{id:n1,title:First,stars:3}")));
        assertEquals("OK", ok("insert", "Note", new JSONObject("{title:Second,stars:5}"))); // the key is generated
        Object rows = ok("select", "Note", where("[{type:greaterThan,field:stars,value:4}]"), JSONObject.NULL);
        assertEquals(List.of("Second"), column(rows, "title"));
        // The generated key is checked only by its length, 36 characters.
        assertEquals(36, ((JSONArray) rows).getJSONObject(0).getString("id").length());
        assertEquals("OK", ok("update", "Note", new JSONObject("{stars:4}"), where("[{type:equalTo,field:id,value:n1}]")));
        // The filter says lower-case "second", yet the row titled "Second" goes, so equalTo on
        // strings ignores case here; the next select shows only n1 left, with stars now 4.
        assertEquals("OK", ok("remove", "Note", where("[{type:equalTo,field:title,value:second}]")));
        assertEquals("[{\"id\":\"n1\",\"title\":\"First\",\"stars\":4}]", ok("select", "Note", where("[]"), JSONObject.NULL).toString());
        assertEquals("OK", ok("remove_all", "Note"));
        assertEquals("[]", ok("select", "Note", where("[]"), JSONObject.NULL).toString());

        // mistakes the code checks for: an action it doesn't have, an object type not created
        Bridge.Reply unknown = call("drop_object", "Note");
        assertFalse(unknown.ok);
        Bridge.Reply missing = call("insert", "Task", new JSONObject("{title:x}"));
        assertFalse(missing.ok);
        // Inserting into a type that was never created fails, and the failure's value is the text
        // "Scheme is null".
        assertEquals("Scheme is null", missing.value);
    }

    @Test
    public void keptAcrossRestartGoneWithTheApp() throws Exception {
        gateway.start();
        host = Apps.openApp(gateway, "alice", "secret", "hello");
        open();
        // No start_realm call comes first in this test, and create_object still succeeds.
        ok("create_object", "Task");
        ok("add_fields", "Task", new JSONArray("[{name:id,type:integer,key:true},{name:title,type:string},{name:hours,type:double},"
                + "{name:done,type:boolean}]"));
        ok("insert", "Task", new JSONObject("{id:1,title:'Paint the Fence',hours:3,done:false}"));
        ok("insert", "Task", new JSONObject("{id:2,title:'Buy paint',hours:0.5,done:true}"));
        ok("insert", "Task", new JSONObject("{id:3,title:'Mow the lawn',hours:1.5,done:false}"));
        ok("insert", "Task", new JSONObject("{id:4,title:'Fix the gate',hours:2,done:true}"));
        ok("insert", "Task", new JSONObject("{id:5,title:'Wash the car',hours:2,done:false}"));

        // (not done and between 1 and 2 hours) or a title with "PAINT" in any case, longest first
        Object rows = ok("select", "Task", where("[[{type:equalTo,field:done,value:false},{type:between,field:hours,value:1,value2:2}],"
                + "{type:or},{type:contains,field:title,value:PAINT}]"), new JSONObject("{field:hours,sort:desc}"));
        // Trace: row 1 (3 h) and row 2 (0.5 h) match "paint"; rows 3 (1.5 h) and 5 (2 h) are not
        // done and fall between 1 and 2, so the upper bound is inclusive; row 4 is done. Sorted by
        // hours from high to low, that gives 3, 2, 1.5, 0.5.
        assertEquals(List.of("Paint the Fence", "Wash the car", "Mow the lawn", "Buy paint"), column(rows, "title"));
        // The title in the filter differs in case from "Mow the lawn" but still matches; that row
        // becomes done, with 4 hours.
        ok("update", "Task", new JSONObject("{done:true,hours:4}"), where("[{type:equalTo,field:title,value:'mow the LAWN'}]"));
        // Only "Buy paint" goes: it is done and under 1 h, while "Fix the gate" is done but takes
        // 2 h.
        ok("remove", "Task", where("[{type:lessThan,field:hours,value:1},{type:and},{type:equalTo,field:done,value:true}]"));

        // close the app from its side menu and open it again: the store is read back from its file
        host.click(R.id.side_nav_app_close).run(500);
        assertTrue(host.screen(), host.top instanceof LibraryActivity);
        Apps.open(host, "hello");
        // The reopened app is a new page, so the bridge is rebound.
        open();
        rows = ok("select", "Task", where("[]"), new JSONObject("{field:id,sort:asc}"));
        assertEquals(List.of("Paint the Fence", "Mow the lawn", "Fix the gate", "Wash the car"), column(rows, "title"));
        // Task 3 now carries the 4 hours set by the update, and "Buy paint" is gone.
        assertEquals("[3, 4, 2, 2]", column(rows, "hours").toString());
        assertEquals(List.of(false, true, true, false), column(rows, "done"));

        // remove the app from the library: its objects go with it
        host.click(R.id.side_nav_app_close).run(500);
        // Removal starts from the app's row in the library through its command button and is
        // confirmed in the dialog that follows.
        Apps.row(host, "hello").findViewById(R.id.lib_item_command).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 10 s of real time while the app's installStatus still reads "installed".
        for (long end = System.currentTimeMillis() + 10000; "installed".equals(AWContainerApp.mAppsListData.get("hello").installStatus) && System.currentTimeMillis() < end; ) host.run(200);
        Apps.open(Apps.install(host, "hello"), "hello");
        open();
        // A select on the removed type answers an empty list rather than a failure.
        assertEquals("[]", ok("select", "Task", where("[]"), JSONObject.NULL).toString());
    }
}
