package com.weldero.mobile.android.session;

import android.app.Activity;
import com.weldero.mobile.android.AppHost;

/** Runs the host until the given screen is on top (or a text shows), so that a slow machine only takes longer. */
final class Waits {
    private Waits() {
    }

    static AppHost until(AppHost host, Class<? extends Activity> screen, long maxMillis) throws Exception {
        for (long end = System.currentTimeMillis() + maxMillis; !shows(host, screen) && System.currentTimeMillis() < end; ) host.run(250);
        host.run(300);
        if (!shows(host, screen)) throw new AssertionError("expected " + screen.getSimpleName() + ", shows " + host.screen());
        return host;
    }

    /** A finishing screen is on its way out, not shown. */
    private static boolean shows(AppHost host, Class<? extends Activity> screen) {
        return screen.isInstance(host.top) && !host.top.isFinishing();
    }

    static AppHost untilShown(AppHost host, String text, long maxMillis) throws Exception {
        for (long end = System.currentTimeMillis() + maxMillis; !host.screen().contains(text) && System.currentTimeMillis() < end; ) host.run(250);
        if (!host.screen().contains(text)) throw new AssertionError("expected " + text + ", shows " + host.screen());
        return host;
    }
}
