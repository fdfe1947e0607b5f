package com.weldero.mobile.android;

import android.app.Activity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * A web app's side of the Cordova bridge, the host's part: what cordova.js does through the web view's prompt
 * (gap_init, gap:[secret,service,action,callbackId] with the arguments, gap_poll), so that a test calls a plugin as a
 * page would (PluginManager.exec through CordovaBridge) and reads the replies back from the bridge's message queue.
 */
public class Bridge {
    /** One reply as cordova.js would decode it: OK or error, the status, whether the callback is kept, the value. */
    public static class Reply {
        public boolean ok;
        public boolean keep;
        public int status;
        public String callbackId;
        public Object value;

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + status + (keep ? " keep " : " ") + callbackId + " " + value;
        }
    }

    private final CordovaBridge bridge;
    private final String origin;
    private final String secret;
    private final List<Reply> received = new ArrayList<>();
    private int nextId;

    /** The bridge of the Cordova web view that an activity (an app view or the modal app page) holds. */
    public Bridge(Activity activity) throws Exception {
        CordovaWebView webView = null;
        for (Class<?> c = activity.getClass(); webView == null && c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (CordovaWebView.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    webView = (CordovaWebView) f.get(activity);
                    if (webView != null) break;
                }
        Field engineBridge = webView.getEngine().getClass().getDeclaredField("bridge");
        engineBridge.setAccessible(true);
        bridge = (CordovaBridge) engineBridge.get(webView.getEngine());
        origin = webView.getUrl() != null ? webView.getUrl() : "file:///";
        secret = bridge.promptOnJsPrompt(origin, "", "gap_init:0"); // bridge mode 0: replies wait to be polled
    }

    /** Calls a plugin action as cordova.exec does; returns the callback id. */
    public String exec(String service, String action, Object... args) throws JSONException {
        String callbackId = service + (++nextId);
        JSONArray list = new JSONArray();
        for (Object a : args) list.put(a);
        decode(bridge.promptOnJsPrompt(origin, list.toString(), "gap:" + new JSONArray().put(Integer.parseInt(secret))
                .put(service).put(action).put(callbackId)));
        return callbackId;
    }

    /** The replies that reached the bridge for a callback so far (each is handed out once). */
    public List<Reply> replies(String callbackId) {
        decode(bridge.promptOnJsPrompt(origin, "0", "gap_poll:" + secret));
        List<Reply> out = new ArrayList<>();
        for (Iterator<Reply> i = received.iterator(); i.hasNext(); ) {
            Reply r = i.next();
            if (r.callbackId.equals(callbackId)) {
                out.add(r);
                i.remove();
            }
        }
        return out;
    }

    private void decode(String messages) {
        for (int at = 0; messages != null && at < messages.length(); ) {
            int space = messages.indexOf(' ', at);
            int length = Integer.parseInt(messages.substring(at, space));
            String m = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (m.charAt(0) != 'S' && m.charAt(0) != 'F') continue; // a JavaScript statement, not a reply
            Reply r = new Reply();
            r.ok = m.charAt(0) == 'S';
            r.keep = m.charAt(1) == '1';
            int s1 = m.indexOf(' '), s2 = m.indexOf(' ', s1 + 1);
            r.status = Integer.parseInt(m.substring(2, s1));
            r.callbackId = m.substring(s1 + 1, s2);
            r.value = value(m.substring(s2 + 1));
            received.add(r);
        }
    }

    private static Object value(String p) {
        if (p.isEmpty()) return null;
        switch (p.charAt(0)) {
            case 's': return p.substring(1);
            case 't': return true;
            case 'f': return false;
            case 'N': return null;
            case 'n': return Double.valueOf(p.substring(1));
            case '[': case '{':
                try {
                    return new JSONTokener(p).nextValue();
                } catch (JSONException e) {
                    return p;
                }
            default: return p;
        }
    }
}
