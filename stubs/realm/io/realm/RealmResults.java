/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** The objects a query found, valid while their realm is open. */
public class RealmResults<E> extends AbstractList<E> {

    private final DynamicRealm realm;
    private final RealmStore.ClassDef cls;
    private final List<E> items;

    RealmResults(DynamicRealm realm, RealmStore.ClassDef cls, List<E> items) {
        this.realm = realm;
        this.cls = cls;
        this.items = items;
    }

    @Override
    public E get(int location) {
        realm.checkOpen();
        return items.get(location);
    }

    @Override
    public int size() {
        realm.checkOpen();
        return items.size();
    }

    /** A sorted copy; nulls come first in ascending order. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        realm.checkOpen();
        cls.field(fieldName);
        List<E> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> {
            Object x = realm.store.get(((DynamicRealmObject) a).row, fieldName);
            Object y = realm.store.get(((DynamicRealmObject) b).row, fieldName);
            Integer order = x == null || y == null ? Boolean.compare(x != null, y != null) : RealmQuery.compare(x, y);
            int result = order == null ? 0 : order;
            return sortOrder == Sort.DESCENDING ? -result : result;
        });
        return new RealmResults<>(realm, cls, sorted);
    }

    /** Deletes the found objects from the realm; needs a write transaction. */
    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        realm.store.checkWrite();
        boolean any = !items.isEmpty();
        for (E item : items) {
            realm.store.delete(((DynamicRealmObject) item).row);
        }
        items.clear();
        return any;
    }
}
