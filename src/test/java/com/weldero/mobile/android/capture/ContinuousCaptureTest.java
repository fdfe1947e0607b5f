package com.weldero.mobile.android.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import emc.captiva.mobile.sdk.CameraActivity;
import emc.captiva.mobile.sdk.CaptureHost;
import emc.captiva.mobile.sdk.FrameListener;
import emc.captiva.mobile.sdk.f_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Continuous capture through the SDK's facade, by a screen that takes frames (no class of the app does): refused
 *  without a licence; behind it each frame goes to the screen with its similarity to the previous one until the
 *  screen stops; a back press cancels. */
@RunWith(AppRunner.class)
public class ContinuousCaptureTest {
    /** A screen that analyses frames: it goes on after the first and stops at the second. */
    public static class FramesActivity extends Activity implements FrameListener {
        final List<Object> similarities = new ArrayList<>();
        final List<Integer> cancels = new ArrayList<>();

        @Override
        public ContinuousCaptureResult analyzeFrame(byte[] data, Map<String, Object> extras) {
            similarities.add(extras.get(SIMILARITY_KEY));
            return similarities.size() < 2 ? ContinuousCaptureResult.ContinuousCaptureContinue : ContinuousCaptureResult.ContinuousCaptureStop;
        }

        @Override
        public void onContinuousCaptureCanceled(int reason) {
            cancels.add(reason);
        }
    }

    @After
    public void unlicense() {
        CaptureHost.licensed(false);
    }

    @Test
    public void framesUntilStopped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DocumentProjectTest.backCamera();
        AppHost host = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), FramesActivity.class));
        FramesActivity frames = (FramesActivity) host.top;

        f_2.O(frames, new HashMap<>());
        host.run(300);
        assertEquals("[2]", frames.cancels.toString());
        assertTrue(host.screen(), host.top == frames);

        CaptureHost.licensed(true);
        f_2.O(frames, new HashMap<>());
        host.run(300);
        assertTrue(host.screen(), host.top instanceof CameraActivity);
        Camera camera = CaptureHost.camera(host.top);
        camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        byte[] page = DocumentProjectTest.pagePicture();
        CaptureHost.picture(host.top, page);
        DocumentProjectTest.await(host, () -> shadowOf(camera).hasRequestedAutoFocus());
        // The SDK asked the camera for the next frame (it focuses first), and the camera hands it the same page.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        CaptureHost.picture(host.top, page);
        DocumentProjectTest.await(host, () -> host.top == frames);
        assertEquals(2, frames.similarities.size());
        assertEquals(0.0, (Double) frames.similarities.get(0), 0);
        assertTrue(frames.similarities + "", (Double) frames.similarities.get(1) > 95);
        assertTrue(host.screen(), host.top == frames);

        f_2.O(frames, new HashMap<>());
        host.run(300);
        host.top.onBackPressed();
        host.run(300);
        assertEquals("[2, 0]", frames.cancels.toString());
        assertTrue(host.screen(), host.top == frames);
    }
}
