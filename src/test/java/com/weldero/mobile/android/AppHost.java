package com.weldero.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, done by the least code: starts the manifest's launcher activity in the application that
 * Robolectric booted from the manifest, runs the main looper on (with real time for the background tasks),
 * brings up each activity the app starts, and reads what the screen shows.
 */
public class AppHost {
    public Activity top;

    /** Grants what a user allows at the first start, then starts the manifest's launcher activity. */
    public AppHost launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that an intent names, as Android would. */
    public AppHost start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
        top = controller.setup().get();
        return this;
    }

    /** Runs the main looper on for the given time, starting each activity that the app starts meanwhile. */
    public AppHost run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) start(next);
        }
        return this;
    }

    /** The visible texts and buttons of the top activity and of a dialog that shows over it, one a line. */
    public String screen() {
        StringBuilder out = new StringBuilder(top.getClass().getSimpleName()).append('\n');
        read(top.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) read(d.getWindow().getDecorView(), out.append("-- dialog --\n"));
        return out.toString();
    }

    private static void read(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof EditText) out.append("[field: ").append(((EditText) v).getText()).append(" | ").append(((EditText) v).getHint()).append("]\n");
        else if (v instanceof Button) out.append("[button: ").append(((Button) v).getText()).append("]\n");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        else if (v instanceof ImageButton) out.append("[image button: ").append(v.getContentDescription() != null ? v.getContentDescription()
                : v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "").append("]\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) read(((ViewGroup) v).getChildAt(i), out);
    }
}
