/*
 * Each call returns a fresh, unconfigured AlertDialog.Builder for the given context.
 */
package com.weldero.mobile.android.helpers;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogHelper {

    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context);
    }
}
