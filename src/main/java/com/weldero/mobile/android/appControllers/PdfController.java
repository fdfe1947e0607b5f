package com.weldero.mobile.android.appControllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.models.DocumentPageModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Creates a pdf document out of a paged list of images
 */
public class PdfController {

    public static final String TAG = "PdfController";

    /**
     * Page dimensions passed to the PdfDocument page builder.
     */
    public static final int PDF_PAGE_WIDTH = 1224;
    public static final int PDF_PAGE_HEIGHT = 1584;

    /**
     * Constructs the final pdf document given a list of images
     *
     * @param pageIndex List of page models, each holding the image location, rotation angle and size
     * @return The newly created pdf file, or null if nothing was written
     */
    public static File createPDFDocument(ArrayList<DocumentPageModel> pageIndex) {

        PdfDocument pdfDocument = new PdfDocument();

        /**
         * Iterate our index, for each page:
         *
         * - Create the PDFDocument.Page object.
         * - Pass the page and the current canvas into our helper writePageContents()
         * - Pass the page back on to the PdfDocument handler
         */
        int pageCount = 0;
        for (DocumentPageModel page : pageIndex) {

            pageCount++;

             /*
             - Create the PDFDocument object.
             - If it's rotated sideways, swap the page dimensions
             */
            PdfDocument.Page pdfPage = null;
            PdfDocument.PageInfo pageInfo;
            if (page.getAngle() == 0 || page.getAngle() == 180) {
                pageInfo = new PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, pageCount).create();
            } else {
                pageInfo = new PdfDocument.PageInfo.Builder(PDF_PAGE_HEIGHT, PDF_PAGE_WIDTH, pageCount).create();
            }
            pdfPage = pdfDocument.startPage(pageInfo);

            //Write page value to the PdfDocument
            if (!writePageContents(page, pdfPage.getCanvas())) {
                Log.d(TAG, "PDF page failed to write");
            }
            // the PdfDocument.Page should be passed back to the document handler.
            pdfDocument.finishPage(pdfPage);
        }

        //Write Pdf document to file
        if (!pdfDocument.getPages().isEmpty()) {
            File file = writePdfToFile("scanned.pdf", pdfDocument);
            if (file != null) {
                pdfDocument.close();
                return file;
            } else {
                Log.d(TAG, "Failed to write pdf document");
            }
        }
        pdfDocument.close();
        return null;
    }

    /**
     * Write document contents to the PDF page
     */
    public static boolean writePageContents(DocumentPageModel pageEntityData, Canvas canvas) {
        //Account for if we reduce the bitmap size for memory's sake when reading from the file
        int size = 1;
        if (pageEntityData.getSize() != 0) {
            size = 2;
        }
        int pageWidth = PDF_PAGE_WIDTH / size;
        int pageHeight = PDF_PAGE_HEIGHT / size;
        Matrix matrix = new Matrix();

        //Create a bitmap from our image file and init the resources
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(pageEntityData.getImageLocation().getAbsolutePath(), options);
        bitmap = Bitmap.createScaledBitmap(bitmap, pageWidth, pageHeight, false);
        matrix.postRotate(pageEntityData.getAngle());
        try {
            /*
            DrawBitmap draws the image at the upper-left by default,
            so each page's bitmap is offset in accordance with
            its rotation, in order to draw it at the center of the canvas.
             */
            if (pageEntityData.getAngle() == 0 || pageEntityData.getAngle() == 180) {
                canvas.drawBitmap(
                        Bitmap.createBitmap(bitmap, 0, 0, pageWidth, pageHeight, matrix, true),
                        (PDF_PAGE_WIDTH / 2 - pageWidth / 2),
                        (PDF_PAGE_HEIGHT / 2 - pageHeight / 2),
                        null);
            } else {
                canvas.drawBitmap(
                        Bitmap.createBitmap(bitmap, 0, 0, pageWidth, pageHeight, matrix, true),
                        (PDF_PAGE_HEIGHT / 2 - pageHeight / 2),
                        (PDF_PAGE_WIDTH / 2 - pageWidth / 2),
                        null);
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Write document to file
     */
    private static File writePdfToFile(String filename, PdfDocument pdfDocument) {

        //Create pathname
        File file = new File(AWContainerApp.Application.currentActivity.getApplicationContext().getExternalFilesDir(null), filename);
        if (file.exists() && !file.delete()) {
            Log.d(TAG, "Path exists but could not be deleted: " + file.getAbsolutePath());
        }
        try {
            if (!file.createNewFile()) {
                Log.d(TAG, "Path could not be created: " + file.getAbsolutePath());
            }
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getLocalizedMessage());
        }

        //Access pathname
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file.getPath());
            pdfDocument.writeTo(fileOutputStream);
            return file;
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, fnfe.getLocalizedMessage());
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getLocalizedMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioe) {
                    Log.e(TAG, ioe.getLocalizedMessage());
                }
            }
        }
        return null;
    }
}
