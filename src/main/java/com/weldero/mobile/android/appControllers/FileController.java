/*
 * Static helpers over java.io.File for copying, moving, listing, reading, deleting and writing
 * files, plus the fixed folder layout for per-app data. Failures come back as a false return or as
 * an IOException. copy and rename remove an existing target before writing it, and copy also
 * creates missing parent folders. move is built on copy followed by remove.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller for creating, reading, and deleting a file(s).
 */
public class FileController {

    /**
     * This path is relative to the app's internal files folder; getRequestDirectory adds one
     * subfolder per app id under it.
     */
    public static final String DATA_FILES_FOLDER = "appworks/app_data";
    public static final String FILE_IMPORT_DIRECTORY = "imports";

    /**
     * The source must exist, or a bare IOException is thrown before the target is touched. An
     * existing target is deleted first, which works only for a file or an empty folder. Bytes are
     * copied in 1 KB chunks. The source is closed in finally because only the output stream is
     * managed by try-with-resources.
     */
    public static void copy(File currentFile, File moveToFile) throws IOException {
        // check to see if src file exists
        if (!exists(currentFile)) {
            throw new IOException();
        }
        // delete dest file if it exists
        if (exists(moveToFile)) {
            remove(moveToFile);
        }
        // get parent directory, check if it exists, if not create it
        File parent = moveToFile.getParentFile();
        if (!exists(parent)) {
            create(parent);
        }
        InputStream in = new FileInputStream(currentFile);
        try (OutputStream out = new FileOutputStream(moveToFile)) {
            byte[] buf = new byte[1024];
            int len;
            try {
                // Testing > 0 is enough, because read returns 0 only for a zero-length buffer and
                // -1 ends the stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                DebugLog.d("FileController", e.getLocalizedMessage());
                throw e;
            }
        } catch (IOException e) {
            DebugLog.d("FileController", e.getLocalizedMessage());
            throw e;
        } finally {
            in.close();
        }
    }

    public static int countDirectories(List<FileModel> fileList) {
        int count = 0;
        for (FileModel e : fileList) {
            boolean isDirectory = e.getType() == FileModel.ObjectType.Directory;
            count += isDirectory ? 1 : 0;
        }
        return count;
    }

    public static int countFiles(List<FileModel> fileList) {
        int count = 0;
        for (FileModel e : fileList) {
            boolean isFile = e.getType() == FileModel.ObjectType.File;
            count += isFile ? 1 : 0;
        }
        return count;
    }

    /**
     * True when the folder already exists, or when mkdirs creates it along with any missing
     * parents.
     */
    public static boolean create(File directory) {
        return exists(directory) || directory.mkdirs();
    }

    public static boolean exists(File file) {
        return file.exists();
    }

    public static File getDocumentsDirectory() {
        // Returns the shared external storage root, not an app-specific folder.
        return Environment.getExternalStorageDirectory();
    }

    public static File getFileProviderRoot(Context context, String root) {
        return new File(context.getFilesDir(), root);
    }

    /**
     * True when the file, with "..", "." and links resolved, is the folder or lies inside it. The
     * separator stops a sibling from matching by prefix: "/d/app2/f" is not inside "/d/app". Any I/O
     * failure counts as outside.
     */
    public static boolean isWithin(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            DebugLog.d("FileController", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Resolves to <files dir>/appworks/app_data/<appId>, so app id "42" ends in "app_data/42";
     * nothing is created on disk.
     */
    public static File getRequestDirectory(Boolean useApi, String appId, Context context) {
        File dataFile = FileController.getFileProviderRoot(context, FileController.DATA_FILES_FOLDER);
        return new File(dataFile, appId);
    }

    /**
     * Wraps each direct child in a FileModel in listFiles order, which the platform does not sort.
     * A missing path, or a plain file whose listFiles is null, gives an empty list.
     */
    public static List<FileModel> list(File directory) {
        List<FileModel> results = new ArrayList<>();
        if (!exists(directory)) {
            return results;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return results;
        }
        for (int x = 0; x < files.length; x++) {
            results.add(new FileModel(files[x]));
        }
        return results;
    }

    /**
     * Copies, then deletes the source. Only a thrown copy error yields false; the result of the
     * delete does not change the return value.
     */
    public static boolean move(File currentFile, File moveToFile) {
        try {
            copy(currentFile, moveToFile);
            remove(currentFile);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * A missing file throws a bare IOException. Otherwise, the whole file is decoded as UTF-8 in
     * 8K-character chunks, and any read error is rethrown wrapped in a new IOException.
     */
    public static String read(File file) throws IOException {
        if (!exists(file)) {
            throw new IOException();
        }
        try {
            FileInputStream inputStream = new FileInputStream(file);
            try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();

                char[] buf = new char[8 * 1024];
                int cnt;
                while ((cnt = reader.read(buf)) >= 0) {
                    text.append(buf, 0, cnt);
                }
                return text.toString();
            }
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    /**
     * Will only delete a file or an empty directory.
     */
    public static boolean remove(File file) {
        // Returns false for a missing path and for a non-empty folder, which File.delete refuses
        // to remove.
        return exists(file) && file.delete();
    }

    /**
     * Will delete directories and files
     */
    public static boolean removeDirectory(File file) {
        // Recurses into subfolders and deletes children first, then the entry itself; the result
        // reflects only that last delete.
        if (exists(file)) {
            if (file.isDirectory()) {
                for (File child : file.listFiles())
                    removeDirectory(child);
            }
            return file.delete();
        }
        return false;
    }

    /**
     * An existing target is removed first. renameTo can still fail, for example across file
     * systems, and its result is what this returns.
     */
    public static boolean rename(File currentFile, File renameFile) {
        if (exists(renameFile)) {
            remove(renameFile);
        }
        return currentFile.renameTo(renameFile);
    }

    public static boolean writeBitmap(Bitmap bitmap, File file) {
        boolean success = false;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file.getPath());
            // PNG is lossless, so compress ignores the quality value 100. Its return value is the
            // result unless closing the stream then fails.
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (IOException e) {
            Log.e(FileController.class.getSimpleName(), e.getLocalizedMessage());
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                success = false;
                Log.e(FileController.class.getSimpleName(), e.getLocalizedMessage());
            }
        }
        return success;
    }
}
