/*
 * Holds constant API version names, server endpoint paths and query string pieces for requests.
 * Parts in braces, such as {clientId} or {appname}, mark values to replace before use. Query
 * pieces begin with ? or & so they can be appended in order, for example notificationsEndpoint +
 * notificationsQuery + id + notificationsStartQuery + time.
 */
package com.weldero.mobile.android.models;

public class APIModel {

    public static final String REQUEST_VERSION = "version";

    public static final String API_VERSION_4 = "v4";
    /**
     * Used as the fallback when no apiVersion preference is stored; ClientDataModel compares the
     * stored value with API_VERSION_4.
     */
    public static final String defaultApiVersion = "v3";

    public static final String gatewayVersionEndpoint = "/version/api";
    public static final String gatewayLoginEndpoint = "/v3/admin/auth";
    public static final String gatewayClientUpdatePostEndpoint = "/v3/admin/clients";
    public static final String gatewayClientUpdatePutEndpoint = "/v3/admin/clients/{clientId}";
    public static final String mdmPolicyEndpoint = "/v3/mobile/mdm/policy";
    public static final String appEndpoint = "/v3/admin/apps/{appname}";
    public static final String appListEndpoint = "/v3/admin/apps";
    /**
     * Limits the app list to mobile apps for the Android platform.
     */
    public static final String appListQuery = "?type=mobile&platform=ANDROID";
    public static final String notificationsEndpoint = "/v3/notifications";
    public static final String notificationsQuery = "?clientID=";
    public static final String notificationsStartQuery = "&since=";
    public static final String notificationsShortPoll = "&shortPoll=true";
    public static final String auditEndPoint = "/v3/admin/audit";
    public static final String otdsUrlEndpoint = "/v3/admin/auth/loginurl";
    public static final String autoLogout = "/v3/admin/settings/otag.session.autologouttime.interval";
    public static final String autoLogoutFlag = "/v3/admin/settings/otag.session.autologouttime.flag";
    public static final String concurrentSessionsEndpoint = "/v3/admin/concurrentSessions";
    public static final String concurrentSessionFlag = "/v3/admin/settings/otag.concurrent.session.limit.flag";
    /**
     * Ends with a slash, so an identifier is appended directly after it.
     */
    public static final String terminateSessionEndpoint = "/v3/admin/concurrentSessions/terminate/";

    //API V4
    public static final String mobileTokenEndpoint = "/v4/mobile/messaging/{clientid}/tokens";
    public static final String mobileMessageAcknowledgeEndpoint = "/v4/mobile/messaging/acknowledge";

}
