/*
 * Holds one page image file with its rotation and paper size; only the three-argument constructor
 * checks the values, while the no-arg constructor and the setters store whatever they are given.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.StringParameterException;

import java.io.File;

public class DocumentPageModel {

    /**
     * Paper sizes are plain int codes, so callers must pass these constants; any other value, such
     * as 2, fails the checking constructor.
     */
    public static final int PAPER_SIZE_A4 = 0;
    public static final int PAPER_SIZE_A5 = 1;
    private static String TAG = "DocumentPageModel";
    private int mAngle;
    private File mImageLocation;
    private int mSize;

    public DocumentPageModel(){

    }

    /**
     * Checks run in the order file, angle, size, so the first bad value decides the message; an
     * angle of 45 or -90 is rejected, while 0, 90, 180 and 270 pass.
     */
    public DocumentPageModel(File document, int angle, int size) throws StringParameterException {

        if (document == null){
            throw new StringParameterException("File is null");
        }
        if ((angle != 0) && (angle != 90) && (angle != 180) && (angle != 270)){
            throw new StringParameterException("Angle must be one of 0, 90, 180 or 270");
        }
        if ((size != DocumentPageModel.PAPER_SIZE_A4) && (size != DocumentPageModel.PAPER_SIZE_A5)){
            throw new StringParameterException("Size must be either A4 or A5. Use static values PAPER_SIZE_A4 r PAPER_SIZE_A5");
        }

        setImageLocation(document);
        setAngle(angle);
        setSize(size);
    }

    public int getAngle() {
        return mAngle;
    }

    public File getImageLocation() {
        return mImageLocation;
    }

    public int getSize() {
        return mSize;
    }

    public void setAngle(int mAngle) {
        this.mAngle = mAngle;
    }

    public void setImageLocation(File mDocument) {
        this.mImageLocation = mDocument;
    }

    public void setSize(int mSize) {
        this.mSize = mSize;
    }


}
