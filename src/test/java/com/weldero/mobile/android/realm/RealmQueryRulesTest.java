package com.weldero.mobile.android.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.appControllers.RealmController;
import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmResults;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that the web app's Realm actions rest on, through RealmController as AWRealmImpl calls it, with the
 *  values parsed from JSON text as the bridge hands them on. */
@RunWith(AppRunner.class)
public class RealmQueryRulesTest {
    private final RealmController realm = new RealmController("rules");

    /** One call's outcome, as AWRealmImpl answers it: an error, or the rows of a select as realmListToJSON gives them. */
    private class Result implements RealmController.RealmQueryResult, RealmController.RealmSelectQueryResult {
        final CountDownLatch done = new CountDownLatch(1);
        String error;
        JSONArray rows;

        public void success() {
            done.countDown();
        }

        public void success(RealmResults<DynamicRealmObject> results) {
            RealmList<DynamicRealmObject> list = new RealmList<>();
            list.addAll(results);
            rows = realm.realmListToJSON(list, "Item", false);
            done.countDown();
        }

        public void error(String message) {
            error = message;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private String insert(String json) throws Exception {
        Result r = new Result();
        realm.insert("Item", new JSONObject(json), r);
        return r.await().error;
    }

    private List<String> ids(String where, String sort) throws Exception {
        Result r = new Result();
        realm.select("Item", new JSONArray(where), sort == null ? null : new JSONObject(sort), r);
        assertNull(r.await().error, r.error);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < r.rows.length(); i++) ids.add(r.rows.getJSONObject(i).getString("id"));
        return ids;
    }

    private static String c(String type, String field, Object value) {
        return "{\"type\":\"" + type + "\",\"field\":\"" + field + "\",\"value\":" + value + "}";
    }

    @Before
    public void items() throws Exception {
        Result r = new Result();
        realm.createRealmObject("Item", r);
        r.await();
        r = new Result();
        realm.addFields("Item", new JSONArray("[{name:id,type:string,key:true},{name:name,type:STRING,index:true},"
                + "{name:qty,type:integer},{name:price,type:double},{name:weight,type:float},{name:done,type:boolean},"
                + "{name:due,type:date}]"), r);
        assertNull(r.await().error);
        // JSON numbers as a web app sends them: a whole price is an integer, a float field gets decimals
        assertNull(insert("{id:a,name:Apple,qty:5,price:1.5,weight:0.25,done:true,due:'2026-01-10T10:00:00.000Z'}"));
        assertNull(insert("{id:b,name:banana,qty:12,price:3,weight:1,done:false,due:'2026-02-10T10:00:00.000Z'}"));
        assertNull(insert("{id:c,name:'Cherry pie',qty:7,price:2.25,weight:'0.5',done:false,due:'2026-03-10T10:00:00.000+01:00'}"));
        assertNull(insert("{id:d,name:'apple juice',qty:1,price:4.75,weight:2.5,done:true,due:'2026-04-10T10:00:00.000Z'}"));
    }

    @Test
    public void comparisonsAndCase() throws Exception {
        // strings: equalTo, in, contains, beginsWith and endsWith ignore case; like does not
        assertEquals(List.of("a"), ids("[" + c("equalTo", "name", "'APPLE'") + "]", null));
        assertEquals(List.of("b", "c", "d"), ids("[" + c("notEqualTo", "name", "'apple'") + "]", null));
        assertEquals(List.of("a", "b"), ids("[" + c("in", "name", "['APPLE','Banana']") + "]", null));
        assertEquals(List.of("a", "d"), ids("[" + c("contains", "name", "'PPL'") + "]", null));
        assertEquals(List.of("c"), ids("[" + c("beginsWith", "name", "'ch'") + "]", null));
        assertEquals(List.of("d"), ids("[" + c("endsWith", "name", "'JUICE'") + "]", null));
        assertEquals(List.of("d"), ids("[" + c("like", "name", "'apple*'") + "]", null));
        assertEquals(List.of("c"), ids("[" + c("like", "name", "'?herry*'") + "]", null));
        // integer, double, float and boolean fields, with the values given as JSON numbers and booleans
        assertEquals(List.of("b", "c"), ids("[" + c("greaterThan", "qty", 5) + "]", null));
        assertEquals(List.of("a", "b", "c"), ids("[" + c("greaterThanOrEqualTo", "qty", 5) + "]", null));
        assertEquals(List.of("a", "c", "d"), ids("[" + c("notEqualTo", "qty", 12) + "]", null));
        assertEquals(List.of("b"), ids("[" + c("equalTo", "price", 3) + "]", null));
        assertEquals(List.of("a", "c"), ids("[{type:between,field:price,value:1.5,value2:2.25}]", null));
        assertEquals(List.of("a", "c"), ids("[" + c("lessThanOrEqualTo", "weight", 0.5) + "]", null));
        assertEquals(List.of("a"), ids("[" + c("lessThan", "weight", 0.5) + "]", null));
        assertEquals(List.of("a", "d"), ids("[" + c("equalTo", "done", true) + "]", null));
        assertEquals(List.of("b", "c"), ids("[" + c("in", "qty", "[7,12]") + "]", null));
        // dates in the JSON date format, with their offsets
        assertEquals(List.of("c", "d"), ids("[" + c("greaterThan", "due", "'2026-03-01T00:00:00.000Z'") + "]", null));
        assertEquals(List.of("c"), ids("[" + c("equalTo", "due", "'2026-03-10T09:00:00.000Z'") + "]", null));
    }

