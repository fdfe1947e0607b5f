/*
 * Stand-in for the android-upload-service library (not served by any reachable registry), written
 * from its caller HttpUploadTask under the names that caller uses. Not the real library.
 */
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.gotev.uploadservice.w.b_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data upload: headers, text parameters and file parts, sent on a background
 * thread; the delegate hears the outcome on the main thread.
 */
public class h_2 {

    private static final String LINE_END = "\r\n";

    private final Context context;
    private final String uploadId;
    private final String url;
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private String method = "POST";
    private int maxRetries = 0;
    private Charset charset = StandardCharsets.US_ASCII;
    private boolean fixedLength = false;
    private s delegate;

    public h_2(Context context, String uploadId, String url) {
        this.context = context;
        this.uploadId = uploadId;
        this.url = url;
    }

    /** Sets the HTTP method. */
    public h_2 i(String method) {
        this.method = method;
        return this;
    }

    /** Sets how many times a failed connection is tried again. */
    public h_2 e(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /** Writes the part headers and parameter values in UTF-8 rather than ASCII. */
    public h_2 m() {
        this.charset = StandardCharsets.UTF_8;
        return this;
    }

    /** Sends the body with a Content-Length rather than in chunks. */
    public h_2 j(boolean fixedLength) {
        this.fixedLength = fixedLength;
        return this;
    }

    /** Sets who hears the outcome. */
    public h_2 d(s delegate) {
        this.delegate = delegate;
        return this;
    }

    /** Adds a request header. */
    public h_2 g(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    /** Adds a text part. */
    public h_2 h(String name, String value) {
        parameters.add(new String[] {name, value});
        return this;
    }

    /** Adds the file at path as a part named paramName, with the file's own name. */
    public h_2 k(String path, String paramName) {
        files.add(new String[] {path, paramName});
        return this;
    }

    /** Starts the upload on a background thread. */
    public void f() {
        // The upload runs on a plain thread in this process, unlike the library, which hands
        // uploads to an Android service.
        new Thread(this::run, "upload-" + uploadId).start();
    }

    private void run() {
        final n info = new n();
        IOException failure = null;

        // After an I/O failure the stub tries again at once, with no back-off wait between
        // attempts as in the library; a maxRetries of 2 gives at most three attempts.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                final l response = send();
                if (response.c() < 400) {
                    // The delegate hears only the final outcome; this stub sends no progress
                    // reports while the body is written, unlike the library.
                    post(() -> delegate.c(context, info, response));
                } else {
                    post(() -> delegate.d(context, info, response, null));
                }
                return;
            } catch (IOException e) {
                failure = e;
            }
        }

        final IOException error = failure;
        post(() -> delegate.d(context, info, new l(0, new LinkedHashMap<>(), ""), error));
    }

    private void post(Runnable call) {
        if (delegate != null) {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }

    private l send() throws IOException {
        String boundary = "-------" + UUID.randomUUID().toString().replace("-", "");

        List<byte[]> textParts = new ArrayList<>();
        for (String[] parameter : parameters) {
            textParts.add(text("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + parameter[0] + "\"" + LINE_END + LINE_END
                    + parameter[1] + LINE_END));
        }

        List<byte[]> fileHeads = new ArrayList<>();
        long length = 0;
        for (byte[] part : textParts) {
            length += part.length;
        }
        for (String[] upload : files) {
            File file = new File(upload[0]);
            if (!file.isFile() || !file.canRead()) {
                throw new FileNotFoundException(upload[0]);
            }
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            byte[] head = text("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + upload[1] + "\"; filename=\""
                    + file.getName() + "\"" + LINE_END
                    + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream")
                    + LINE_END + LINE_END);
            fileHeads.add(head);
            length += head.length + file.length() + LINE_END.length();
        }
        byte[] tail = text("--" + boundary + "--" + LINE_END);
        length += tail.length;

        b_2 stack = UploadService.p != null ? UploadService.p : new b_2();
        HttpURLConnection connection = stack.a(method, url);
        try {
            for (String[] header : headers) {
                connection.addRequestProperty(header[0], header[1]);
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (fixedLength) {
                connection.setFixedLengthStreamingMode(length);
            } else {
                connection.setChunkedStreamingMode(0);
            }

            try (OutputStream out = connection.getOutputStream()) {
                for (byte[] part : textParts) {
                    out.write(part);
                }
                for (int index = 0; index < files.size(); index++) {
                    out.write(fileHeads.get(index));
                    try (InputStream in = new FileInputStream(files.get(index)[0])) {
                        copy(in, out);
                    }
                    out.write(text(LINE_END));
                }
                out.write(tail);
            }

            int code = connection.getResponseCode();
            Map<String, String> responseHeaders = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    copy(stream, body);
                }
            }
            return new l(code, responseHeaders, new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private byte[] text(String value) {
        return value.getBytes(charset);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
