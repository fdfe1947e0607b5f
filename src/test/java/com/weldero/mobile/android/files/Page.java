package com.weldero.mobile.android.files;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.Bridge;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An app's page calling plugins through the bridge and waiting for their answers. */
final class Page {
    final AppHost host;
    final Bridge bridge;

    Page(AppHost host) throws Exception {
        this.host = host;
        this.bridge = new Bridge(host.top);
    }

    /** Calls an action and returns its replies up to the last one (the one that keeps no callback). */
    List<Bridge.Reply> replies(String service, String action, Object... args) throws Exception {
        return await(bridge.exec(service, action, args));
    }

    /** The replies to a call made before, up to the last one. */
    List<Bridge.Reply> await(String id) throws Exception {
        List<Bridge.Reply> out = new ArrayList<>();
        for (int t = 0; t < 15000; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
            for (Bridge.Reply r : bridge.replies(id)) {
                out.add(r);
                if (!r.keep) return out;
            }
        }
        throw new AssertionError(id + " gave no last reply: " + out);
    }

    /** The last reply of an action. */
    Bridge.Reply call(String service, String action, Object... args) throws Exception {
        List<Bridge.Reply> r = replies(service, action, args);
        return r.get(r.size() - 1);
    }
}
