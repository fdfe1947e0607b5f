package integrity.device.checks;

import com.weldero.mobile.android.activities.StartupActivity;

/**
 * Root detection for the device snapshot; the rule is StartupActivity's.
 */
public class JailbreakChecker {

    public static boolean isJailbroken() {
        return StartupActivity.isRooted();
    }
}
