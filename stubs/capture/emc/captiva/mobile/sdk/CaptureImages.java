/*
 * Stand-in for the capture SDK's native image core (not in the commit and not to be had), written
 * from the Java that calls RawImage's and FileHelper's natives. Not the real core: plain Java on
 * ARGB int[] pixels, with javax.imageio for JPEG, PNG and TIFF. It accepts no licence key and has
 * no detector model. ShadowRawImage and ShadowFileHelper hand the natives to it under Robolectric.
 */
package emc.captiva.mobile.sdk;

import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

final class CaptureImages {
    /** One image: width x height ARGB pixels, row by row. */
    static final class Img {
        int w, h;
        int[] px;

        Img(int w, int h, int[] px) {
            this.w = w;
            this.h = h;
            this.px = px;
        }

        int gray(int x, int y) {
            return luma(px[y * w + x]);
        }
    }

    private static final Map<Long, Img> images = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private CaptureImages() {
    }

    // ---- handles

    static long add(Img img) {
        long handle = nextHandle.getAndIncrement();
        images.put(handle, img);
        return handle;
    }

    static Img get(long handle) {
        Img img = images.get(handle);
        if (img == null)
            throw new IllegalStateException("No image for handle " + handle);
        return img;
    }

    static void free(long handle) {
        images.remove(handle);
    }

    static Img copy(Img img) {
        return new Img(img.w, img.h, img.px.clone());
    }

    static void set(Img target, Img source) {
        target.w = source.w;
        target.h = source.h;
        target.px = source.px;
    }

    // ---- pixels

    static int luma(int argb) {
        return (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
    }

    static int grayPixel(int v) {
        v = Math.max(0, Math.min(255, v));
        return 0xff000000 | (v << 16) | (v << 8) | v;
    }

    static int[] grayValues(Img img) {
        int[] g = new int[img.w * img.h];
        for (int i = 0; i < g.length; i++)
            g[i] = luma(img.px[i]);
        return g;
    }

    /** The Y plane of an NV21 frame as a gray image. */
    static Img fromNV21(int w, int h, byte[] nv21) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
            px[i] = grayPixel(nv21[i] & 0xff);
        return new Img(w, h, px);
    }

    // ---- geometry

    static void crop(Img img, int l, int t, int r, int b) {
        l = Math.max(0, Math.min(l, img.w));
        r = Math.max(l, Math.min(r, img.w));
        t = Math.max(0, Math.min(t, img.h));
        b = Math.max(t, Math.min(b, img.h));
        int nw = r - l, nh = b - t;
        int[] px = new int[nw * nh];
        for (int y = 0; y < nh; y++)
            System.arraycopy(img.px, (t + y) * img.w + l, px, y * nw, nw);
        set(img, new Img(nw, nh, px));
    }

