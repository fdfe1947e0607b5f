package com.weldero.mobile.android.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import app.camera.CameraThread;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.BarcodeScannerActivity;
import com.weldero.mobile.android.activities.QRCodeScannerActivity;
import java.nio.file.Paths;
import java.util.List;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A web app's QR code and barcode scans through the AWQRCodeReader plugin; the camera's part is an image of the
 *  code, generated and decoded with zxing and handed to the scanner screen as its scanner view would. The scanner
 *  asks for the camera when it is not allowed, and goes on or cancels on the user's answer. */
@RunWith(AppRunner.class)
public class ScanTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");
    private AppHost host;

    @After
    public void stop() {
        gateway.stop();
    }

    /** What the scanner view reads from a camera frame showing the code. */
    private static Result seen(BitMatrix code, boolean qr) throws Exception {
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) pixels[y * code.getWidth() + x] = code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        return qr ? new QRCodeReader().decode(image) : new MultiFormatReader().decode(image);
    }

    private static Result barcode(String text) throws Exception {
        return seen(new Code128Writer().encode(text, BarcodeFormat.CODE_128, 300, 80), false);
    }

    private Bridge.Reply reply(Bridge page, String id) {
        List<Bridge.Reply> replies = page.replies(id);
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    /** The user answers the scanner's camera request; Android hands the answer to the scanner. */
    private static void answer(Activity scanner, int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
    }

    @Test
    public void qrCodeAndBarcodesFromAnApp() throws Exception {
        gateway.start();
        host = Apps.openApp(gateway, "alice", "secret", "hello");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        DocumentProjectTest.backCamera();
        Bridge page = new Bridge(host.top);

        // One QR code. The camera is not allowed yet: the scanner asks; once the user allows it the camera starts.
        String id = page.exec("AWQRCodeReader", "scan");
        host.run(500);
        assertTrue(host.screen(), host.top instanceof QRCodeScannerActivity);
        ViewGroup scanner = (ViewGroup) ((ViewGroup) host.top.findViewById(R.id.qr_scanner_container)).getChildAt(0);
        assertEquals(0, scanner.getChildCount());
        answer(host.top, PackageManager.PERMISSION_GRANTED);
        DocumentProjectTest.await(host, () -> scanner.getChildCount() > 0);
        ((QRCodeScannerActivity) host.top).handleResult(seen(new QRCodeWriter().encode("https://example.org/ticket/42", BarcodeFormat.QR_CODE, 200, 200), true));
        host.run(500);
        Bridge.Reply r = reply(page, id);
        assertTrue(r.toString(), r.ok && "https://example.org/ticket/42".equals(r.value));

        // A scan the user cancels.
        id = page.exec("AWQRCodeReader", "scan");
        host.run(500);
        host.click(R.id.qr_scanner_cancel).run(500);
        r = reply(page, id);
        assertTrue(r.toString(), !r.ok && "CANCELLED".equals(r.value));

        // A barcode scan the user does not allow the camera for: told so, the scan is cancelled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        id = page.exec("AWQRCodeReader", "barcode", false, 30);
        host.run(500);
        answer(host.top, PackageManager.PERMISSION_DENIED);
        host.run(500);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        r = reply(page, id);
        assertTrue(r.toString(), !r.ok && "CANCELLED".equals(r.value));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // One barcode: the scan ends at the first code.
        id = page.exec("AWQRCodeReader", "barcode", false, 30);
        host.run(500);
        assertTrue(host.screen(), host.top instanceof BarcodeScannerActivity);
        ((BarcodeScannerActivity) host.top).handleResult(barcode("PART-0042"));
        host.run(500);
        assertEquals("[\"PART-0042\"]", String.valueOf(reply(page, id).value));

        // Several barcodes, a repeat skipped, until the 1 s timeout ends the scan.
        id = page.exec("AWQRCodeReader", "barcode", true, 1, "Done", "Stop");
        host.run(300);
        ((BarcodeScannerActivity) host.top).handleResult(barcode("PART-0042"));
        host.run(400);
        ((BarcodeScannerActivity) host.top).handleResult(barcode("PART-0043"));
        host.run(400);
        ((BarcodeScannerActivity) host.top).handleResult(barcode("PART-0042"));
        assertTrue(host.screen(), host.screen().contains("Done") && host.screen().contains("Stop"));
        host.run(1500);
        assertEquals("[\"PART-0042\",\"PART-0043\"]", String.valueOf(reply(page, id).value));
    }

    /** The camera thread opens the camera off the main thread and hands the preview to the scanner view on it. */
    @Test
    public void cameraThreadOpensThePreview() throws Exception {
        DocumentProjectTest.backCamera();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZXingScannerView view = new ZXingScannerView(activity);
        new CameraThread(view).openCamera(0);
        for (int t = 0; t < 50 && view.getChildCount() == 0; t++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(view.getChildCount() > 0);
    }
}
