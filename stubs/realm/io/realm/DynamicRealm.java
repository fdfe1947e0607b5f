/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An open realm, reached by class names. getInstance on a thread that already has the file open
 * hands back the same instance with one more reference, so those callers share its transaction;
 * it closes when every reference is closed.
 */
public class DynamicRealm implements Closeable {

    private static final ThreadLocal<Map<String, DynamicRealm>> OPEN = ThreadLocal.withInitial(HashMap::new);

    final RealmStore store;
    private final String path;
    private int references;

    private DynamicRealm(RealmStore store, String path) {
        this.store = store;
        this.path = path;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        String path = configuration.storeFile().getAbsolutePath();
        DynamicRealm realm = OPEN.get().get(path);
        if (realm == null) {
            realm = new DynamicRealm(RealmStore.acquire(configuration.storeFile()), path);
            OPEN.get().put(path, realm);
        }
        realm.references++;
        return realm;
    }

    @Override
    public void close() {
        if (references == 0 || --references > 0) {
            return;
        }
        // a transaction still open when the last reference closes is cancelled
        store.cancel();
        store.release();
        OPEN.get().remove(path);
    }

    public boolean isClosed() {
        return references == 0;
    }

    void checkOpen() {
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(this);
    }

    public DynamicRealmObject createObject(String className) {
        checkOpen();
        RealmStore.ClassDef cls = store.existing(className);
        if (cls.primaryKey != null) {
            throw new IllegalArgumentException("'" + className + "' has a primary key, use 'createObject(String, Object)' instead.");
        }
        return new DynamicRealmObject(this, store.newRow(cls));
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        checkOpen();
        RealmStore.ClassDef cls = store.existing(className);
        if (cls.primaryKey == null) {
            throw new IllegalStateException("'" + className + "' has no primary key");
        }
        Object key = DynamicRealmObject.convert(cls.fields.get(cls.primaryKey).type, primaryKeyValue);
        synchronized (store) {
            for (RealmStore.Row other : store.rows(cls)) {
                if (Objects.equals(key, store.get(other, cls.primaryKey))) {
                    throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                }
            }
            RealmStore.Row row = store.newRow(cls);
            store.set(row, cls.primaryKey, key);
            return new DynamicRealmObject(this, row);
        }
    }

    /** Deletes every object of the class. */
    public void delete(String className) {
        checkOpen();
        store.checkWrite();
        for (RealmStore.Row row : store.rows(store.existing(className))) {
            store.delete(row);
        }
    }

    /** Deletes every object of every class; the schema stays. */
    public void deleteAll() {
        checkOpen();
        store.checkWrite();
        for (RealmStore.ClassDef cls : store.classes()) {
            for (RealmStore.Row row : store.rows(cls)) {
                store.delete(row);
            }
        }
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkOpen();
        return new RealmQuery<>(this, store.existing(className));
    }
}
