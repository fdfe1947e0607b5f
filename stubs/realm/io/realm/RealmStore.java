/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 *
 * The data of one configured realm file: its classes, fields and objects. It is kept in memory
 * while an instance is open on any thread, and saved as JSON beside the configured name
 * ("<name>.json" in the configured directory) on every committed write transaction.
 */
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every open instance on every thread shares this one in-memory state, so a read sees another
 * thread's uncommitted changes at once, and a cancel rolls them back for all threads. This differs
 * from the Realm library, where each thread's instance reads its own consistent version of the
 * data and sees other threads' writes only after they commit.
 */
final class RealmStore {

    static final class FieldDef {
        final RealmFieldType type;
        final String link;
        boolean indexed;

        FieldDef(RealmFieldType type, String link) {
            this.type = type;
            this.link = link;
        }
    }

    static final class ClassDef {
        final String name;
        final LinkedHashMap<String, FieldDef> fields = new LinkedHashMap<>();
        final List<Row> rows = new ArrayList<>();
        String primaryKey;

        ClassDef(String name) {
            this.name = name;
        }

        FieldDef field(String field) {
            FieldDef def = fields.get(field);
            if (def == null) {
                throw new IllegalArgumentException("Field '" + field + "' does not exist in '" + name + "'");
            }
            return def;
        }
    }

    static final class Row {
        final long id;
        final ClassDef cls;
        final Map<String, Object> values = new HashMap<>();
        boolean deleted;

        Row(long id, ClassDef cls) {
            this.id = id;
            this.cls = cls;
        }
    }

    private static final Map<String, RealmStore> OPEN = new HashMap<>();

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    private int opened;
    private long nextId = 1;
    private LinkedHashMap<String, ClassDef> classes = new LinkedHashMap<>();
    private JSONObject snapshot;

    private RealmStore(File file) {
        this.file = file;
    }

    /** Opens the store of the file, reading it once while any instance of it is open. */
    static RealmStore acquire(File file) {
        synchronized (OPEN) {
            String key = file.getAbsolutePath();
            RealmStore store = OPEN.get(key);
            if (store == null) {
                store = new RealmStore(file);
                if (file.exists()) {
                    try {
                        store.load(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                    } catch (IOException | JSONException e) {
                        throw new IllegalStateException("Cannot read realm file " + file, e);
                    }
                }
                OPEN.put(key, store);
            }
            store.opened++;
            return store;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--opened == 0) {
                OPEN.remove(file.getAbsolutePath());
            }
        }
    }

