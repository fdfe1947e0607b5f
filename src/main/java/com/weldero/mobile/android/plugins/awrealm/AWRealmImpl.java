/*
 * Carries out each Realm action for the Cordova bridge. Every method posts a lambda to the
 * activity's UI thread, reads its arguments by position from CordovaArgs and calls the matching
 * RealmController method. Write operations pass a RealmQueryResult whose error and success map
 * straight onto the CallbackContext. Reads such as describeObject return a value that is sent at
 * once. A JSONException from reading arguments is logged, and its message is sent as the error.
 */
package com.weldero.mobile.android.plugins.awrealm;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.appControllers.RealmController;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.DynamicRealmObject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWRealmImpl {
    private static final String TAG = "AWRealmImpl";
    /**
     * Arguments: [objectName, field definition object]. The reply is sent from the
     * RealmQueryResult callback rather than from the lambda itself.
     */
    public void addField(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final JSONObject json = args.getJSONObject(1);
                activity.getRealmController().addField(objectName, json, new RealmController.RealmQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);
                    }
                    @Override
                    public void success() {
                        context.success();
                    }
                });
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Plural form of addField: args[1] must be a JSON array, which is handed to addFields
     * unchanged.
     */
    public void addFields(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final JSONArray json = args.getJSONArray(1);
                activity.getRealmController().addFields(objectName, json, new RealmController.RealmQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);
                    }
                    @Override
                    public void success() {
                        context.success();
                    }
                });
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Only args[0], the object name, is read; the reply comes from the RealmQueryResult callback.
     */
    public void createRealmObject(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                activity.getRealmController().createRealmObject(objectName, new RealmController.RealmQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);

                    }
                    @Override
                    public void success() {
                        context.success();
                    }
                });
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * The value returned by describeObject is passed straight to context.success.
     */
    public void describeObject(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                context.success(activity.getRealmController().describeObject(objectName));
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * The only method without a try block: it reads no arguments, so no JSONException can come
     * from them.
     */
    public void getAllObjectNames(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            JSONArray json = activity.getRealmController().getAllObjectNames();
            context.success(json);
        });
    }

    /**
     * Arguments: [objectName, fieldName]; the field type returned by the controller is sent as the
     * success value.
     */
    public void getFieldType(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final String fieldName = args.getString(1);
                context.success(activity.getRealmController().getFieldType(objectName, fieldName));
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Arguments: [objectName, record object]; both must be present, or getString or getJSONObject
     * fails before insert runs.
     */
    public void insert(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final JSONObject json = args.getJSONObject(1);
                activity.getRealmController().insert(objectName, json, new RealmController.RealmQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);
                    }
                    @Override
                    public void success() {
                        context.success();
                    }
                });
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * CallbackContext.success has no boolean overload, so the boolean is wrapped in a PluginResult
     * and reaches JavaScript as true or false. Unlike the other methods, this one catches any
     * Exception, so a failure inside objectExists is also sent as an error.
     */
    public void objectExists(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, activity.getRealmController().objectExists(objectName));
                context.sendPluginResult(pluginResult);
            } catch (Exception ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Same boolean reply as objectExists, for [objectName, fieldName]; here only JSONException is
     * caught.
     */
    public void objectHasField(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final String fieldName = args.getString(1);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, activity.getRealmController().objectHasField(objectName, fieldName));
                context.sendPluginResult(pluginResult);
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Arguments: [objectName, JSON array]; the array is handed to RealmController.remove
     * unchanged.
     */
    public void remove(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final JSONArray json = args.getJSONArray(1);
                activity.getRealmController().remove(objectName, json, new RealmController.RealmQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);
                    }
                    @Override
                    public void success() {
                        context.success();
                    }
                });
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Arguments: [objectName]; the reply comes from the RealmQueryResult callback.
     */
    public void removeAll(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                activity.getRealmController().removeAll(objectName, new RealmController.RealmQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);
                    }
                    @Override
                    public void success() {
                        context.success();
                    }
                });
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Arguments: [objectName, fieldNames array, optional object]; a null or missing third entry
     * passes null to select.
     */
    public void select(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final JSONArray fieldNames = args.getJSONArray(1);

                final JSONObject json;
                if (!args.isNull(2))
                    json = args.getJSONObject(2);
                else
                    json = null;

                activity.getRealmController().select(objectName, fieldNames, json, new RealmController.RealmSelectQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);
                    }
                    @Override
                    public void success(RealmResults<DynamicRealmObject> results) {
                        try {
                            // realmListToJSON is called with a RealmList, so the RealmResults are
                            // copied into one first. This callback needs its own try because the
                            // outer catch only handles JSONException.
                            RealmList<DynamicRealmObject> list = new RealmList<DynamicRealmObject>();
                            list.addAll(results);	
                            context.success(activity.getRealmController().realmListToJSON(list, objectName, false));
                        } catch (Exception e) {
                            DebugLog.d(TAG, e.getLocalizedMessage());
                            context.error(e.getLocalizedMessage());
                        }
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                context.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Does no Realm work: it only answers success, so calling start_realm leaves the store
     * untouched.
     */
    public void startRealm(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
		context.success();
            } catch (Exception ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Arguments: [objectName, updates object, where array]. All three are required, and a missing
     * one fails with a JSONException before RealmController.update runs.
     */
    public void update(final AppViewActivity activity, final CordovaArgs args, final CallbackContext context) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                final JSONObject updates = args.getJSONObject(1);
                final JSONArray where = args.getJSONArray(2);
                activity.getRealmController().update(objectName, updates, where, new RealmController.RealmQueryResult() {
                    @Override
                    public void error(String message) {
                        context.error(message);
                    }
                    @Override
                    public void success() {
                        context.success();
                    }
                });
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
                context.error(ex.getLocalizedMessage());
            }
        });
    }

}
