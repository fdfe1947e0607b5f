/*
 * Snapshots a java.io.File into plain values at construction and writes them to a JSON object
 * keyed by the public constants. The constructor reads name, path and URL for every entry, but
 * fills extension, byte size and modification time only for regular files. Anything else,
 * including a path that does not exist, is typed as a directory. Later changes on disk are not
 * reflected.
 */
package com.weldero.mobile.android.models;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileModel {

    /**
     * These strings are the keys toJSON writes; TYPE_DIRECTORY and TYPE_FILE are the two values it
     * stores under TYPE.
     */
    public static final String ABSOLUTE_URL = "absoluteurl";
    public static final String EXTENSION = "extension";
    public static final String LAST_MODIFIED = "lastmodified";
    public static final String NAME = "filename";
    public static final String PATH = "path";
    public static final String SIZE = "filesize";
    public static final String TYPE = "type";
    public static final String TYPE_DIRECTORY = "directory";
    public static final String TYPE_FILE = "file";
    private static final String TAG = FileModel.class.getSimpleName();
    private String mAbsoluteUrl;
    private String mExtension = "";
    /**
     * Held in seconds, not milliseconds; see setLastModified.
     */
    private long mLastModified = 0;
    private String mName;
    private String mPath;
    private long mSize = 0;
    private ObjectType mType;

    public FileModel(File file) {
        setModelPropertiesWithFile(file);
    }

    public String getAbsoluteUrl() {
        return mAbsoluteUrl;
    }

    public String getExtension() {
        return mExtension;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    public long getSize() {
        return mSize;
    }

    public ObjectType getType() {
        return mType;
    }

    public void setAbsoluteUrl(String absoluteUrl) {

        this.mAbsoluteUrl = absoluteUrl;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public void setType(ObjectType type) {
        this.mType = type;
    }

    public JSONObject toJSON() throws JSONException{

        JSONObject objectJson = new JSONObject();

        objectJson.put(NAME, getName());
        objectJson.put(EXTENSION, getExtension());
        objectJson.put(PATH, getPath());
        objectJson.put(ABSOLUTE_URL, getAbsoluteUrl());
        objectJson.put(SIZE, getSize());
        objectJson.put(LAST_MODIFIED, getLastModified());
        // Only Directory maps to "directory"; any other type, including null, writes "file".
        objectJson.put(TYPE, (getType() == ObjectType.Directory) ? TYPE_DIRECTORY : TYPE_FILE);

        return objectJson;
    }

    /**
     * Takes the text after the last dot: "archive.tar.gz" gives "gz", while "README" (no dot) and
     * ".profile" (dot at index 0) give "".
     */
    private static String getFileExtension(File file) {

        String fileName = file.getName();

        return ((fileName.lastIndexOf(".") == -1) || (fileName.lastIndexOf(".") == 0)) ? "" : fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    private void setExtension(String extension) {
        this.mExtension = extension;
    }

    private void setLastModified(long lastModified) {
        // Converts milliseconds to whole seconds, so 1500 becomes 1; zero, which File.lastModified
        // returns when the time is unknown, and negative values are stored as 0.
        this.mLastModified = lastModified > 0 ? lastModified / 1000 : 0;
    }

    private void setModelPropertiesWithFile(File file){

        ObjectType type;

        setName(file.getName());
        setPath(file.getPath());

        try
        {
            // On failure the error is only logged and the absolute URL stays null.
            setAbsoluteUrl(file.toURI().toURL().toString());
        }
        catch (MalformedURLException ex)
        {
            Log.d(TAG, ex.getLocalizedMessage());
        }

        // isFile is false for directories and for missing paths, so both take the directory branch
        // and keep extension "", size 0 and modification time 0.
        if (file.isFile()){

            setExtension(FileModel.getFileExtension(file));
            setSize(file.length());
            setLastModified(file.lastModified());

            type = ObjectType.File;
        }
        else {

            type = ObjectType.Directory;
        }

        setType(type);
    }

    public static enum ObjectType {
        Directory, File
    }
}
