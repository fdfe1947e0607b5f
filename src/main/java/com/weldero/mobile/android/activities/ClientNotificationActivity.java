/*
 * An Android activity whose onCreate only calls the base Activity and sets no content view.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;

public class ClientNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
