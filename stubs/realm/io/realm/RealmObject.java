/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

/** Base class of the app's model classes; the app calls none of its members. */
public abstract class RealmObject {
}