    @Test
    public void groupsOrAndSort() throws Exception {
        // clauses in a row all hold; "or" starts an alternative; a nested array is one bracketed group
        assertEquals(List.of("a", "b", "d"), ids("[" + c("equalTo", "done", true) + ",{type:or}," + c("greaterThan", "qty", 10) + "]", null));
        assertEquals(List.of("a", "c", "d"), ids("[" + c("equalTo", "done", false) + ",{type:and}," + c("lessThan", "qty", 10)
                + ",{type:or}," + c("beginsWith", "name", "'apple'") + "]", null));
        assertEquals(List.of("c"), ids("[" + c("equalTo", "done", false) + ",[" + c("lessThan", "qty", 10)
                + ",{type:or}," + c("beginsWith", "name", "'apple'") + "]]", null));
        assertEquals(List.of("b", "c", "a", "d"), ids("[]", "{field:qty,sort:desc}"));
        assertEquals(List.of("a", "c", "b", "d"), ids("[" + c("greaterThan", "price", 1) + "]", "{field:price,sort:asc}"));
    }

    @Test
    public void relationsByKeyOneLevelDeep() throws Exception {
        Result r = new Result();
        realm.createRealmObject("Tag", r);
        r.await();
        r = new Result();
        realm.addFields("Tag", new JSONArray("[{name:name,type:string,key:true}]"), r);
        r.await();
        // a second related type whose key is an integer field
        r = new Result();
        realm.createRealmObject("Bin", r);
        r.await();
        r = new Result();
        realm.addFields("Bin", new JSONArray("[{name:no,type:integer,key:true},{name:label,type:string}]"), r);
        r.await();
        r = new Result();
        realm.addFields("Item", new JSONArray("[{name:tag,type:object,relationship:Tag},{name:tags,type:list,relationship:Tag},"
                + "{name:lost,type:object,relationship:Nothing},{name:bin,type:object,relationship:Bin}]"), r);
        assertNull(r.await().error);
        assertEquals("OBJECT", realm.getFieldType("Item", "tag"));
        assertEquals("LIST", realm.getFieldType("Item", "tags"));
        assertTrue(!realm.objectHasField("Item", "lost")); // a relation to an absent type is not added
        for (String tag : new String[] {"red", "blue"}) {
            r = new Result();
            realm.insert("Tag", new JSONObject().put("name", tag), r);
            assertNull(r.await().error);
        }
        r = new Result();
        realm.insert("Bin", new JSONObject("{no:7,label:top}"), r);
        assertNull(r.await().error);
        r = new Result();
        realm.update("Item", new JSONObject("{tag:{object:Tag,field:name,value:red},tags:{object:Tag,field:name,value:[blue,red]},"
                + "bin:{object:Bin,field:no,value:7}}"),
                new JSONArray("[" + c("equalTo", "id", "'a'") + "]"), r);
        assertNull(r.await().error);
        r = new Result();
        realm.select("Item", new JSONArray("[" + c("equalTo", "id", "'a'") + "]"), null, r);
        JSONObject a = r.await().rows.getJSONObject(0);
        assertEquals("{\"name\":\"red\"}", a.get("tag").toString());
        assertEquals("[{\"name\":\"red\"},{\"name\":\"blue\"}]", a.get("tags").toString());
        assertEquals("{\"no\":7,\"label\":\"top\"}", a.get("bin").toString());
    }

    @Test
    public void wholeNumbersBeyondInt() throws Exception {
        // an integer field holds a value beyond int range, and comparisons on it find the row
        assertNull(insert("{id:e,name:Eel,qty:3000000000}"));
        assertEquals(List.of("e"), ids("[" + c("equalTo", "qty", 3000000000L) + "]", null));
        assertEquals(List.of("e"), ids("[" + c("greaterThan", "qty", Integer.MAX_VALUE) + "]", null));
    }

    @Test
    public void aFailedWriteChangesNothing() throws Exception {
        // a second object with the same key, and a value for a field the schema lacks, each fail the whole insert
        assertTrue(insert("{id:a,name:Again}") != null);
        assertTrue(insert("{id:e,name:Elder,colour:red}") != null);
        assertEquals(List.of("a", "b", "c", "d"), ids("[]", null));
        assertEquals(List.of("a"), ids("[" + c("equalTo", "name", "'apple'") + "]", null));
        // an object type that does not exist is reported, not created
        Result r = new Result();
        realm.insert("Nothing", new JSONObject("{id:x}"), r);
        assertEquals("Scheme is null", r.await().error);
    }
}
