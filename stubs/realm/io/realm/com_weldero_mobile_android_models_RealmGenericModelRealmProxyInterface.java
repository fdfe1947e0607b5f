/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

/** The accessor interface that Realm's annotation processor makes for RealmGenericModel. */
public interface com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface {
    String realmGet$appName();
    void realmSet$appName(String value);
    String realmGet$identifier();
    void realmSet$identifier(String value);
    String realmGet$json();
    void realmSet$json(String value);
}
