/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

/** The field types that the app's schema uses; every integer type is stored as INTEGER. */
public enum RealmFieldType {
    INTEGER,
    BOOLEAN,
    STRING,
    BINARY,
    DATE,
    FLOAT,
    DOUBLE,
    OBJECT,
    LIST
}
