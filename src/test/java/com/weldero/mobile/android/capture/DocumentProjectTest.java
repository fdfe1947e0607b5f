package com.weldero.mobile.android.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.DocumentPageActivity;
import com.weldero.mobile.android.activities.DocumentProjectActivity;
import com.weldero.mobile.android.captiva.EnhanceImageActivity;
import emc.captiva.mobile.sdk.CameraActivity;
import emc.captiva.mobile.sdk.CaptureHost;
import emc.captiva.mobile.sdk.QuadrilateralCropActivity;
import emc.captiva.mobile.sdk.f_2;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;
import java.util.function.BooleanSupplier;
import java.nio.file.Paths;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** A user's document project, started from an installed app: the capture refuses without a licence; behind the
 *  check a capture is cancelled, two pictures of a page become pages (one cropped to its corners, both enhanced)
 *  and a page is viewed and turned; complete gives the app the PDF of the pages. */
@RunWith(AppRunner.class)
public class DocumentProjectTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
        CaptureHost.licensed(false);
        AWContainerApp.mDocumentPageModels = null;
    }

    /** A photographed page: a white sheet with a few dark lines on a dark desk, as a JPEG. */
    static byte[] pagePicture() throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 40, 50));
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.WHITE);
        g.fillRect(80, 50, 240, 200);
        g.setColor(Color.BLACK);
        for (int y = 80; y < 220; y += 20) g.fillRect(100, y, 200, 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Runs the host until the condition holds (background work takes real time), at most 10 s. */
    static void await(AppHost host, BooleanSupplier done) throws Exception {
        for (int t = 0; t < 100 && !done.getAsBoolean(); t++) host.run(100);
        assertTrue(host.screen(), done.getAsBoolean());
    }

    /** The camera takes a picture of the page; the picture goes to the enhance screen. */
    private static void takePicture(AppHost host) throws Exception {
        assertTrue(host.screen(), host.top instanceof CameraActivity);
        CaptureHost.picture(host.top, pagePicture());
        await(host, () -> host.top instanceof EnhanceImageActivity);
    }

    @Test
    public void pagesFromPictures() throws Exception {
        gateway.start();
        AppHost host = Apps.openApp(gateway, "alice", "secret", "hello");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backCamera();
        Activity appView = host.top;
        appView.startActivityForResult(new Intent(appView, DocumentProjectActivity.class).putExtra(DocumentProjectActivity.RESULT_TYPE, 0), 7);
        host.run(500);

        // No licence shipped: the capture refuses at once, telling why.
        assertTrue(host.screen(), host.top instanceof DocumentProjectActivity);
        String refusal = host.screen();
        assertTrue(refusal, refusal.contains("An error occurred while accessing the camera") && refusal.contains("not licensed"));
        ShadowDialog.getLatestDialog().dismiss();
        Activity project = host.top;

        // Behind the licence check: the camera is not allowed yet; the project asks for it and, once the user allows
        // it, the capture comes up. The user cancels it in the app's capture window; nothing is added.
        CaptureHost.licensed(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host.click(R.id.document_toolbar_take_another).run(300);
        assertTrue(host.screen(), host.top == project);
        assertEquals(Manifest.permission.CAMERA, shadowOf(project).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        project.onRequestPermissionsResult(DocumentProjectActivity.PERMISSION_REQUEST_ID, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run(300);
        assertTrue(host.screen(), host.top instanceof CameraActivity);
        button(host.top.getWindow().getDecorView(), "Cancel").performClick();
        host.run(300);
        assertTrue(host.screen(), host.top == project && !host.screen().contains("-- dialog --"));
        assertEquals(null, AWContainerApp.mDocumentPageModels);

        // A first picture, cropped to the page's corners with one handle dragged off the
        // image (it stops at the image's edge), made gray.
        host.click(R.id.document_toolbar_take_another).run(300);
        takePicture(host);
        host.click(R.id.enhance_crop);
        await(host, () -> host.top instanceof QuadrilateralCropActivity && host.top.findViewById(quadId(host.top)).isShown());
        View quad = host.top.findViewById(quadId(host.top));
        Point[] corners = CaptureHost.corners(quad);
        touch(quad, MotionEvent.ACTION_DOWN, corners[0].x, corners[0].y);
        touch(quad, MotionEvent.ACTION_MOVE, -200, -200);
        touch(quad, MotionEvent.ACTION_UP, -200, -200);
        button(host.top.getWindow().getDecorView(), "Crop").performClick();
        host.run(500);
        assertTrue(host.screen(), host.top instanceof EnhanceImageActivity);
        Bitmap cropped = f_2.getImage(4000, 4000);
        assertTrue(cropped.getWidth() + "x" + cropped.getHeight(), cropped.getWidth() > 300 && cropped.getWidth() <= 400
                && cropped.getHeight() > 250 && cropped.getHeight() <= 300);
        host.click(R.id.enhance_gray).click(R.id.enhance_done).run(800);
        assertTrue(host.screen(), host.top instanceof DocumentProjectActivity);
        assertEquals(1, AWContainerApp.mDocumentPageModels.size());

        // A second picture of the page, turned and made black and white.
        host.click(R.id.document_toolbar_take_another).run(300);
        takePicture(host);
        host.click(R.id.enhance_rotate).click(R.id.enhance_black_white);
        assertEquals(300, f_2.getImage(4000, 4000).getWidth());
        host.click(R.id.enhance_done).run(800);
        assertEquals(2, AWContainerApp.mDocumentPageModels.size());

        // View the first page and turn it.
        ListView pages = host.top.findViewById(R.id.document_page_listView);
        pages.measure(0, 0);
        pages.layout(0, 0, 320, 2000);
        pages.getChildAt(0).findViewById(R.id.document_project_item_imageview).performClick();
        host.run(500);
        assertTrue(host.screen(), host.top instanceof DocumentPageActivity);
        host.click(R.id.document_edit_rotate).click(R.id.document_edit_save).run(500);
        assertEquals(90, AWContainerApp.mDocumentPageModels.get(0).getAngle());

        // Complete: the app gets the path of the PDF, one page a picture, the unturned one drawn on its page (the host's
        // legacy graphics keep no pixels of a bitmap made through a rotation).
        host.click(R.id.document_toolbar_complete).run(1000);
        assertTrue(host.screen(), host.top == appView);
        assertEquals(Activity.RESULT_OK, shadowOf(project).getResultCode());
        File pdf = new File(shadowOf(project).getResultIntent().getStringExtra("document_scanner_result"));
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("%PDF") && text.contains("/Count 2") && text.contains("[0 0 1584 1224]"));
        int image = text.indexOf("stream\n", text.lastIndexOf("/Subtype/Image")) + 7;
        byte[] rgb = new InflaterInputStream(new ByteArrayInputStream(text.substring(image).getBytes(StandardCharsets.ISO_8859_1))).readAllBytes();
        int dark = 0;
        for (byte b : rgb) if ((b & 0xFF) < 64) dark++;
        assertTrue(dark + " dark of " + rgb.length, dark > 1000);
    }

    /** Another app's explicit intent reaches the project: the activity is exported. */
    @Test
    public void startableByAnotherApp() {
        Intent request = new Intent().setClassName("com.weldero.mobile.android", DocumentProjectActivity.class.getName());
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0).activityInfo.exported);
    }

    private static int quadId(Activity a) {
        return a.getResources().getIdentifier("cropView", "id", a.getPackageName());
    }
}
