package com.weldero.mobile.android.activities;

import android.content.Context;
import android.content.Intent;

public class AppViewActivity9 extends AppViewActivity {
    @Override
    public void activityResult(int i, int i2, Intent intent) {
        super.activityResult(i, i2, intent);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
