/*
 * Concrete AppViewActivity that hands every activity result unchanged to the parent and returns
 * itself as the Context.
 */
package com.weldero.mobile.android.activities;

import android.content.Context;
import android.content.Intent;

public class AppViewActivity9 extends AppViewActivity {
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        super.activityResult(requestCode, resultCode, data);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