    /** Turns the image clockwise by 90, 180 or 270 degrees; other angles leave it. */
    static void rotate(Img img, int degrees) {
        int turns = ((degrees % 360) + 360) % 360 / 90;
        if (degrees % 90 != 0 || turns == 0)
            return;
        int w = img.w, h = img.h;
        int nw = turns == 2 ? w : h, nh = turns == 2 ? h : w;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx, ny;
                if (turns == 1) { nx = h - 1 - y; ny = x; }
                else if (turns == 2) { nx = w - 1 - x; ny = h - 1 - y; }
                else { nx = y; ny = w - 1 - x; }
                px[ny * nw + nx] = img.px[y * w + x];
            }
        }
        set(img, new Img(nw, nh, px));
    }

    static void resize(Img img, int nw, int nh) {
        if (nw <= 0 || nh <= 0)
            return;
        int[] px = new int[nw * nh];
        for (int y = 0; y < nh; y++)
            for (int x = 0; x < nw; x++)
                px[y * nw + x] = sample(img, (x + 0.5) * img.w / nw - 0.5, (y + 0.5) * img.h / nh - 0.5);
        set(img, new Img(nw, nh, px));
    }

    /** Bilinear sample at (x, y), clamped to the image. */
    private static int sample(Img img, double x, double y) {
        x = Math.max(0, Math.min(x, img.w - 1));
        y = Math.max(0, Math.min(y, img.h - 1));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, img.w - 1), y1 = Math.min(y0 + 1, img.h - 1);
        double fx = x - x0, fy = y - y0;
        int result = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = ((img.px[y0 * img.w + x0] >> shift) & 0xff) * (1 - fx) + ((img.px[y0 * img.w + x1] >> shift) & 0xff) * fx;
            double bottom = ((img.px[y1 * img.w + x0] >> shift) & 0xff) * (1 - fx) + ((img.px[y1 * img.w + x1] >> shift) & 0xff) * fx;
            result |= ((int) Math.round(top * (1 - fy) + bottom * fy) & 0xff) << shift;
        }
        return result;
    }

    /** Scales down by an integer factor into a gray image, averaging each block. */
    static Img decimateToGray(Img img, int scale) {
        scale = Math.max(1, scale);
        int nw = Math.max(1, img.w / scale), nh = Math.max(1, img.h / scale);
        int[] px = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            for (int x = 0; x < nw; x++) {
                int sum = 0, n = 0;
                for (int dy = 0; dy < scale && y * scale + dy < img.h; dy++)
                    for (int dx = 0; dx < scale && x * scale + dx < img.w; dx++, n++)
                        sum += img.gray(x * scale + dx, y * scale + dy);
                px[y * nw + x] = grayPixel(sum / Math.max(1, n));
            }
        }
        return new Img(nw, nh, px);
    }

    /**
     * Warps the quadrilateral TL, TR, BR, BL (x, y pairs) onto an upright rectangle as wide and
     * high as its longer opposite sides.
     */
    static void cropToQuadrilateral(Img img, int[] p) {
        int nw = (int) Math.round(Math.max(dist(p, 0, 1), dist(p, 3, 2)));
        int nh = (int) Math.round(Math.max(dist(p, 0, 3), dist(p, 1, 2)));
        if (nw <= 0 || nh <= 0)
            return;
        double[] m = homography(nw, nh, p);
        int[] px = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            for (int x = 0; x < nw; x++) {
                double d = m[6] * x + m[7] * y + 1;
                px[y * nw + x] = sample(img, (m[0] * x + m[1] * y + m[2]) / d, (m[3] * x + m[4] * y + m[5]) / d);
            }
        }
        set(img, new Img(nw, nh, px));
    }

    private static double dist(int[] p, int a, int b) {
        return Math.hypot(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]);
    }

    /** The projective map from the w x h rectangle's corners to the points p (TL, TR, BR, BL). */
    private static double[] homography(int w, int h, int[] p) {
        double[][] src = { { 0, 0 }, { w - 1, 0 }, { w - 1, h - 1 }, { 0, h - 1 } };
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = src[i][0], y = src[i][1], u = p[i * 2], v = p[i * 2 + 1];
            a[i * 2] = new double[] { x, y, 1, 0, 0, 0, -u * x, -u * y, u };
            a[i * 2 + 1] = new double[] { 0, 0, 0, x, y, 1, -v * x, -v * y, v };
        }
        for (int c = 0; c < 8; c++) {
            int pivot = c;
            for (int r = c + 1; r < 8; r++)
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
                    pivot = r;
            double[] t = a[c]; a[c] = a[pivot]; a[pivot] = t;
            for (int r = 0; r < 8; r++) {
                if (r == c || a[c][c] == 0)
                    continue;
                double f = a[r][c] / a[c][c];
                for (int k = c; k < 9; k++)
                    a[r][k] -= f * a[c][k];
            }
        }
        double[] m = new double[8];
        for (int i = 0; i < 8; i++)
            m[i] = a[i][i] == 0 ? 0 : a[i][8] / a[i][i];
        return m;
    }

    // ---- tone

    static void grayscale(Img img) {
        for (int i = 0; i < img.px.length; i++)
            img.px[i] = grayPixel(luma(img.px[i]));
    }

    static void contrastBrightness(Img img, int contrast, int brightness) {
        double f = (100.0 + contrast) / 100.0;
        for (int i = 0; i < img.px.length; i++) {
            int c = img.px[i], out = 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int v = (int) Math.round((((c >> shift) & 0xff) - 128) * f + 128 + brightness);
                out |= Math.max(0, Math.min(255, v)) << shift;
            }
            img.px[i] = out;
        }
    }

    /**
     * Black where a pixel is darker than its neighbourhood's mean less a margin, else white; with
     * morph, morphAmount passes of a 3x3 majority filter then clean up specks.
     */
    static void adaptiveThreshold(Img img, boolean morph, int morphAmount) {
        int w = img.w, h = img.h;
        int[] g = grayValues(img);
        long[] integral = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                row += g[y * w + x];
                integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + row;
            }
        }
        int r = Math.max(2, Math.max(w, h) / 32);
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1), y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
                long sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1] - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
                double mean = (double) sum / ((x1 - x0) * (y1 - y0));
                black[y * w + x] = g[y * w + x] < mean - 10;
            }
        }
        for (int pass = 0; morph && pass < morphAmount; pass++)
            black = majority(black, w, h);
        for (int i = 0; i < black.length; i++)
            img.px[i] = black[i] ? 0xff000000 : 0xffffffff;
    }

    private static boolean[] majority(boolean[] in, int w, int h) {
        boolean[] out = new boolean[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = 0, total = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        if (x + dx >= 0 && x + dx < w && y + dy >= 0 && y + dy < h) {
                            total++;
                            if (in[(y + dy) * w + x + dx]) n++;
                        }
                out[y * w + x] = n * 2 > total;
            }
        }
        return out;
    }

    /** Median of each nWidth x nHeight neighbourhood, per channel of the gray value. */
    static void removeNoise(Img img, int nWidth, int nHeight) {
        int rx = Math.max(0, nWidth / 2), ry = Math.max(0, nHeight / 2);
        if (rx == 0 && ry == 0)
            return;
        int w = img.w, h = img.h;
        int[] g = grayValues(img);
        int[] px = new int[w * h];
        int[] hist = new int[256];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                java.util.Arrays.fill(hist, 0);
                int n = 0;
                for (int yy = Math.max(0, y - ry); yy <= Math.min(h - 1, y + ry); yy++)
                    for (int xx = Math.max(0, x - rx); xx <= Math.min(w - 1, x + rx); xx++, n++)
                        hist[g[yy * w + xx]]++;
                int v = 0;
                for (int seen = 0; v < 256; v++)
                    if ((seen += hist[v]) * 2 >= n)
                        break;
                px[y * w + x] = grayPixel(v);
            }
        }
        img.px = px;
    }

    static boolean isGray(Img img) {
        for (int c : img.px)
            if (((c >> 16) & 0xff) != ((c >> 8) & 0xff) || ((c >> 8) & 0xff) != (c & 0xff))
                return false;
        return true;
    }

    static boolean isBinary(Img img) {
        for (int c : img.px)
            if ((c & 0xffffff) != 0 && (c & 0xffffff) != 0xffffff)
                return false;
        return true;
    }

    /** Similarity in 0..1: one less the mean gray difference, the other image sampled to this size. */
    static double compare(Img a, Img b) {
        if (a.w == 0 || a.h == 0 || b.w == 0 || b.h == 0)
            return 0;
        long diff = 0;
        for (int y = 0; y < a.h; y++)
            for (int x = 0; x < a.w; x++)
                diff += Math.abs(a.gray(x, y) - b.gray(x * b.w / a.w, y * b.h / a.h));
        return 1.0 - (double) diff / ((long) a.w * a.h * 255);
    }

    // ---- document detection

    /** Work size for detection: the longer side brought down to about 200 pixels. */
    private static int detectionScale(Img img) {
        return Math.max(1, Math.max(img.w, img.h) / 200);
    }

    /**
     * The document on a plain background: the pixels on the other side of Otsu's threshold from
     * most of the border, largest connected part, whose extreme corners make TL, TR, BR, BL.
     * Null when there is no such part covering at least 5% of the image.
     */
    static int[] findQuadrilateral(Img img) {
        if (img.w < 8 || img.h < 8)
            return null;
        int scale = detectionScale(img);
        Img small = decimateToGray(img, scale);
        int[] g = grayValues(small);
        int t = otsu(g);
        int w = small.w, h = small.h, brightBorder = 0, border = 0;
        for (int x = 0; x < w; x++, border += 2)
            brightBorder += (g[x] > t ? 1 : 0) + (g[(h - 1) * w + x] > t ? 1 : 0);
        for (int y = 0; y < h; y++, border += 2)
            brightBorder += (g[y * w] > t ? 1 : 0) + (g[y * w + w - 1] > t ? 1 : 0);
        boolean docBright = brightBorder * 2 < border;
        boolean[] mask = new boolean[w * h];
        for (int i = 0; i < mask.length; i++)
            mask[i] = (g[i] > t) == docBright;
        return cornersOfLargestPart(mask, w, h, scale, 0.05);
    }

    /**
     * The second detector: strong edges (Sobel magnitude over Otsu's threshold of the magnitudes)
     * away from the border, largest connected part, extreme corners.
     */
    static int[] findStructuredEdgeQuadrilateral(Img img) {
        if (img.w < 8 || img.h < 8)
            return null;
        int scale = detectionScale(img);
        Img small = decimateToGray(img, scale);
        int w = small.w, h = small.h;
        int[] mag = sobel(grayValues(small), w, h);
        int t = otsu(mag);
        boolean[] mask = new boolean[w * h];
        for (int y = 2; y < h - 2; y++)
            for (int x = 2; x < w - 2; x++)
                mask[y * w + x] = mag[y * w + x] > t && mag[y * w + x] > 40;
        return cornersOfLargestPart(dilate(mask, w, h), w, h, scale, 0.01);
    }

    private static int[] sobel(int[] g, int w, int h) {
        int[] mag = new int[w * h];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int gx = g[(y - 1) * w + x + 1] + 2 * g[y * w + x + 1] + g[(y + 1) * w + x + 1] - g[(y - 1) * w + x - 1] - 2 * g[y * w + x - 1] - g[(y + 1) * w + x - 1];
                int gy = g[(y + 1) * w + x - 1] + 2 * g[(y + 1) * w + x] + g[(y + 1) * w + x + 1] - g[(y - 1) * w + x - 1] - 2 * g[(y - 1) * w + x] - g[(y - 1) * w + x + 1];
                mag[y * w + x] = Math.min(255, (Math.abs(gx) + Math.abs(gy)) / 4);
            }
        }
        return mag;
    }

    private static boolean[] dilate(boolean[] in, int w, int h) {
        boolean[] out = new boolean[in.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (in[y * w + x])
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++)
                            if (x + dx >= 0 && x + dx < w && y + dy >= 0 && y + dy < h)
                                out[(y + dy) * w + x + dx] = true;
        return out;
    }

    private static int otsu(int[] values) {
        int[] hist = new int[256];
        for (int v : values)
            hist[v]++;
        long total = values.length, sum = 0;
        for (int i = 0; i < 256; i++)
            sum += (long) i * hist[i];
        long sumB = 0, wB = 0;
        double best = -1;
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0 || wB == total)
                continue;
            sumB += (long) t * hist[t];
            double mB = (double) sumB / wB, mF = (double) (sum - sumB) / (total - wB);
            double between = (double) wB * (total - wB) * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    private static int[] cornersOfLargestPart(boolean[] mask, int w, int h, int scale, double minShare) {
        int[] label = new int[w * h];
        int best = 0, bestSize = 0, next = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || label[start] != 0)
                continue;
            label[start] = ++next;
            queue.add(start);
            int size = 0;
            while (!queue.isEmpty()) {
                int i = queue.poll(), x = i % w, y = i / w;
                size++;
                int[] around = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1 };
                for (int j : around) {
                    if (j >= 0 && mask[j] && label[j] == 0) {
                        label[j] = next;
                        queue.add(j);
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = next;
            }
        }
        if (bestSize < minShare * w * h)
            return null;
        int[] c = null;
        for (int i = 0; i < label.length; i++) {
            if (label[i] != best)
                continue;
            int x = i % w, y = i / w;
            if (c == null)
                c = new int[] { x, y, x, y, x, y, x, y };
            if (x + y < c[0] + c[1]) { c[0] = x; c[1] = y; }
            if (x - y > c[2] - c[3]) { c[2] = x; c[3] = y; }
            if (x + y > c[4] + c[5]) { c[4] = x; c[5] = y; }
            if (y - x > c[7] - c[6]) { c[6] = x; c[7] = y; }
        }
        // back to full-size pixels; right and bottom corners take the far edge of their block
        for (int i = 0; i < 8; i++)
            c[i] = c[i] * scale + ((i == 2 || i == 4 || i == 5 || i == 7) ? scale - 1 : 0);
        return c;
    }

    /** Bounding rect (l, t, r, b) of the pixels whose edge strength (0..1) reaches high, else low, else the image. */
    static int[] autoCropRect(Img img, double low, double high) {
        int scale = detectionScale(img);
        Img small = decimateToGray(img, scale);
        int w = small.w, h = small.h;
        int[] mag = sobel(grayValues(small), w, h);
        for (double level : new double[] { high, low }) {
            int l = w, t = h, r = -1, b = -1;
            for (int y = 2; y < h - 2; y++)
                for (int x = 2; x < w - 2; x++)
                    if (mag[y * w + x] / 255.0 >= level) {
                        l = Math.min(l, x); t = Math.min(t, y); r = Math.max(r, x); b = Math.max(b, y);
                    }
            if (r >= l && b >= t)
                return new int[] { l * scale, t * scale, Math.min(img.w, (r + 1) * scale), Math.min(img.h, (b + 1) * scale) };
        }
        return new int[] { 0, 0, img.w, img.h };
    }

    /** Crops to the document's bounding rect grown or shrunk about its centre by scale. */
    static void autoCrop(Img img, double scale) {
        int[] q = findQuadrilateral(img);
        if (q == null)
            return;
        int l = Math.min(q[0], q[6]), r = Math.max(q[2], q[4]), t = Math.min(q[1], q[3]), b = Math.max(q[5], q[7]);
        double cx = (l + r) / 2.0, cy = (t + b) / 2.0, f = scale > 0 ? scale : 1;
        crop(img, (int) Math.round(cx - (cx - l) * f), (int) Math.round(cy - (cy - t) * f), (int) Math.round(cx + (r - cx) * f), (int) Math.round(cy + (b - cy) * f));
    }

    /** Warps the detected document upright; leaves the image when none is found. */
    static void perspective(Img img) {
        int[] q = findQuadrilateral(img);
        if (q != null)
            cropToQuadrilateral(img, q);
    }

    // ---- quality

    /** 0..100: how far the document's mean gray stands from the rest of the image. */
    static int contrastScore(Img img, int[] q) {
        long in = 0, out = 0;
        int nIn = 0, nOut = 0, step = Math.max(1, Math.max(img.w, img.h) / 200);
        for (int y = 0; y < img.h; y += step) {
            for (int x = 0; x < img.w; x += step) {
                if (inside(q, x, y)) { in += img.gray(x, y); nIn++; }
                else { out += img.gray(x, y); nOut++; }
            }
        }
        if (nIn == 0 || nOut == 0)
            return 0;
        return (int) Math.min(100, Math.abs((double) in / nIn - (double) out / nOut) * 100 / 128);
    }

    private static boolean inside(int[] q, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            if ((long) (q[j * 2] - q[i * 2]) * (y - q[i * 2 + 1]) - (long) (q[j * 2 + 1] - q[i * 2 + 1]) * (x - q[i * 2]) < 0)
                return false;
        }
        return true;
    }

    /** 0..100: 100 for right angles at every corner, 0 when one is off by 45 degrees or more. */
    static int perspectiveScore(int[] q) {
        double worst = 0;
        for (int i = 0; i < 4; i++) {
            int a = (i + 3) % 4, b = (i + 1) % 4;
            double ax = q[a * 2] - q[i * 2], ay = q[a * 2 + 1] - q[i * 2 + 1], bx = q[b * 2] - q[i * 2], by = q[b * 2 + 1] - q[i * 2 + 1];
            double angle = Math.toDegrees(Math.acos((ax * bx + ay * by) / Math.max(1e-9, Math.hypot(ax, ay) * Math.hypot(bx, by))));
            worst = Math.max(worst, Math.abs(angle - 90));
        }
        return (int) Math.max(0, Math.round(100 - worst * 100 / 45));
    }

    /**
     * Runs each measure (an nxMeasureMode ordinal) against its threshold (default 50) and returns
     * the first one failing, or -1; the document's corners go into points.
     */
    static int testQuality(Img img, int[] modes, int[] thresholds, int[] points) {
        int[] quad = findQuadrilateral(img);
        if (points != null && quad != null)
            System.arraycopy(quad, 0, points, 0, Math.min(8, points.length));
        if (modes == null)
            return -1;
        for (int i = 0; i < modes.length; i++) {
            int threshold = thresholds != null && i < thresholds.length ? thresholds[i] : 50;
            int score;
            if (modes[i] == ConfigProvider.nxMeasureMode.MeasureQuadrilateral.ordinal())
                score = quad == null ? 0 : contrastScore(img, quad);
            else if (modes[i] == ConfigProvider.nxMeasureMode.MeasureQuadrilateralModel.ordinal()) {
                int[] edges = findStructuredEdgeQuadrilateral(img);
                score = edges == null ? 0 : contrastScore(img, edges);
            } else if (modes[i] == ConfigProvider.nxMeasureMode.MeasurePerspective.ordinal())
                score = quad == null ? 0 : perspectiveScore(quad);
            else
                continue;
            if (score < threshold)
                return modes[i];
        }
        return -1;
    }

    /**
     * 0..100 for the document found inside boundingRect (l, t, r, b; null for all): its contrast,
     * less how far its corners lie from expectedPoints (as a share of the diagonal) when given.
     */
    static int measureQuality(Img img, int[] boundingRect, int[] expectedPoints) {
        Img area = img;
        if (boundingRect != null && boundingRect.length >= 4) {
            area = copy(img);
            crop(area, boundingRect[0], boundingRect[1], boundingRect[2], boundingRect[3]);
        }
        int[] quad = findQuadrilateral(area);
        if (quad == null)
            return 0;
        int score = contrastScore(area, quad);
        if (expectedPoints != null && expectedPoints.length >= 8) {
            double off = 0;
            for (int i = 0; i < 4; i++)
                off += Math.hypot(quad[i * 2] - expectedPoints[i * 2], quad[i * 2 + 1] - expectedPoints[i * 2 + 1]);
            score -= (int) Math.round(off / 4 * 100 / Math.hypot(area.w, area.h));
        }
        return Math.max(0, score);
    }

    // ---- files

    static Img decode(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null)
                throw new IllegalArgumentException("encodedBytes");
            int w = image.getWidth(), h = image.getHeight();
            return new Img(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        } catch (IOException e) {
            throw new IllegalArgumentException("encodedBytes", e);
        }
    }

    /** bitsPerSample 1 writes black and white, 8 gray when the image is gray, else colour. */
    private static BufferedImage toBuffered(Img img, int bitsPerSample) {
        int type = bitsPerSample == 1 ? BufferedImage.TYPE_BYTE_BINARY
                : isGray(img) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        BufferedImage image = new BufferedImage(Math.max(1, img.w), Math.max(1, img.h), type);
        image.setRGB(0, 0, img.w, img.h, img.px, 0, img.w);
        return image;
    }

    static byte[] encodeJpg(Img img, int quality, int dpiX, int dpiY) {
        return write(toBuffered(img, 8), "jpeg", quality / 100f, dpiX, dpiY);
    }

    static byte[] encodePng(Img img, int compressionLevel, int bitsPerSample) {
        return write(toBuffered(img, bitsPerSample), "png", 1f - Math.max(0, Math.min(9, compressionLevel)) / 9f, 0, 0);
    }

    static byte[] encodeTif(Img img, int bitsPerSample, int dpiX, int dpiY) {
        return write(toBuffered(img, bitsPerSample), "tiff", -1, 0, 0);
    }

    private static byte[] write(BufferedImage image, String format, float quality, int dpiX, int dpiY) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (quality >= 0 && param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                if (param.getCompressionType() == null)
                    param.setCompressionType(param.getCompressionTypes()[0]);
                param.setCompressionQuality(quality);
            }
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
            if (dpiX > 0 && "jpeg".equals(format)) {
                Element tree = (Element) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
                Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
                jfif.setAttribute("resUnits", "1");
                jfif.setAttribute("Xdensity", Integer.toString(dpiX));
                jfif.setAttribute("Ydensity", Integer.toString(dpiY));
                metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
            }
            writer.write(null, new IIOImage(image, null, metadata), param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
