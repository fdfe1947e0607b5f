package com.weldero.mobile.android.session;

import android.app.Activity;
import com.weldero.mobile.android.AppHost;

/** Runs the host until the given screen is on top (or a text shows), so that a slow machine only takes longer. */
final class Waits {
    private Waits() {
    }

    static AppHost until(AppHost host, Class<? extends Activity> screen, long maxMillis) throws Exception {
        for (long t = 0; t < maxMillis && !screen.isInstance(host.top); t += 250) host.run(250);
        host.run(300);
        if (!screen.isInstance(host.top)) throw new AssertionError("expected " + screen.getSimpleName() + ", shows " + host.screen());
        return host;
    }

    static AppHost untilShown(AppHost host, String text, long maxMillis) throws Exception {
        for (long t = 0; t < maxMillis && !host.screen().contains(text); t += 250) host.run(250);
        if (!host.screen().contains(text)) throw new AssertionError("expected " + text + ", shows " + host.screen());
        return host;
    }
}
