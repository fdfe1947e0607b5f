/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm.internal;

/** Implemented by managed model objects; the stand-in manages no model classes. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
