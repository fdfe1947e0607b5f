/*
 * Drives the document project screen against a local gateway with the hello app open, seeding
 * pages through the static page list that the capture step would fill. The single test runs three
 * rounds on one activity stack, one for each result type: a file path, Base64 of the same PDF
 * bytes, and a share chooser carrying a content URI for that file. The page list is reseeded
 * between rounds, and each completion is expected to empty it. A last tap with no pages left
 * checks that the project refuses with a toast.
 */
package com.weldero.mobile.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.widget.ListView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.DocumentPageActivity;
import com.weldero.mobile.android.activities.DocumentProjectActivity;
import com.weldero.mobile.android.models.DocumentPageModel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A two-page document project edited page by page, its PDF handed back as a path, as Base64 and to a share. */
@RunWith(AppRunner.class)
public class DocumentTest {
    /**
     * One gateway per test instance with a single user; it is started inside the test and stopped
     * after it.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
        // The page list is static, so it is cleared here; otherwise pages from this test would be
        // seen by the next test in the same process.
        AWContainerApp.mDocumentPageModels = null;
    }

    /** The app asks for a document project; the capture that starts with it is the capture's part: here it refuses. */
    private static Activity project(AppHost host, Activity appView, int resultType) throws Exception {
        // Started for a result so the project's result code and intent can be read back from its
        // shadow; the request code is never checked.
        appView.startActivityForResult(new Intent(appView, DocumentProjectActivity.class).putExtra(DocumentProjectActivity.RESULT_TYPE, resultType), 7);
        host.run(500);
        // Any dialog shown on opening is dismissed so that the project activity is the one on top.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        assertTrue(host.screen(), host.top instanceof DocumentProjectActivity);
        return host.top;
    }

    /** Pages as the capture leaves them: pictures of a page. */
    private static void pages(File dir, int count) throws Exception {
        // A fresh list on each call, so pages from an earlier round never carry over.
        AWContainerApp.mDocumentPageModels = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            File picture = new File(dir, "Img" + i + ".JPG");
            // Every page picture is a copy of the sample app's icon; REPLACE_EXISTING lets a later
            // round write over Img1 and Img2.
            Files.copy(Paths.get("stubs/gateway/sample-apps/hello/icon.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
            AWContainerApp.mDocumentPageModels.add(new DocumentPageModel(picture, 0, DocumentPageModel.PAPER_SIZE_A4));
        }
    }

    private static void tapPage(AppHost host, int index) throws Exception {
        ListView pages = host.top.findViewById(R.id.document_page_listView);
        // The list has no child rows until it is measured and laid out. The 2000 pixel height
        // leaves room for all three rows used here, so getChildAt finds the row that is tapped.
        pages.measure(0, 0);
        pages.layout(0, 0, 320, 2000);
        // The tap goes to the row's picture, which opens the page editor.
        pages.getChildAt(index).findViewById(R.id.document_project_item_imageview).performClick();
        host.run(500);
        assertTrue(host.screen(), host.top instanceof DocumentPageActivity);
    }

    @Test
    public void twoPagesToPdf() throws Exception {
        gateway.start();
        AppHost host = Apps.openApp(gateway, "alice", "secret", "hello");
        Activity appView = host.top;
        File pictures = appView.getExternalFilesDir("pictures");
        File pdf = new File(appView.getExternalFilesDir(null), "scanned.pdf");

        // RESULT_TYPE 0: the second page turned and made A5, then complete from the first page's screen: the path
        pages(pictures, 2);
        Activity project = project(host, appView, 0);
        tapPage(host, 1);
        // Rotate, resize and save act on page two only, so its model reads angle 90 and size A5
        // while page one stays at 0 and A4.
        host.click(R.id.document_edit_rotate).click(R.id.document_edit_resize).click(R.id.document_edit_save).run(500);
        assertEquals(90, AWContainerApp.mDocumentPageModels.get(1).getAngle());
        assertEquals(DocumentPageModel.PAPER_SIZE_A5, AWContainerApp.mDocumentPageModels.get(1).getSize());
        tapPage(host, 0);
        host.click(R.id.document_edit_complete).run(1000);
        // Completing from a page screen closes both the page editor and the project, returning to
        // the app's own view.
        assertTrue(host.screen(), host.top == appView);
        assertEquals(Activity.RESULT_OK, shadowOf(project).getResultCode());
        assertEquals(pdf.getPath(), shadowOf(project).getResultIntent().getStringExtra("document_scanner_result"));
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // Reading as ISO-8859-1 maps every byte to one char, so the PDF's text markers can be
        // searched. The file must hold two pages, and the two page boxes are the same numbers with
        // width and height swapped.
        assertTrue(text, text.contains("/Count 2") && text.contains("[0 0 1224 1584]") && text.contains("[0 0 1584 1224]"));
        // A finished project empties the shared page list.
        assertEquals(0, AWContainerApp.mDocumentPageModels.size());

        // RESULT_TYPE 1: a third page thrown away, complete from the project's toolbar: Base64
        pages(pictures, 3);
        project = project(host, appView, 1);
        tapPage(host, 2);
        // The bin drops the third page from the shared list, leaving two.
        host.click(R.id.document_edit_bin).run(500);
        assertEquals(2, AWContainerApp.mDocumentPageModels.size());
        host.click(R.id.document_toolbar_complete).run(1000);
        String base64 = shadowOf(project).getResultIntent().getStringExtra("document_scanner_result");
        // The Base64 result decodes to the same bytes as the file at the earlier path, so this
        // round also writes its PDF there.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Base64.decode(base64, Base64.DEFAULT));

        // RESULT_TYPE 2: to a share chooser (the receiving app is the host's part); the project stays
        Intent pdfShare = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.example.mail";
        receiver.activityInfo.name = "Compose";
        // Robolectric's package manager answers the PDF send intent with this receiver, so a
        // chooser can be started.
        shadowOf(appView.getPackageManager()).addResolveInfoForIntent(pdfShare, receiver);
        pages(pictures, 2);
        project = project(host, appView, 2);
        // No run is needed: the shadow records the chooser intent as soon as the click is handled.
        host.click(R.id.document_toolbar_complete);
        // The started intent is a chooser, and the real send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(project).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI resolves through the content resolver to the same bytes as the PDF file.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), project.getContentResolver().openInputStream(stream).readAllBytes());
        // This round also empties the page list, but the project activity stays on top.
        assertEquals(0, AWContainerApp.mDocumentPageModels.size());

        // with no pages left there is nothing to make a PDF of
        host.click(R.id.document_toolbar_complete).run(300);
        // With the list empty, the complete button only shows this toast and does not finish the
        // activity.
        assertEquals("Please scan and upload a document to save", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top == project && !project.isFinishing());
    }
}
