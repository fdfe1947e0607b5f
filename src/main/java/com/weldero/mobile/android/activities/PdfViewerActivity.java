/*
 * Builds its whole layout in code: a vertical LinearLayout inside a ScrollView. onCreate fills it
 * by rendering each page into its own bitmap, synchronously on the calling thread. The file
 * descriptor and the renderer are open only for the page loop and close together after it ends.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF file named in the extra "document_filename", its pages one below the other, each as wide as the
 * screen. A file that cannot be read as a PDF shows the error instead.
 */
public class PdfViewerActivity extends Activity {
    public static final String DOCUMENT_FILENAME = "document_filename";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String.valueOf turns a missing extra into the relative path "null" rather than passing
        // null, which File's constructor would reject.
        File file = new File(String.valueOf(getIntent().getStringExtra(DOCUMENT_FILENAME)));
        setTitle(file.getName());
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);

        // Every bitmap is the screen width in pixels. Its height follows the page's aspect ratio:
        // a 612 by 792 page on a 1080-pixel screen gives 1080 * 792 / 612 = 1397 after integer
        // division, with a floor of 1.
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next is opened, because the renderer allows only
                // one open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()),
                            Bitmap.Config.ARGB_8888);
                    // The new bitmap starts transparent, so it is filled with white first and any
                    // transparent page areas show as white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    pages.addView(view);
                }
            }
        } catch (IOException e) {
            // Pages rendered before the failure stay on screen, and the error text is added below
            // them.
            TextView error = new TextView(this);
            error.setText(file.getName() + ": " + e.getLocalizedMessage());
            pages.addView(error);
        }
    }
}
