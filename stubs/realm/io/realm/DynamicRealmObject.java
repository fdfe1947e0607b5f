/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One stored object, read and written by field name; writes need a write transaction. */
public class DynamicRealmObject {

    final DynamicRealm realm;
    final RealmStore.Row row;

    DynamicRealmObject(DynamicRealm realm, RealmStore.Row row) {
        this.realm = realm;
        this.row = row;
    }

    /** A value as the given field type keeps it; used for primary keys. */
    static Object convert(RealmFieldType type, Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case INTEGER:
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case STRING:
                return value.toString();
            default:
                throw new IllegalArgumentException("A primary key must be a STRING or INTEGER field, not " + type);
        }
    }

    private Object value(String field, RealmFieldType type) {
        realm.checkOpen();
        RealmFieldType actual = row.cls.field(field).type;
        if (actual != type) {
            throw new IllegalArgumentException("Field '" + field + "' is a " + actual + " field, not " + type);
        }
        return realm.store.get(row, field);
    }

    private Object nonNull(String field, RealmFieldType type) {
        Object value = value(field, type);
        if (value == null) {
            throw new IllegalStateException("Field '" + field + "' is null");
        }
        return value;
    }

    private void set(String field, RealmFieldType type, Object value) {
        value(field, type);
        if (field.equals(row.cls.primaryKey)) {
            throw new IllegalArgumentException("Primary key field '" + field + "' cannot be changed after object was created.");
        }
        realm.store.set(row, field, value);
    }

    public byte[] getBlob(String fieldName) {
        byte[] value = (byte[]) value(fieldName, RealmFieldType.BINARY);
        return value == null ? null : value.clone();
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) nonNull(fieldName, RealmFieldType.BOOLEAN);
    }

    public Date getDate(String fieldName) {
        Date value = (Date) value(fieldName, RealmFieldType.DATE);
        return value == null ? null : new Date(value.getTime());
    }

    public double getDouble(String fieldName) {
        return (Double) nonNull(fieldName, RealmFieldType.DOUBLE);
    }

    public float getFloat(String fieldName) {
        return (Float) nonNull(fieldName, RealmFieldType.FLOAT);
    }

    public int getInt(String fieldName) {
        return (int) (long) (Long) nonNull(fieldName, RealmFieldType.INTEGER);
    }

    public RealmList<DynamicRealmObject> getList(String fieldName) {
        // Realm returns a managed list backed by the field, but this stub builds a detached copy,
        // so adding to or removing from the returned list changes nothing stored; setList is the
        // only way to write the field here.
        RealmList<DynamicRealmObject> list = new RealmList<>();
        synchronized (realm.store) {
            List<?> rows = (List<?>) value(fieldName, RealmFieldType.LIST);
            if (rows != null) {
                for (Object linked : rows) {
                    list.add(new DynamicRealmObject(realm, (RealmStore.Row) linked));
                }
            }
        }
        return list;
    }

    public DynamicRealmObject getObject(String fieldName) {
        RealmStore.Row linked = (RealmStore.Row) value(fieldName, RealmFieldType.OBJECT);
        return linked == null ? null : new DynamicRealmObject(realm, linked);
    }

    public String getString(String fieldName) {
        return (String) value(fieldName, RealmFieldType.STRING);
    }

    /** The name of the object's class. */
    public String getType() {
        return row.cls.name;
    }

    public void setBlob(String fieldName, byte[] value) {
        set(fieldName, RealmFieldType.BINARY, value == null ? null : value.clone());
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, RealmFieldType.BOOLEAN, value);
    }

    public void setDate(String fieldName, Date value) {
        set(fieldName, RealmFieldType.DATE, value == null ? null : new Date(value.getTime()));
    }

    public void setDouble(String fieldName, double value) {
        set(fieldName, RealmFieldType.DOUBLE, value);
    }

    public void setFloat(String fieldName, float value) {
        set(fieldName, RealmFieldType.FLOAT, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, RealmFieldType.INTEGER, (long) value);
    }

    public void setLong(String fieldName, long value) {
        set(fieldName, RealmFieldType.INTEGER, value);
    }

    public void setString(String fieldName, String value) {
        set(fieldName, RealmFieldType.STRING, value);
    }

    public void setList(String fieldName, RealmList<DynamicRealmObject> list) {
        String link = row.cls.field(fieldName).link;
        List<RealmStore.Row> rows = new ArrayList<>();
        for (DynamicRealmObject object : list) {
            checkLink(fieldName, link, object);
            rows.add(object.row);
        }
        set(fieldName, RealmFieldType.LIST, rows);
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        if (value != null) {
            checkLink(fieldName, row.cls.field(fieldName).link, value);
        }
        set(fieldName, RealmFieldType.OBJECT, value == null ? null : value.row);
    }

    private void checkLink(String fieldName, String link, DynamicRealmObject object) {
        if (object.realm.store != realm.store || object.row.deleted || !object.getType().equals(link)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' takes live objects of '" + link + "' from the same realm");
        }
    }
}
