/*
 * Backs PdfDocument with in-memory bitmaps instead of the platform's PDF natives. Starting a page
 * allocates a white bitmap and points the page's canvas at it, so drawing lands in that bitmap.
 * Writing emits a minimal PDF with one full-page RGB image per page. Handles key a static map of
 * page lists shared by every document in the JVM, and one static field holds the page most
 * recently started. Calls run create, then pages, then write, then close, which drops the pages.
 */
package com.weldero.mobile.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric has no PdfDocument natives (the platform's PDF backend), so a document was born
 * closed. This plain stand-in keeps each page as a bitmap of its size that the page's canvas draws on (the canvas of
 * Robolectric's legacy graphics, given the bitmap as its target), and writes the pages as a PDF of one image each.
 * Registered in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Page bitmaps per document handle, in start order; entries live until nativeClose.
     */
    private static final Map<Long, List<Bitmap>> documents = new HashMap<>();
    /**
     * Next handle to hand out; starts at 1 and only grows, so handles are never reused.
     */
    private static long next = 1;
    /**
     * Bitmap of the latest nativeStartPage, read by startPage to target the page's canvas; being
     * static, only one page start can be pending at a time.
     */
    private static Bitmap started;
    @RealObject private PdfDocument real;

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        /**
         * Direct runs the platform's startPage rather than this shadow's, so the shadowed method
         * does not recurse into itself.
         */
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo);
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        PdfDocument.Page page = reflector(PdfDocumentReflector.class, real).startPage(pageInfo);
        // Runs after the direct call returns, so started is the bitmap made for this page; the
        // canvas then draws into it.
        ReflectionHelpers.setField(Shadow.extract(page.getCanvas()), "targetBitmap", started);
        return page;
    }

    @Implementation
    protected long nativeCreateDocument() {
        // An empty page list, so writing a document with no pages still finds its entry.
        documents.put(next, new ArrayList<>());
        return next++;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        started = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Starts each page opaque white, since blank areas would otherwise be transparent black
        // and flatten to black in RGB.
        started.eraseColor(0xFFFFFFFF);
        documents.get(document).add(started);
        // The size and content rectangle only shape the bitmap; the rectangle arguments are not
        // kept.
        return new Canvas().getNativeCanvasWrapper(); // a canvas handle the host knows, for the page's canvas

    }

    /**
     * Empty because the pixels already sit in the page's bitmap.
     */
    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages = documents.get(document);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Object numbers are 1 for the catalog, 2 for the page tree, then three per page starting
        // at 3; two pages give "3 0 R 6 0 R ".
        for (int i = 0; i < pages.size(); i++) kids.append(3 * i + 3).append(" 0 R ");
        List<String> objects = new ArrayList<>();
        objects.add("<</Type/Catalog/Pages 2 0 R>>");
        objects.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
        for (Bitmap p : pages) {
            // n is the number the page object is about to get, so its contents are n+1 and its
            // image n+2; the first page gets 3, 4 and 5.
            int w = p.getWidth(), h = p.getHeight(), n = objects.size() + 1;
            objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Resources<</XObject<</Im0 " + (n + 2)
                    + " 0 R>>>>/Contents " + (n + 1) + " 0 R>>");
            // Scales the unit image to w by h, filling the MediaBox.
            objects.add(stream("", "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q"));
            objects.add(stream("/Type/XObject/Subtype/Image/Width " + w + "/Height " + h
                    + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode", rgb(p)));
        }
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            // The byte offset of each "N 0 obj" header, which the cross-reference table must list.
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = pdf.size();
        // Entry 0 is the PDF format's free-list head, so the table has one more entry than there
        // are objects.
        write(pdf, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        // Offsets are padded to ten digits because cross-reference entries have a fixed width.
        for (int o : offsets) write(pdf, String.format("%010d 00000 n \n", o));
        // startxref points at the byte where the "xref" keyword begins.
        write(pdf, "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long document) {
        // Later writes for this handle find no page list.
        documents.remove(document);
    }

    private static String stream(String dictionary, String data) {
        // Length counts characters, which equals bytes because every string is written as
        // ISO-8859-1.
        return "<<" + dictionary + "/Length " + data.length() + ">>\nstream\n" + data + "\nendstream";
    }

    /** The page's pixels as deflated RGB rows, a PDF image's data. */
    private static String rgb(Bitmap page) throws IOException {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        // Row-major from the top row, stride equal to the width, the order a PDF image expects.
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Drops alpha; the shifts and byte casts keep bits 16-23, 8-15 and 0-7 as R, G and B.
            rgb[3 * i] = (byte) (pixels[i] >> 16);
            rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
            rgb[3 * i + 2] = (byte) pixels[i];
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Closing the deflater by try-with-resources flushes the final block before the data is
        // read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
            z.write(rgb);
        }
        // ISO-8859-1 maps every byte 0-255 to one char and back, so the binary stream survives the
        // String round trip.
        return data.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
