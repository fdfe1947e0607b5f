package com.weldero.mobile.android;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the host, doing what Android does at an app's start and Robolectric leaves out by default: the
 * manifest's content providers (FileProvider, FirebaseInitProvider) are installed before Application.onCreate.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        resetSingletons(sandbox);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** A new process for each test, as far as the app's singletons go: each is built again by the next start. */
    private static void resetSingletons(Sandbox sandbox) throws Exception {
        String[] names = {"SessionController", "PrefsController", "MDMPolicyController", "GatewayReachabilityController",
                "LocationController", "AuditRequestController", "AppListController", "NotificationsController",
                "LauncherController", "FileManager"};
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        for (String n : names) {
            java.lang.reflect.Field f = loader.loadClass("com.weldero.mobile.android.appControllers." + n).getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field f = loader.loadClass("com.weldero.mobile.android.models.MdmPolicyDataModel").getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        f = loader.loadClass("androidx.localbroadcastmanager.content.LocalBroadcastManager").getDeclaredField("mInstance");
        f.setAccessible(true); // holds the last test's receivers
        f.set(null, null);
        f = loader.loadClass("androidx.core.content.FileProvider").getDeclaredField("sCache"); // roots in the last test's folders
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
        // The last test's timers stop, and the idle time that AutoLogoutActivity counts starts again.
        f = loader.loadClass("com.weldero.mobile.android.AWContainerApp").getDeclaredField("mSessionController");
        f.setAccessible(true);
        Object session = f.get(null);
        if (session == null) return; // the first test: nothing ran before it
        // Firebase's apps hold the last test's Application; FirebaseInitProvider makes a new one.
        f = loader.loadClass("com.google.firebase.FirebaseApp").getDeclaredField("INSTANCES");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
        for (String[] s : new String[][]{{"FirebaseMessaging", "store"}, {"TopicsStore", "topicsStoreWeakReference"}}) {
            f = loader.loadClass("com.google.firebase.messaging." + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String stop : new String[]{"stopNotificationPollTimer", "stopGatewayReachabilityTimer"}) session.getClass().getMethod(stop).invoke(session);
        Class<?> autoLogout = loader.loadClass("com.weldero.mobile.android.activities.AutoLogoutActivity");
        Object last = autoLogout.getField("sharedInstance").get(null);
        if (last != null) autoLogout.getMethod("stopLogoutTimer").invoke(last);
        for (String[] v : new String[][]{{"previousTime", "0"}, {"TIMER_DURATION", "60000"}}) {
            f = autoLogout.getDeclaredField(v[0]);
            f.setAccessible(true);
            f.set(null, Long.valueOf(v[1]));
        }
    }
}
