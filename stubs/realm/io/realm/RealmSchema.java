/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

/** The classes of an open realm; changes need a write transaction. */
public class RealmSchema {

    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    public boolean contains(String className) {
        realm.checkOpen();
        return realm.store.cls(className) != null;
    }

    public RealmObjectSchema create(String className) {
        realm.checkOpen();
        realm.store.createClass(className);
        return new RealmObjectSchema(realm, className);
    }

    /** The class's schema, or null when there is no such class. */
    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(realm, className) : null;
    }

    public Set<RealmObjectSchema> getAll() {
        realm.checkOpen();
        Set<RealmObjectSchema> all = new LinkedHashSet<>();
        for (RealmStore.ClassDef cls : realm.store.classes()) {
            all.add(new RealmObjectSchema(realm, cls.name));
        }
        return all;
    }

    /** Removes the class with all its objects. */
    public void remove(String className) {
        realm.checkOpen();
        realm.store.removeClass(className);
    }
}
