/*
 * Stores a JSON string with an app name and identifier as a Realm object. The public getters and
 * setters delegate to the realmGet$/realmSet$ accessors, which Realm's proxy subclass overrides to
 * read and write the database for managed objects. On an unmanaged instance they use the plain
 * fields.
 */
package com.weldero.mobile.android.models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface;

public class RealmGenericModel extends RealmObject implements com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface {

    private String appName;
    private String identifier;
    private String json;

    /**
     * Only a proxy instance gets its object context injected; a plain new instance stays
     * unmanaged.
     */
    public RealmGenericModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getAppName() {
        return realmGet$appName();
    }

    public String getIdentifier() {
        return realmGet$identifier();
    }

    public String getJson() {
        return realmGet$json();
    }

    public void setAppName(String appName) {
        realmSet$appName(appName);
    }

    public void setIdentifier(String identifier) {
        realmSet$identifier(identifier);
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    @Override
    public String realmGet$appName() {
        return this.appName;
    }

    @Override
    public String realmGet$identifier() {
        return this.identifier;
    }

    @Override
    public String realmGet$json() {
        return this.json;
    }

    public void realmSet$appName(String value) {
        this.appName = value;
    }

    public void realmSet$identifier(String value) {
        this.identifier = value;
    }

    public void realmSet$json(String value) {
        this.json = value;
    }
}
