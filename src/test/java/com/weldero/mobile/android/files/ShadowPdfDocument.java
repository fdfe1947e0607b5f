package com.weldero.mobile.android.files;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric has no PdfDocument natives (the platform's PDF backend), so a document was born
 * closed. This plain stand-in keeps each document's pages and writes them as a PDF of pages of those sizes; what is
 * drawn on a page is left out.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Map<Long, List<int[]>> documents = new HashMap<>();
    private static long next = 1;

    @Implementation
    protected long nativeCreateDocument() {
        documents.put(next, new ArrayList<>());
        return next++;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        documents.get(document).add(new int[] {width, height});
        return new Canvas().getNativeCanvasWrapper(); // a canvas handle the host knows, for the page's canvas

    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<int[]> pages = documents.get(document);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
        List<String> objects = new ArrayList<>();
        objects.add("<</Type/Catalog/Pages 2 0 R>>");
        objects.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
        for (int[] p : pages) objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + p[0] + " " + p[1] + "]>>");
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) write(pdf, String.format("%010d 00000 n \n", o));
        write(pdf, "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long document) {
        documents.remove(document);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