    // ---- transactions

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
        try {
            synchronized (this) {
                snapshot = save();
            }
        } catch (JSONException e) {
            writeLock.unlock();
            throw new IllegalStateException(e);
        }
    }

    void commit() {
        checkWrite();
        try {
            synchronized (this) {
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                Files.write(file.toPath(), save().toString().getBytes(StandardCharsets.UTF_8));
                snapshot = null;
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot write realm file " + file, e);
        } finally {
            writeLock.unlock();
        }
    }

    void cancel() {
        if (!writeLock.isHeldByCurrentThread()) {
            return;
        }
        try {
            synchronized (this) {
                load(snapshot);
                snapshot = null;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            writeLock.unlock();
        }
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    // ---- schema and objects

    synchronized ClassDef cls(String name) {
        return classes.get(name);
    }

    ClassDef existing(String name) {
        ClassDef cls = cls(name);
        if (cls == null) {
            throw new IllegalArgumentException("Class '" + name + "' does not exist");
        }
        return cls;
    }

    synchronized List<ClassDef> classes() {
        return new ArrayList<>(classes.values());
    }

    synchronized ClassDef createClass(String name) {
        checkWrite();
        if (classes.containsKey(name)) {
            throw new IllegalArgumentException("Class '" + name + "' already exists");
        }
        ClassDef cls = new ClassDef(name);
        classes.put(name, cls);
        return cls;
    }

    synchronized void removeClass(String name) {
        checkWrite();
        for (Row row : new ArrayList<>(existing(name).rows)) {
            delete(row);
        }
        classes.remove(name);
    }

    synchronized List<Row> rows(ClassDef cls) {
        return new ArrayList<>(cls.rows);
    }

    synchronized Row newRow(ClassDef cls) {
        checkWrite();
        if (classes.get(cls.name) != cls) {
            throw new IllegalStateException("Class '" + cls.name + "' was removed");
        }
        Row row = new Row(nextId++, cls);
        cls.rows.add(row);
        return row;
    }

    synchronized Object get(Row row, String field) {
        if (row.deleted) {
            throw new IllegalStateException("The object has been deleted");
        }
        row.cls.field(field);
        return row.values.get(field);
    }

    synchronized void set(Row row, String field, Object value) {
        checkWrite();
        if (row.deleted) {
            throw new IllegalStateException("The object has been deleted");
        }
        row.values.put(field, value);
    }

    /** Removes the object, and every link to it from other objects. */
    synchronized void delete(Row row) {
        checkWrite();
        if (row.deleted) {
            return;
        }
        row.deleted = true;
        row.cls.rows.remove(row);
        for (ClassDef cls : classes.values()) {
            for (Row other : cls.rows) {
                for (Map.Entry<String, Object> entry : other.values.entrySet()) {
                    if (entry.getValue() == row) {
                        entry.setValue(null);
                    } else if (entry.getValue() instanceof List) {
                        ((List<?>) entry.getValue()).removeIf(linked -> linked == row);
                    }
                }
            }
        }
    }

    // ---- JSON form of the file

    private JSONObject save() throws JSONException {
        JSONArray list = new JSONArray();
        for (ClassDef cls : classes.values()) {
            JSONArray fields = new JSONArray();
            for (Map.Entry<String, FieldDef> field : cls.fields.entrySet()) {
                fields.put(new JSONObject().put("name", field.getKey()).put("type", field.getValue().type.name())
                        .put("link", field.getValue().link).put("indexed", field.getValue().indexed));
            }
            JSONArray rows = new JSONArray();
            for (Row row : cls.rows) {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, Object> value : row.values.entrySet()) {
                    values.put(value.getKey(), encode(value.getValue()));
                }
                rows.put(new JSONObject().put("id", row.id).put("values", values));
            }
            list.put(new JSONObject().put("name", cls.name).put("primaryKey", cls.primaryKey)
                    .put("fields", fields).put("objects", rows));
        }
        return new JSONObject().put("nextId", nextId).put("classes", list);
    }

    private static Object encode(Object value) {
        if (value instanceof Row) {
            return ((Row) value).id;
        } else if (value instanceof List) {
            JSONArray ids = new JSONArray();
            for (Object row : (List<?>) value) {
                ids.put(((Row) row).id);
            }
            return ids;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value instanceof Float) {
            return Double.valueOf(value.toString());
        }
        return value;
    }

    private void load(JSONObject json) throws JSONException {
        LinkedHashMap<String, ClassDef> loaded = new LinkedHashMap<>();
        Map<Long, Row> byId = new HashMap<>();
        JSONArray list = json.getJSONArray("classes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            ClassDef cls = new ClassDef(c.getString("name"));
            cls.primaryKey = c.isNull("primaryKey") ? null : c.getString("primaryKey");
            JSONArray fields = c.getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) {
                JSONObject f = fields.getJSONObject(j);
                FieldDef def = new FieldDef(RealmFieldType.valueOf(f.getString("type")), f.isNull("link") ? null : f.getString("link"));
                def.indexed = f.optBoolean("indexed");
                cls.fields.put(f.getString("name"), def);
            }
            JSONArray rows = c.getJSONArray("objects");
            for (int j = 0; j < rows.length(); j++) {
                Row row = new Row(rows.getJSONObject(j).getLong("id"), cls);
                cls.rows.add(row);
                byId.put(row.id, row);
            }
            loaded.put(cls.name, cls);
        }
        for (int i = 0; i < list.length(); i++) {
            ClassDef cls = loaded.get(list.getJSONObject(i).getString("name"));
            JSONArray rows = list.getJSONObject(i).getJSONArray("objects");
            for (int j = 0; j < rows.length(); j++) {
                JSONObject values = rows.getJSONObject(j).getJSONObject("values");
                Row row = cls.rows.get(j);
                for (Map.Entry<String, FieldDef> field : cls.fields.entrySet()) {
                    if (!values.isNull(field.getKey())) {
                        row.values.put(field.getKey(), decode(field.getValue().type, values.get(field.getKey()), byId));
                    }
                }
            }
        }
        classes = loaded;
        nextId = json.getLong("nextId");
    }

    private static Object decode(RealmFieldType type, Object value, Map<Long, Row> byId) throws JSONException {
        switch (type) {
            case INTEGER:
                return ((Number) value).longValue();
            case FLOAT:
                return ((Number) value).floatValue();
            case DOUBLE:
                return ((Number) value).doubleValue();
            case DATE:
                return new Date(((Number) value).longValue());
            case BINARY:
                return Base64.getDecoder().decode(value.toString());
            case OBJECT:
                return byId.get(((Number) value).longValue());
            case LIST:
                List<Row> rows = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    rows.add(byId.get(((JSONArray) value).getLong(i)));
                }
                return rows;
            default:
                return value;
        }
    }
}
