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
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, done by the least code: starts the manifest's launcher activity in the application that
 * Robolectric booted from the manifest, runs the main looper on (with real time for the background tasks), brings up
 * each activity the app starts and returns each result to the activity that asked for it, and reads the screen.
 */
public class AppHost {
    public Activity top;
    private final Deque<Entry> stack = new ArrayDeque<>();

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** Grants what a user allows at the first start, then starts the manifest's launcher activity. */
    public AppHost launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that an intent names, as Android would: the one below pauses and stops. */
    public AppHost start(Intent intent) throws Exception {
        return start(intent, -1);
    }

    private AppHost start(Intent intent, int requestCode) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
            for (Entry e : stack)
                if (e.controller.get().getClass().getName().equals(intent.getComponent().getClassName())) return toFront(e, intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) finish(stack.pop());
        else if (!stack.isEmpty()) stop(stack.peek());
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(new Entry(Robolectric.buildActivity(c, intent), requestCode));
        top = stack.peek().controller.setup().get();
        return this;
    }

    /** An activity already in the task comes to the front with the new intent, as FLAG_ACTIVITY_REORDER_TO_FRONT asks. */
    private AppHost toFront(Entry e, Intent intent) {
        if (stack.peek() == e) e.controller.pause();
        else {
            stop(stack.peek());
            stack.remove(e);
            stack.push(e);
        }
        e.controller.newIntent(intent);
        if (e.stopped) e.controller.restart().start();
        e.controller.resume();
        e.stopped = false;
        top = e.controller.get();
        return this;
    }

    /** Runs the main looper on for the given time. Each activity that the app starts comes up; one that finishes
     *  goes, and the one below gets its result and comes back. */
    public AppHost run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
            Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>(); // handed out newest first
            boolean clearsTask = false;
            for (ShadowActivity.IntentForResult n; (n = shadowOf(top).getNextStartedActivityForResult()) != null; started.push(n))
                clearsTask |= (n.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            // A finishing top goes first, so that what the one below started comes up over that one; a new task
            // clears them all anyway.
            if (!clearsTask && top.isFinishing() && stack.size() > 1) back();
            for (ShadowActivity.IntentForResult n : started) if (n.intent.getComponent() != null) start(n.intent, n.requestCode);
        }
        return this;
    }

    private void back() throws Exception {
        Entry done = stack.pop();
        int resultCode = shadowOf(top).getResultCode();
        Intent data = shadowOf(top).getResultIntent();
        finish(done);
        top = stack.peek().controller.get();
        if (done.requestCode >= 0) {
            Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onResult.setAccessible(true);
            onResult.invoke(top, done.requestCode, resultCode, data);
        }
        stack.peek().controller.restart().start().resume();
        stack.peek().stopped = false;
    }

    private static void stop(Entry e) {
        if (!e.stopped) e.controller.pause().stop();
        e.stopped = true;
    }

    private static void finish(Entry e) {
        if (e.controller.get().isDestroyed()) return;
        stop(e);
        e.controller.destroy();
    }

    /** The device turns: the top activity is destroyed without finishing and made again. */
    public AppHost rotate() {
        top = stack.peek().controller.recreate().get();
        return this;
    }

    /** The user leaves the app (Home): the top activity pauses and stops; start() brings one back up. */
    public AppHost background() {
        stop(stack.peek());
        return this;
    }

    /** Types into a field of the top activity, as a user would. */
    public AppHost type(int id, String text) {
        ((EditText) top.findViewById(id)).setText(text);
        return this;
    }

    /** Clicks a view of the top activity. */
    public AppHost click(int id) {
        top.findViewById(id).performClick();
        return this;
    }

    private static String name(View v) {
        return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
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
        if (!v.isShown() || v.isLaidOut() && v.getHeight() == 0) return; // a zero height shows nothing
        if (v instanceof EditText) out.append("[field ").append(name(v)).append(": ").append(((EditText) v).getText()).append(" | ").append(((EditText) v).getHint()).append("]\n");
        else if (v instanceof Button) out.append("[button ").append(name(v)).append(": ").append(((Button) v).getText()).append("]\n");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        else if (v instanceof ImageButton) out.append("[image button ").append(name(v))
                .append(v.getContentDescription() != null ? ": " + v.getContentDescription() : "").append("]\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) read(((ViewGroup) v).getChildAt(i), out);
    }
}
