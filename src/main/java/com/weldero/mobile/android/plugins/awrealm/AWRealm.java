/*
 * Routes Cordova actions to AWRealmImpl methods through an enum whose constant names equal the
 * action strings. execute casts the host to AppViewActivity, looks up the constant with valueOf
 * and dispatches to it. An unknown name makes valueOf throw IllegalArgumentException, which is
 * logged and turned into a false return.
 */
package com.weldero.mobile.android.plugins.awrealm;

import android.util.Log;

import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

public class AWRealm extends CordovaPlugin {
    private static final String TAG = "AWRealm";

    /* Each constant's name is the Cordova action it handles */
    private enum RealmOperation {

        start_realm(AWRealmImpl::startRealm),
        get_all_object_names(AWRealmImpl::getAllObjectNames),
        object_exists(AWRealmImpl::objectExists),
        create_object(AWRealmImpl::createRealmObject),
        add_field(AWRealmImpl::addField),
        add_fields(AWRealmImpl::addFields),
        describe_object(AWRealmImpl::describeObject),
        object_has_field(AWRealmImpl::objectHasField),
        get_field_type(AWRealmImpl::getFieldType),
        insert(AWRealmImpl::insert),
        remove_all(AWRealmImpl::removeAll),
        remove(AWRealmImpl::remove),
        select(AWRealmImpl::select),
        update(AWRealmImpl::update);

        /**
         * Matches the signature of AWRealmImpl's public methods with the instance as first
         * parameter, so each constant can take an unbound method reference such as
         * AWRealmImpl::insert.
         */
        interface RealmOperationHandler {
            void invoke(
                    AWRealmImpl inst,
                    AppViewActivity activity,
                    CordovaArgs args,
                    CallbackContext context);
        }

        private final RealmOperationHandler handler;

        RealmOperation(RealmOperationHandler fh) {
            this.handler = fh;
        }

        /**
         * A fresh AWRealmImpl is made for each call; it has no instance fields, so nothing carries
         * over between actions.
         */
        private void dispatch (
                AppViewActivity activity,
                CordovaArgs args,
                CallbackContext context) {
            handler.invoke(
                    new AWRealmImpl(),
                    activity,
                    args,
                    context
            );
        }

    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callback) {
        AppViewActivity activity = (AppViewActivity)cordova.getActivity();
        try {
            // valueOf needs an exact, case-sensitive match: "remove_all" finds remove_all, but
            // "removeAll" throws.
            RealmOperation op = RealmOperation.valueOf(action);
            op.dispatch(activity, args, callback);
            return true;
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, ex.getLocalizedMessage());
            return false;
        }
    }
}
