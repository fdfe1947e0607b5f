/*
 * Holds the parts of a login URL setup (client id, base URL, query string and resource id) and
 * never hands out null, because each getter turns a null field into "".
 */
package com.weldero.mobile.android.models;

public class OtdsLoginUrlModel{

    private static final String TAG = OtdsLoginUrlModel.class.getSimpleName();

    private String clientId;
    private String loginUrl;
    private String loginUrlQueryString;
    private String resourceId;

    public OtdsLoginUrlModel() {
        reset();
    }

    public String getClientId() {

        return this.clientId == null ? "" : this.clientId;
    }

    public String getLoginUrl() {

        return this.loginUrl == null ? "" : this.loginUrl;
    }

    public String getLoginUrlQueryString() {

        return this.loginUrlQueryString == null ? "" : this.loginUrlQueryString;
    }

    public String getResourceId() {

        return this.resourceId == null ? "" : this.resourceId;
    }

    /**
     * Clears only loginUrl and clientId; the query string and resource id keep whatever was last
     * set.
     */
    public void reset() {

        this.loginUrl = "";
        this.clientId = "";
    }

    /**
     * Null is accepted here because the getter masks it as "".
     */
    public void setClientId(String clientId){

        this.clientId = clientId;
    }

    public void setLoginUrl(String loginUrl){

        this.loginUrl = loginUrl;
    }

    public void setLoginUrlQueryString(String loginUrlQueryString){

        this.loginUrlQueryString = loginUrlQueryString;
    }

    public void setResourceId(String resourceId){

        this.resourceId = resourceId;
    }
}
