/*
 * Stores and queries records in a named Realm database through Realm's dynamic, schema-at-runtime
 * API, with types, fields, filters and values all described as JSON. Every operation opens its own
 * DynamicRealm through startRealm, named after the constructor argument plus ".realm", and closes
 * it when done, so the only state kept between calls is that name. The schema methods (create or
 * drop a type, add fields, describe it) run on the calling thread and report through
 * RealmQueryResult or a return value. insert, select and removeAll run on AsyncTask's background
 * executor; update and remove call select and do their write inside its success callback. JSON
 * values enter through setObjectValue and leave through realmObjectToJSON, and date text goes both
 * through jsonDateFormat.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;

import io.realm.Case;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmFieldType;
import io.realm.RealmList;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmController {

    /**
     * Keys of the JSON object built by describeObject.
     */
    public static final String OBJECT_DESCRIPTION_NAME = "name";
    public static final String OBJECT_DESCRIPTION_TYPE = "type";
    public static final String OBJECT_DESCRIPTION_KEY = "key";
    public static final String OBJECT_DESCRIPTION_INDEX = "index";
    public static final String OBJECT_DESCRIPTION_FIELDS = "fields";

    /**
     * Keys read from each field definition passed to addField and addFields; the key and index
     * flags count as false when absent.
     */
    public static final String FIELD_OBJECT_TYPE = "type";
    public static final String FIELD_OBJECT_NAME = "name";
    public static final String FIELD_OBJECT_PRIMARYKEY = "key";
    public static final String FIELD_OBJECT_RELATIONSHIP = "relationship";
    public static final String FIELD_OBJECT_INDEX = "index";

    /**
     * These equal RealmFieldType names as given by toString(), which is how QueryBuilder and
     * insert compare them in switch statements; addFieldWithType compares them case-insensitively
     * with the requested type.
     */
    public static final String FIELD_TYPE_INTEGER = "INTEGER";
    public static final String FIELD_TYPE_SHORT = "SHORT";
    public static final String FIELD_TYPE_LONG = "LONG";
    public static final String FIELD_TYPE_FLOAT = "FLOAT";
    public static final String FIELD_TYPE_DOUBLE = "DOUBLE";
    public static final String FIELD_TYPE_BOOLEAN = "BOOLEAN";
    public static final String FIELD_TYPE_STRING = "STRING";
    public static final String FIELD_TYPE_DATE = "DATE";
    public static final String FIELD_TYPE_BYTE = "BYTE";
    public static final String FIELD_TYPE_BINARY = "BINARY";
    public static final String FIELD_TYPE_OBJECT = "OBJECT";
    public static final String FIELD_TYPE_LIST = "LIST";

    /**
     * Keys of the optional sort clause given to select: "field" names the column, and "sort" equal
     * to "desc" in any case gives a descending order.
     */
    public static final String QUERY_SORT = "sort";
    public static final String QUERY_SORT_ASC = "asc";
    public static final String QUERY_SORT_DESC = "desc";

    /**
     * Keys and operator names of a where clause, such as
     * {"type":"equalTo","field":"name","value":"x"}; "object" is only read by the reference
     * lookups behind LIST and OBJECT fields.
     */
    public static final String QUERY_TYPE = "type";
    public static final String QUERY_OBJECT_NAME = "object";
    public static final String QUERY_VALUE = "value";
    public static final String QUERY_VALUE_2 = "value2";
    public static final String QUERY_FIELD = "field";
    public static final String QUERY_TYPE_EQUAL_TO = "equalTo";
    public static final String QUERY_TYPE_NOT_EQUAL_TO = "notEqualTo";
    public static final String QUERY_TYPE_GREATER_THAN = "greaterThan";
    public static final String QUERY_TYPE_GREATER_THAN_OR_EQUAL_TO = "greaterThanOrEqualTo";
    public static final String QUERY_TYPE_LESS_THAN = "lessThan";
    public static final String QUERY_TYPE_LESS_THAN_OR_EQUAL_TO = "lessThanOrEqualTo";
    public static final String QUERY_TYPE_IN = "in";
    public static final String QUERY_TYPE_LIKE = "like";
    public static final String QUERY_TYPE_BETWEEN = "between";
    public static final String QUERY_TYPE_CONTAINS = "contains";
    public static final String QUERY_TYPE_BEGINS_WITH = "beginsWith";
    public static final String QUERY_TYPE_ENDS_WITH = "endsWith";
    public static final String QUERY_TYPE_AND = "and";
    public static final String QUERY_TYPE_OR = "or";
    public static final String QUERY_TYPE_BEGIN_GROUP = "beginGroup";
    public static final String QUERY_TYPE_END_GROUP = "endGroup";

    /**
     * Appended to the database name in startRealm, so a controller built with "orders" uses the
     * file "orders.realm".
     */
    private static final String REALM_EXTENSION = ".realm";
    private static final String TAG = RealmController.class.getSimpleName();

    /**
     * Every method opens the database under this name, so two controllers given the same name work
     * on the same file.
     */
    public RealmController(String realmName) {
        setRealmName(realmName);
    }

    /**
     * Set once by the constructor and read only through getRealmName when a Realm is opened.
     */
    private String mRealmName = null;

    /**
     * Callback for operations that return no data: success comes after the change is committed,
     * error carries the exception's localized message.
     */
    public interface RealmQueryResult {
        void success();
        void error(String message);
    }

    /**
     * select calls success before it closes its own Realm, so the results should be read or
     * changed inside the callback, as update and remove do.
     */
    public interface RealmSelectQueryResult {
        void success(RealmResults<DynamicRealmObject> result);
        void error(String message);
    }

    /**
     * Adds one where clause to the query and returns the extended query. The field's type in the
     * schema decides how the text value is parsed, so
     * {"type":"greaterThan","field":"age","value":"30"} on an INTEGER field becomes
     * greaterThan("age", 30L). An operator that doesn't apply to the field's type, or an unknown
     * operator, returns the query unchanged, so that clause has no effect on the results.
     */
    private RealmQuery<DynamicRealmObject> QueryBuilder(RealmQuery<DynamicRealmObject> where, JSONObject whereClause, RealmObjectSchema realmObjectSchema) throws ParseException, JSONException {
        // A clause with no "type" key throws JSONException here, and select's catch turns it into
        // an error callback.
        String queryType = whereClause.getString(QUERY_TYPE);

        String field = null;
        if (whereClause.has(QUERY_FIELD)) {
            field = whereClause.getString(QUERY_FIELD);
        }

        // Android's getString turns numbers and booleans into text, so a value of 30 arrives as
        // "30" and is parsed back by the field's type below.
        String value = null;
        if (whereClause.has(QUERY_VALUE)) {
            value = whereClause.getString(QUERY_VALUE);
        }

        String value2 = null;
        if (whereClause.has(QUERY_VALUE_2)) {
            value2 = whereClause.getString(QUERY_VALUE_2);
        }

        // Comparisons need both a field and a value; connector clauses such as "and" and "or"
        // carry neither and skip to the end.
        if (field != null && value != null) {
            // Realm stores int, long, short and byte fields all as INTEGER, which is why INTEGER
            // values are parsed to Long throughout.
            String fieldType = realmObjectSchema.getFieldType(field).toString();
            // Equality covers numbers, strings, dates and booleans; string matches ignore case,
            // and date text must fit jsonDateFormat or ParseException stops the whole select.
            if (QUERY_TYPE_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return where.equalTo(field, Long.valueOf(value));
                    case FIELD_TYPE_STRING:
                        return where.equalTo(field, value.toString(), Case.INSENSITIVE);
                    case FIELD_TYPE_DATE:
                        return where.equalTo(field, jsonDateFormat().parse(value.toString()));
                    case FIELD_TYPE_LONG:
                        return where.equalTo(field, Long.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return where.equalTo(field, Float.valueOf(value));
                    case FIELD_TYPE_BOOLEAN:
                        return where.equalTo(field, Boolean.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return where.equalTo(field, Double.valueOf(value));
                }
            }

            // Same parsing as equalTo, with the match negated.
            if (QUERY_TYPE_NOT_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return where.notEqualTo(field, Long.valueOf(value));
                    case FIELD_TYPE_STRING:
                        return where.notEqualTo(field, value.toString(), Case.INSENSITIVE);
                    case FIELD_TYPE_DATE:
                        return where.notEqualTo(field, jsonDateFormat().parse(value.toString()));
                    case FIELD_TYPE_LONG:
                        return where.notEqualTo(field, Long.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return where.notEqualTo(field, Float.valueOf(value));
                    case FIELD_TYPE_BOOLEAN:
                        return where.notEqualTo(field, Boolean.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return where.notEqualTo(field, Double.valueOf(value));
                }
            }

            // Ordering comparisons are offered only for numeric and date fields; on a string or
            // boolean field no case matches and the clause is ignored.
            if (QUERY_TYPE_GREATER_THAN.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return where.greaterThan(field, Long.valueOf(value));
                    case FIELD_TYPE_DATE:
                        return where.greaterThan(field, jsonDateFormat().parse(value.toString()));
                    case FIELD_TYPE_LONG:
                        return where.greaterThan(field, Long.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return where.greaterThan(field, Float.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return where.greaterThan(field, Double.valueOf(value));
                }
            }

            if (QUERY_TYPE_GREATER_THAN_OR_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return where.greaterThanOrEqualTo(field, Long.valueOf(value));
                    case FIELD_TYPE_DATE:
                        return where.greaterThanOrEqualTo(field, jsonDateFormat().parse(value.toString()));
                    case FIELD_TYPE_LONG:
                        return where.greaterThanOrEqualTo(field, Long.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return where.greaterThanOrEqualTo(field, Float.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return where.greaterThanOrEqualTo(field, Double.valueOf(value));
                }
            }

            if (QUERY_TYPE_LESS_THAN.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return where.lessThan(field, Long.valueOf(value));
                    case FIELD_TYPE_DATE:
                        return where.lessThan(field, jsonDateFormat().parse(value.toString()));
                    case FIELD_TYPE_LONG:
                        return where.lessThan(field, Long.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return where.lessThan(field, Float.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return where.lessThan(field, Double.valueOf(value));
                }
            }

            if (QUERY_TYPE_LESS_THAN_OR_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return where.lessThanOrEqualTo(field, Long.valueOf(value));
                    case FIELD_TYPE_DATE:
                        return where.lessThanOrEqualTo(field, jsonDateFormat().parse(value.toString()));
                    case FIELD_TYPE_LONG:
                        return where.lessThanOrEqualTo(field, Long.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return where.lessThanOrEqualTo(field, Float.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return where.lessThanOrEqualTo(field, Double.valueOf(value));
                }
            }

            // No Case argument is passed here, unlike beginsWith, endsWith and contains below, so
            // Realm's default casing applies to the wildcard match.
            if (QUERY_TYPE_LIKE.equalsIgnoreCase(queryType)) {
                return where.like(field, value.toString());
            }

            // For "in", the value must be a JSON array and is read again as one; a scalar value
            // makes getJSONArray throw. For example {"type":"in","field":"id","value":[1,2,3]} on
            // an INTEGER field becomes in("id", {1L, 2L, 3L}).
            if (QUERY_TYPE_IN.equalsIgnoreCase(queryType)) {
                JSONArray subArray = whereClause.getJSONArray(QUERY_VALUE);
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        Long[] integerValues = new Long[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            integerValues[i] = subArray.getLong(i);
                        }
                        return where.in(field, integerValues);
                    case FIELD_TYPE_STRING:
                        String[] stringValues = new String[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            stringValues[i] = subArray.getString(i);
                        }
                        // String membership ignores case, like the other string operators except
                        // like.
                        return where.in(field, stringValues, Case.INSENSITIVE);
                    case FIELD_TYPE_DATE:
                        Date[] dateValues = new Date[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            dateValues[i] = jsonDateFormat().parse(subArray.getString(i));
                        }
                        return where.in(field, dateValues);
                    case FIELD_TYPE_LONG:
                        Long[] longValues = new Long[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            longValues[i] = Long.parseLong(subArray.getString(i));
                        }
                        return where.in(field, longValues);
                    case FIELD_TYPE_FLOAT:
                        Float[] floatValues = new Float[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            floatValues[i] = Float.parseFloat(subArray.getString(i));
                        }
                        return where.in(field, floatValues);
                    case FIELD_TYPE_SHORT:
                        Short[] shortValues = new Short[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            shortValues[i] = Short.parseShort(subArray.getString(i));
                        }
                        return where.in(field, shortValues);
                    case FIELD_TYPE_BOOLEAN:
                        Boolean[] booleanValues = new Boolean[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            booleanValues[i] = subArray.getBoolean(i);
                        }
                        return where.in(field, booleanValues);
                    case FIELD_TYPE_BYTE:
                        Byte[] byteValues = new Byte[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            byteValues[i] = (Byte) subArray.get(i);
                        }
                        return where.in(field, byteValues);
                    case FIELD_TYPE_DOUBLE:
                        Double[] doubleValues = new Double[subArray.length()];
                        for (int i = 0; i < subArray.length(); i++) {
                            doubleValues[i] = Double.parseDouble(subArray.getString(i));
                        }
                        return where.in(field, doubleValues);
                }
            }

            // The three substring operators apply to any field type without a type check, and all
            // ignore case.
            if (QUERY_TYPE_BEGINS_WITH.equalsIgnoreCase(queryType)) {
                return where.beginsWith(field, value.toString(), Case.INSENSITIVE);
            }

            if (QUERY_TYPE_ENDS_WITH.equalsIgnoreCase(queryType)) {
                return where.endsWith(field, value.toString(), Case.INSENSITIVE);
            }

            if (QUERY_TYPE_CONTAINS.equalsIgnoreCase(queryType)) {
                return where.contains(field, value.toString(), Case.INSENSITIVE);
            }

            // between also needs value2 as the upper end, parsed the same way as value; for
            // example value "10" and value2 "20" on a DOUBLE field become between(field, 10.0,
            // 20.0).
            if (value2 != null) {
                if (QUERY_TYPE_BETWEEN.equalsIgnoreCase(queryType)) {
                    switch (fieldType) {
                        case FIELD_TYPE_INTEGER:
                            return where.between(field, Long.valueOf(value), Long.valueOf(value2));
                        case FIELD_TYPE_LONG:
                            return where.between(field, Long.valueOf(value), Long.valueOf(value2));
                        case FIELD_TYPE_DATE:
                            return where.between(field, jsonDateFormat().parse(value.toString()), jsonDateFormat().parse(value2.toString()));
                        case FIELD_TYPE_FLOAT:
                            return where.between(field, Float.valueOf(value), Float.valueOf(value2));
                        case FIELD_TYPE_DOUBLE:
                            return where.between(field, Double.valueOf(value), Double.valueOf(value2));
                    }
                }
            }
        }


        // Consecutive conditions in a Realm query are joined with AND, so an explicit
        // {"type":"or"} between two clauses is what makes them alternatives.
        if ("and".equalsIgnoreCase(queryType)) {
            return where.and();
        }

        if ("or".equalsIgnoreCase(queryType)) {
            return where.or();
        }

        // Reached for connector clauses that match nothing above and for unsupported operator and
        // type pairs.
        return where;
    }

    /**
     * Adds one field to a type's schema, then applies the primary key and index requests. It must
     * run inside an open write transaction on the schema's Realm, as addField and addFields
     * provide. Boxed classes are passed, so plain fields are created nullable. A field that
     * already exists is left as it is, and an unrecognized type name adds nothing.
     */
    private void addFieldWithType(RealmObjectSchema realmObjectSchema, String fieldName, String fieldType, boolean isPrimaryKey, boolean addIndex, String relationship) {
        try {
            // add field here
            if (!realmObjectSchema.hasField(fieldName)) {
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_STRING)) {
                    realmObjectSchema.addField(fieldName, String.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_INTEGER)) {
                    realmObjectSchema.addField(fieldName, Integer.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_BOOLEAN)) {
                    realmObjectSchema.addField(fieldName, Boolean.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_SHORT)) {
                    realmObjectSchema.addField(fieldName, Short.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_LONG)) {
                    realmObjectSchema.addField(fieldName, Long.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_FLOAT)) {
                    realmObjectSchema.addField(fieldName, Float.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_DOUBLE)) {
                    realmObjectSchema.addField(fieldName, Double.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_DATE)) {
                    realmObjectSchema.addField(fieldName, Date.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_BYTE)) {
                    realmObjectSchema.addField(fieldName, Byte.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_BINARY)) {
                    realmObjectSchema.addField(fieldName, byte[].class);
                }
                // Link and list fields point to another type named by relationship; if that type
                // doesn't exist, or no relationship was given, the field is skipped without an
                // error.
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_OBJECT)) {
                    RealmObjectSchema childSchema = getRealmObjectSchema(relationship);
                    if (childSchema != null && relationship != null) {
                        realmObjectSchema.addRealmObjectField(fieldName, childSchema);
                    }
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_LIST)) {
                    RealmObjectSchema childSchema = getRealmObjectSchema(relationship);
                    if (childSchema != null && relationship != null) {
                        realmObjectSchema.addRealmListField(fieldName, childSchema);
                    }
                }
            }
        }
        catch (IllegalArgumentException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }

        // A type has at most one primary key, so a request on a type that already has one is
        // ignored rather than moving the key.
        if (isPrimaryKey && !realmObjectSchema.hasPrimaryKey()) {
            realmObjectSchema.addPrimaryKey(fieldName);
        }

        // This also runs for a field that already existed before this call.
        if (addIndex && !realmObjectSchema.hasIndex(fieldName)) {
            realmObjectSchema.addIndex(fieldName);
        }
    }

    /**
     * Resolves a reference such as {"object":"Customer","field":"id","value":"7"} to the first
     * stored record whose field matches, or null when none does. With an INTEGER id field the
     * lookup is equalTo("id", 7L).
     */
    private DynamicRealmObject getDynamicObject(DynamicRealm db, JSONObject ref) throws JSONException {
        String objectName = ref.getString(QUERY_OBJECT_NAME);
        String primaryKeyField = ref.getString(QUERY_FIELD);
        String primaryKeyValue = ref.getString(QUERY_VALUE);
        // The key value is matched as a number for an INTEGER key field and as a string otherwise.
        if (isIntegerField(db, objectName, primaryKeyField)) {
            return db.where(objectName).equalTo(primaryKeyField, Long.valueOf(primaryKeyValue)).findFirst();
        }
        return db.where(objectName).equalTo(primaryKeyField, primaryKeyValue).findFirst();
    }

    /**
     * RealmSchema.get gives null for an unknown type, so an unknown objectName makes this throw a
     * NullPointerException rather than return false.
     */
    private boolean isIntegerField(DynamicRealm db, String objectName, String fieldName) {
        return db.getSchema().get(objectName).getFieldType(fieldName) == RealmFieldType.INTEGER;
    }

    /**
     * Resolves a reference to every matching record and collects them in a new RealmList for
     * setList. {"object":"Tag","field":"name","value":["a","b"]} becomes in("name", {"a","b"}). A
     * single value becomes an equality match.
     */
    private RealmList<DynamicRealmObject> getDynamicObjects(DynamicRealm db, JSONObject ref) throws JSONException {
        RealmList<DynamicRealmObject> result = new RealmList<>();
        String objectName = ref.getString(QUERY_OBJECT_NAME);
        String[] primaryKeyValues;
        String primaryKeyField = ref.getString(QUERY_FIELD);
        RealmQuery<DynamicRealmObject> q = db.where(objectName);
        // This is an exact class check. An array matches all of its listed values, and anything
        // else is read as one value.
        if (ref.get(QUERY_VALUE).getClass().equals(JSONArray.class)) {
            JSONArray subArray = ref.getJSONArray(QUERY_VALUE);
            primaryKeyValues = new String[subArray.length()];
            for (int i = 0; i < subArray.length(); i++) {
                primaryKeyValues[i] = subArray.getString(i);
            }
            // Array entries are read as text first and converted to Long only when the key field
            // is INTEGER, so [1,2] and ["1","2"] give the same query.
            if (isIntegerField(db, objectName, primaryKeyField)) {
                Long[] longKeyValues = new Long[primaryKeyValues.length];
                for (int i = 0; i < primaryKeyValues.length; i++) {
                    longKeyValues[i] = Long.valueOf(primaryKeyValues[i]);
                }
                q.in(primaryKeyField, longKeyValues);
            }
            else {
                q.in(primaryKeyField, primaryKeyValues);
            }
        }
        else if (isIntegerField(db, objectName, primaryKeyField)) {
            q.equalTo(primaryKeyField, Long.valueOf(ref.getString(QUERY_VALUE)));
        }
        else {
            q.equalTo(primaryKeyField, ref.getString(QUERY_VALUE));
        }
        // No matches leaves the list empty, so setting it on an object empties that relation.
        result.addAll(q.findAll());
        return result;
    }

    private String getRealmName() {
        return mRealmName;
    }

    /**
     * Opens a separate handle to look up a type's schema and closes it again; returns null when
     * the type doesn't exist, which addFieldWithType treats as no relation target.
     */
    private RealmObjectSchema getRealmObjectSchema(String objectName) {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        if (db.getSchema().contains(objectName)) {
            RealmObjectSchema realmObjectSchema = db.getSchema().get(objectName);
            closeRealm(db);
            return realmObjectSchema;
        }
        closeRealm(db);
        return null;
    }

    private void setRealmName(String name) {
        mRealmName = name;
    }

    /**
     * Adds one field described by definition, for example
     * {"name":"total","type":"DOUBLE","index":true}, inside its own write transaction. If
     * objectName isn't a type in the schema, the lookup gives null and the first schema call
     * inside addFieldWithType throws, which ends in the catch below.
     */
    public void addField(String objectName, JSONObject definition, RealmQueryResult result) {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // Changes to a DynamicRealm's schema must happen inside a write transaction.
            db.beginTransaction();
            RealmObjectSchema realmObjectSchema = db.getSchema().get(objectName);
            String fieldName = definition.getString(FIELD_OBJECT_NAME);
            String fieldType = definition.getString(FIELD_OBJECT_TYPE);
            boolean isPrimaryKey = definition.has(FIELD_OBJECT_PRIMARYKEY) && definition.getBoolean(FIELD_OBJECT_PRIMARYKEY);
            boolean addIndex = definition.has(FIELD_OBJECT_INDEX) && definition.getBoolean(FIELD_OBJECT_INDEX);
            String relationship = definition.has(FIELD_OBJECT_RELATIONSHIP) ? definition.getString(FIELD_OBJECT_RELATIONSHIP) : null;
            addFieldWithType(realmObjectSchema, fieldName, fieldType, isPrimaryKey, addIndex, relationship);
            db.commitTransaction();
            result.success();
        }
        catch (Exception e) {
            // Rolling back undoes anything added before the failure, and the error callback gets
            // the message.
            db.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
    }

    /**
     * Adds every definition inside one transaction, so a missing name or type key in any entry
     * rolls back the whole batch. Schema errors that addFieldWithType catches itself don't roll
     * anything back; that field is just skipped.
     */
    public void addFields(String objectName, JSONArray definitions, RealmQueryResult result) {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            db.beginTransaction();
            RealmObjectSchema realmObjectSchema = db.getSchema().get(objectName);
            for (int i = 0; i < definitions.length(); i++) {
                JSONObject definition  = definitions.getJSONObject(i);
                String fieldName = definition.getString(FIELD_OBJECT_NAME);
                String fieldType = definition.getString(FIELD_OBJECT_TYPE);
                boolean isPrimaryKey = definition.has(FIELD_OBJECT_PRIMARYKEY) && definition.getBoolean(FIELD_OBJECT_PRIMARYKEY);
                boolean addIndex = definition.has(FIELD_OBJECT_INDEX) && definition.getBoolean(FIELD_OBJECT_INDEX);
                String relationship = definition.has(FIELD_OBJECT_RELATIONSHIP) ? definition.getString(FIELD_OBJECT_RELATIONSHIP) : null;
                addFieldWithType(realmObjectSchema, fieldName, fieldType, isPrimaryKey, addIndex, relationship);
            }
            db.commitTransaction();
            result.success();
        }
        catch (Exception e) {
            db.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
    }

    /**
     * Accepts null, so callers can close without checking whether opening succeeded.
     */
    public void closeRealm(DynamicRealm db) {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Creates an empty type with no fields; if the type already exists nothing changes and success
     * is still reported, so repeated calls are harmless.
     */
    public void createRealmObject(String objectName, RealmQueryResult result) {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema schema = db.getSchema();
            if (!schema.contains(objectName)) {
                db.beginTransaction();
                schema.create(objectName);
                db.commitTransaction();
            }
            result.success();
        }
        catch (Exception e) {
            db.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
    }

    /**
     * Deletes every record of every type but keeps the schema; returns true once committed and
     * false after a rollback, on the calling thread.
     */
    public boolean deleteAll() {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            db.beginTransaction();
            db.deleteAll();
            db.commitTransaction();
            closeRealm(db);
            return true;
        }
        catch (Exception e) {
            db.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            closeRealm(db);
            return false;
        }
    }

    /**
     * Builds {"name": type, "key": primary key field, "index": field, "fields": [{"name": f,
     * "type": RealmFieldType}, ...]}, leaving out key when there is none. The index key is
     * overwritten for each indexed field, so it holds the last one visited. An unknown type makes
     * the schema lookup return null, and the catch returns whatever was built before that, which
     * can be an empty object.
     */
    public JSONObject describeObject(String objectName) {
        JSONObject result = new JSONObject();
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmObjectSchema objectSchema = db.getSchema().get(objectName);
            result.put(OBJECT_DESCRIPTION_NAME, objectSchema.getClassName());

            if (objectSchema.hasPrimaryKey()) {
                result.put(OBJECT_DESCRIPTION_KEY, objectSchema.getPrimaryKey());
            }

            JSONArray fields = new JSONArray();
            if (objectSchema.getFieldNames() != null) {
                for (String fieldName : objectSchema.getFieldNames()) {
                    fields.put(new JSONObject().put(OBJECT_DESCRIPTION_NAME, fieldName).put(OBJECT_DESCRIPTION_TYPE, objectSchema.getFieldType(fieldName)));
                    if (objectSchema.hasIndex(fieldName)) {
                        result.put(OBJECT_DESCRIPTION_INDEX, fieldName);
                    }
                }
            }
            result.put(OBJECT_DESCRIPTION_FIELDS, fields);
        }
        catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
        return result;
    }

    /**
     * Removes the type together with its records; a type that isn't there is reported as success
     * without a transaction.
     */
    public void dropRealmObject(String objectName, RealmQueryResult result) {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema schema = db.getSchema();
            if (schema.contains(objectName)) {
                db.beginTransaction();
                schema.remove(objectName);
                db.commitTransaction();
            }
            result.success();
        }
        catch (Exception e) {
            db.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
    }

    /**
     * Lists the class name of every type in the schema; on failure the array holds only the names
     * added before the exception.
     */
    public JSONArray getAllObjectNames() {
        JSONArray result = new JSONArray();
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            Set<RealmObjectSchema> schemas = db.getSchema().getAll();
            for (Iterator<RealmObjectSchema> it = schemas.iterator(); it.hasNext(); ) {
                RealmObjectSchema schema = it.next();
                result.put(schema.getClassName());
            }
        }
        catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
        return result;
    }

    /**
     * Returns the RealmFieldType name, such as "STRING" or "INTEGER", which can be compared with
     * the FIELD_TYPE_ constants. It returns an empty string when the type doesn't exist or the
     * lookup throws.
     */
    public String getFieldType(String objectName, String fieldName) {
        String result = "";
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmObjectSchema schema = db.getSchema().get(objectName);
            if (schema != null) {
                result = schema.getFieldType(fieldName).toString();
            }
        }
        catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
        return result;
    }

    /**
     * Creates one record from json on a background thread, and the callbacks run on that thread.
     * When the type has a primary key, the key comes from json if present and is generated
     * otherwise. Each key in json is then written through setObjectValue, all in one transaction.
     */
    public void insert(final String objectName, final JSONObject json, final RealmQueryResult result) {
        AsyncTask.execute(() -> {
            DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                db.beginTransaction();

                RealmObjectSchema schema = db.getSchema().get(objectName);
                // The return still passes through the finally block, so the Realm is closed on
                // this path too.
                if (schema == null) {
                    db.cancelTransaction();
                    result.error("Scheme is null");
                    return;
                }

                Object pkValue = null;

                if (schema.hasPrimaryKey()) {
                    String pkField = schema.getPrimaryKey();
                    if (json.has(pkField)) {
                        try {
                            pkValue = json.get(pkField);
                        } catch (JSONException e) {
                            DebugLog.e(TAG, e.getLocalizedMessage());
                        }
                    } else {
                        // no primary key supplied: generate one matching the key's type
                        String fieldType = schema.getFieldType(pkField).toString();
                        switch (fieldType) {
                            case FIELD_TYPE_STRING:
                                pkValue = UUID.randomUUID().toString();
                                break;
                            case FIELD_TYPE_INTEGER:
                                // The cast keeps only the low 32 bits of the UUID's high half, so
                                // the key can be negative; for example a high half of
                                // 0x00000001FFFFFFFF becomes -1.
                                pkValue = (int) UUID.randomUUID().getMostSignificantBits();
                                break;
                            case FIELD_TYPE_LONG:
                                pkValue = UUID.randomUUID().getMostSignificantBits();
                                break;
                            default:
                                pkValue = UUID.randomUUID().toString();
                                break;
                        }
                    }
                }
                // Realm requires the key value at creation for a type with a primary key, so the
                // two createObject forms are chosen by whether a key was found or generated.
                DynamicRealmObject obj = pkValue == null ? db.createObject(objectName) : db.createObject(objectName, pkValue);
                // Every key in json goes through setObjectValue, including the key field itself. A
                // conversion failure inside it is logged and skipped, so the insert still commits
                // with that field left at its default.
                Iterator<String> fields = json.keys();
                while (fields.hasNext()) {
                    String key = fields.next();
                    setObjectValue(db, schema, obj, key, json.get(key));
                }
                // success is reported only after the commit has gone through.
                db.commitTransaction();
                result.success();

            } catch (Exception e) {
                db.cancelTransaction();
                result.error(e.getLocalizedMessage());
                DebugLog.d(TAG, e.getLocalizedMessage());
            } finally {
                closeRealm(db);
            }
        });
    }

    /**
     * True while the handle is open; a null handle counts as not running.
     */
    public boolean isRunning(DynamicRealm db) {
        return (db != null && !db.isClosed());
    }

    /**
     * Builds a new formatter on each call, so none is shared between the background threads that
     * parse dates. From API 24 (N) the pattern includes a UTC offset such as +02:00. Older
     * versions use the pattern without it, read the text in the device's default time zone and
     * ignore any trailing offset, because parse(String) doesn't have to use the whole text.
     */
    public SimpleDateFormat jsonDateFormat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        }
        else {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
    }

    /**
     * Reports false both when the type is missing and when the schema can't be read.
     */
    public boolean objectExists(String objectName) {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema schema = db.getSchema();
            boolean exists = schema.contains(objectName);
            closeRealm(db);
            return exists;
        }
        catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        closeRealm(db);
        return false;
    }

    /**
     * False when the type is missing, the field is missing, or the lookup throws.
     */
    public boolean objectHasField(String objectName, String fieldName) {
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        boolean result = false;
        try {
            RealmObjectSchema schema = db.getSchema().get(objectName);
            if (schema != null && schema.hasField(fieldName)) {
                result = true;
            }
        }
        catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        finally {
            closeRealm(db);
        }
        return result;
    }

    /**
     * Converts each element of a list of records of type objectName to JSON, using that type's
     * schema for every element. An unknown type returns an empty array. When
     * returnFirstLevelReferences is true, each element's link and list fields come out as empty
     * placeholders.
     */
    public JSONArray realmListToJSON(RealmList list, String objectName, Boolean returnFirstLevelReferences) {
        JSONArray result = new JSONArray();
        DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
        RealmSchema realmSchema = db.getSchema();
        RealmObjectSchema objectSchema = realmSchema.get(objectName);
        if (objectSchema == null) {
            closeRealm(db);
            return result;
        }
        for (int i = 0; i < list.size(); i++) {
            result.put(realmObjectToJSON((DynamicRealmObject) list.get(i), objectSchema, realmSchema, returnFirstLevelReferences));
        }
        closeRealm(db);
        return result;
    }

    // Relations are expanded only while returnFirstLevelReferences is false; nested levels get empty placeholders.
    private JSONObject realmObjectToJSON(DynamicRealmObject obj, RealmObjectSchema realmObjectSchema, RealmSchema realmSchema, Boolean returnFirstLevelReferences) {
        JSONObject result = new JSONObject();
        for (String field : realmObjectSchema.getFieldNames()) {
            try {
                // Field types without a case here are left out of the JSON entirely.
                switch (realmObjectSchema.getFieldType(field)) {
                    case FLOAT:
                        result.put(field, obj.getFloat(field));
                        break;
                    case DOUBLE:
                        result.put(field, obj.getDouble(field));
                        break;
                    case STRING:
                        result.put(field, obj.getString(field));
                        break;
                    case DATE:
                        result.put(field, obj.getDate(field));
                        break;
                    case BOOLEAN:
                        result.put(field, obj.getBoolean(field));
                        break;
                    case BINARY:
                        byte[] blob = obj.getBlob(field);
                        // The blob is turned back into text with the platform's default charset,
                        // mirroring the getBytes call in setObjectValue.
                        result.put(field, blob == null ? null : new String(blob));
                        break;
                    case INTEGER:
                        result.put(field, obj.getInt(field));
                        break;
                    case LIST:
                        if (!returnFirstLevelReferences) {
                            RealmList<DynamicRealmObject> list = obj.getList(field);
                            if (list.size() > 0) {
                                DynamicRealmObject first = list.first();
                                // The list's element type is taken from its first element, and
                                // true is passed down so the nested records' own relations stay as
                                // placeholders.
                                result.put(field, realmListToJSON(obj.getList(field), first.getType(), true));
                            }
                            else {
                                result.put(field, new JSONArray());
                            }
                        }
                        else {
                            result.put(field, new JSONArray());
                        }
                        break;
                    case OBJECT:
                        if (!returnFirstLevelReferences) {
                            DynamicRealmObject relation = obj.getObject(field);
                            // An unset link gives null here, so relation.getType() throws and the
                            // catch below writes JSON null for this field.
                            result.put(field, realmObjectToJSON(relation, realmSchema.get(relation.getType()), realmSchema, true));
                        }
                        else {
                            result.put(field, new JSONObject());
                        }
                        break;
                }
            } catch (Exception e) {
                // A field that fails to convert is still written, as JSON null, so every schema
                // field appears in the output.
                try {
                    result.put(field, JSONObject.NULL);
                } catch (Exception exception) {
                    DebugLog.d(TAG, exception.getLocalizedMessage());
                }
                DebugLog.d(TAG, e.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * Writes one JSON value into a field, converting by the field's schema type. Numbers can
     * arrive as text or as JSON numbers: "3.5" into a FLOAT field becomes 3.5f, and 42 into an
     * INTEGER field becomes 42L. LIST and OBJECT values must be reference objects of the form
     * getDynamicObjects and getDynamicObject read. Conversion failures are logged and the field is
     * left unchanged, so the caller's transaction continues.
     */
    private void setObjectValue(DynamicRealm db, RealmObjectSchema schema, DynamicRealmObject obj, String key, Object value) {
        // This lookup sits outside the try, so an exception from it reaches the caller's catch and
        // rolls back the whole insert or update.
        RealmFieldType type = schema.getFieldType(key);
        try {
            switch (type) {
                case FLOAT:
                    obj.setFloat(key, value.getClass() == String.class ? Float.parseFloat(value.toString()) : ((Number) value).floatValue());
                    break;
                case DOUBLE:
                    obj.setDouble(key, value.getClass() == String.class ? Double.parseDouble(value.toString()) : ((Number) value).doubleValue());
                    break;
                case STRING:
                    obj.setString(key, value.toString());
                    break;
                case DATE:
                    obj.setDate(key, jsonDateFormat().parse(value.toString()));
                    break;
                case BOOLEAN:
                    // Only a real JSON boolean passes this cast; the string "true" throws
                    // ClassCastException, which is logged and the field is skipped.
                    obj.setBoolean(key, (Boolean) value);
                    break;
                case BINARY:
                    // The value's text form is stored as bytes, so a JSON object is stored as its
                    // serialized text.
                    obj.setBlob(key, value.toString().getBytes());
                    break;
                case INTEGER:
                    obj.setLong(key, value.getClass() == String.class ? Long.parseLong(value.toString()) : ((Number) value).longValue());
                    break;
                case LIST:
                    obj.setList(key, getDynamicObjects(db, (JSONObject) value));
                    break;
                case OBJECT:
                    obj.setObject(key, getDynamicObject(db, (JSONObject) value));
                    break;
            }
        } catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Deletes the records that match where. The select runs on a background thread and the delete
     * runs inside its callback on that same thread. An empty match still commits and reports
     * success.
     */
    public void remove(final String objectName, final JSONArray where, RealmController.RealmQueryResult onChangeResult) {
        select(objectName, where, null, new RealmSelectQueryResult() {
            @Override
            public void success(RealmResults<DynamicRealmObject> result) {

                // The results still belong to select's Realm, which stays open until this callback
                // returns, so the delete must run here and not after the callback.
                DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
                try {
                    db.beginTransaction();
                    result.deleteAllFromRealm();
                    db.commitTransaction();
                    onChangeResult.success();
                }
                catch (Exception e) {
                    db.cancelTransaction();
                    DebugLog.d(TAG, e.getLocalizedMessage());
                    onChangeResult.error(e.getLocalizedMessage());
                }
                finally {
                    closeRealm(db);
                }
            }

            @Override
            public void error(String message) {
                onChangeResult.error(message);
            }
        });
    }

    /**
     * Empties one type on a background thread and keeps the type in the schema; an unknown type
     * name makes delete throw, which is rolled back and reported as an error.
     */
    public void removeAll(final String objectName, final RealmController.RealmQueryResult result) {
        AsyncTask.execute(() -> {
            DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                db.beginTransaction();
                db.delete(objectName);
                db.commitTransaction();
                result.success();
            }
            catch (Exception e) {
                db.cancelTransaction();
                DebugLog.d(TAG, e.getLocalizedMessage());
                result.error(e.getLocalizedMessage());
            }
            finally {
                closeRealm(db);
            }
        });
    }

    /**
     * Runs a query on a background thread and hands the live results to the callback. Each entry
     * of whereClause is either one clause object or an array of clauses that becomes a bracketed
     * group. For example, [{status equalTo open}, {"type":"or"}, [{a}, {"type":"and"}, {b}]]
     * matches status = open OR (a AND b). An empty whereClause matches every record of the type.
     */
    public void select(final String objectName, final JSONArray whereClause, final JSONObject sortClause,  final RealmSelectQueryResult result) {
        AsyncTask.execute(() -> {
            DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                RealmObjectSchema realmObjectSchema = db.getSchema().get(objectName);
                RealmQuery<DynamicRealmObject> select = db.where(objectName);
                for (int i = 0; i < whereClause.length(); i++) {
                    // The class is compared exactly, so entries that are neither JSONObject nor
                    // JSONArray, such as bare strings, are skipped.
                    Class clazz = whereClause.get(i).getClass();
                    if (clazz.equals(JSONObject.class)) {
                        select = QueryBuilder(select, whereClause.getJSONObject(i), realmObjectSchema);
                    } else if (clazz.equals(JSONArray.class)) {
                        // a nested array is applied as one bracketed group
                        JSONArray subWhere = whereClause.getJSONArray(i);
                        for (int j = 0; j < subWhere.length(); j++) {
                            if (subWhere.get(j).getClass().equals(JSONObject.class)) {
                                // The group opens before the first entry and closes after the last
                                // one, and both steps run only when those entries are clause
                                // objects.
                                if (j == 0) {
                                    select = select.beginGroup();
                                }
                                select = QueryBuilder(select, subWhere.getJSONObject(j), realmObjectSchema);
                                if (j == subWhere.length() - 1) {
                                    select = select.endGroup();
                                }
                            }
                        }
                    }
                }
                RealmResults<DynamicRealmObject> realmResults = select.findAll();
                // The sort clause must carry both "field" and "sort"; a missing key throws
                // JSONException and turns the whole select into an error.
                if (sortClause != null) {
                    String sortField = sortClause.getString(QUERY_FIELD);
                    realmResults = realmResults.sort(sortField, QUERY_SORT_DESC.equalsIgnoreCase(sortClause.getString(QUERY_SORT)) ? Sort.DESCENDING : Sort.ASCENDING);
                }
                // The callback runs before the Realm is closed, which keeps realmResults readable
                // during it; afterwards the results can't be used.
                result.success(realmResults);
                closeRealm(db);
            }
            catch (Exception e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                closeRealm(db);
                result.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Opens a handle on the file named after this controller; every caller must close it through
     * closeRealm. Realm.init runs on each call, and DynamicRealm.getInstance counts open handles
     * per thread, so nested opens on one thread share a single Realm.
     */
    public DynamicRealm startRealm(Context context) {
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder().name(getRealmName() + REALM_EXTENSION).build();
        return DynamicRealm.getInstance(config);
    }

    /**
     * Applies the key and value pairs in changes to every record that matches where, all in one
     * transaction, after select has found them on its background thread. Each value is converted
     * as in insert, so {"status":"closed"} sets the text field status on every match.
     */
    public void update(String objectName, JSONObject changes, JSONArray where, RealmQueryResult onChangeResult) {
        select(objectName, where, null, new RealmSelectQueryResult() {
            @Override
            public void success(RealmResults<DynamicRealmObject> result) {
                if (result != null) {
                    DynamicRealm db = startRealm(AWContainerApp.Application.getApplicationContext());
                    try {
                        RealmObjectSchema schema = db.getSchema().get(objectName);
                        // The return still runs the finally block, so the Realm opened above is
                        // closed.
                        if (schema == null) {
                            onChangeResult.error("Schema is null");
                            return;
                        }
                        db.beginTransaction();
                        // A field that fails to convert is skipped by setObjectValue, so the
                        // commit still goes through with the other changes applied.
                        for (int i = 0; i < result.size(); i++) {
                            DynamicRealmObject obj = result.get(i);
                            Iterator<String> fields = changes.keys();
                            while (fields.hasNext()) {
                                String key = fields.next();
                                setObjectValue(db, schema, obj, key, changes.get(key));
                            }
                        }
                        db.commitTransaction();
                        onChangeResult.success();

                    }
                    catch (Exception e) {
                        db.cancelTransaction();
                        DebugLog.d(TAG, e.getLocalizedMessage());
                        onChangeResult.error(e.getLocalizedMessage());
                    }
                    finally {
                        closeRealm(db);
                    }
                    return;
                }
                // Reached only when select hands over no results; it reports success without a
                // write.
                onChangeResult.success();
            }

            @Override
            public void error(String message) {
                onChangeResult.error(message);
            }
        });
    }
}
