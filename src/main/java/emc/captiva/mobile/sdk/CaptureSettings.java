/*
 * Holds the options for one capture session as plain fields, written by setters and read by
 * getters, with only a few rules added. Color setters keep a string only when Color.parseColor
 * accepts it, so a bad value leaves the earlier one in place. setFlags never stores a value with
 * the three low bits all clear. hasMeasureMode and the two flag checks derive answers from the
 * stored measures and flags rather than returning a field.
 */
package emc.captiva.mobile.sdk;

import android.graphics.Color;

/**
 * Class for capture settings
 *
 */
@SuppressWarnings("ALL")
class CaptureSettings {

    private boolean sensorLevel;
    private boolean sensorFocus;
    private boolean sensorLight;
    private boolean sensorMotion;
    private boolean cropToGuide;
    private boolean optimalConditionsRequired;
    /**
     * Holds ordinals of ConfigProvider.nxMeasureMode, read by hasMeasureMode. The setter and
     * getter pass the same array reference through.
     */
    private int[] qualityMeasures;
    private int[] qualityThresholds;
    private boolean autoCapture;
    private boolean showBackButton;
    private boolean guidelines;
    private boolean showTorchButton;
    private boolean flashOn;
    private boolean sensorQuality;
    private boolean manualCapture;
    private String footer;
    private String subtitle;
    private String cropPath;
    private FrameListener frameListener;
    private CaptureCallback pictureCallback;
    private CameraController2 captureWindow;
    private String title;
    /**
     * The color fields keep the caller's string rather than the parsed int, and stay null until a
     * parsable value is set.
     */
    private String primaryColor;
    private String secondaryColor;
    private String accentColor;
    /**
     * Timings, sizes, zoom and aspect ratio are stored with no range check and read 0 when never
     * set.
     */
    private int captureTimeout;
    private int captureDelay;
    private float aspectRatio;
    private float zoom;
    private int maxSize;
    private int continuousCaptureDelay;
    /**
     * A bit mask tested by hasFlags and matchesFlags. It starts at 0 here, a value setFlags itself
     * would never store.
     */
    private int flags;

    private float width;
    private float height;

    public CaptureSettings() {
        this.flags = 0;
    }



    public void setShowBackButton(boolean value) {
        this.showBackButton = value;
    }

    public void setCaptureDelay(int captureDelay) {
        this.captureDelay = captureDelay;
    }

    public void setAutoCapture(boolean value) {
        this.autoCapture = value;
    }

    public void setFooter(String value) {
        this.footer = value;
    }

    public void setCaptureTimeout(int captureTimeout) {
        this.captureTimeout = captureTimeout;
    }

    public void setCaptureWindow(CameraController2 captureWindow){
        this.captureWindow = captureWindow;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setFrameListener(FrameListener frameListener){
        this.frameListener = frameListener;
        // The frame listener and the picture callback exclude each other; setting one clears the other, so the last call
        // wins.
        this.pictureCallback = null;
    }

    public void setContinuousCaptureDelay(int continuousCaptureDelay){
        this.continuousCaptureDelay = continuousCaptureDelay;
    }

    public void setManualCapture(boolean value){
        this.manualCapture = value;
    }

    public void setSubtitle(String value) {
        this.subtitle = value;
    }

    public void setSensorLevel(boolean value) {
        this.sensorLevel = value;
    }

    public void setGuidelines(boolean value) {
        this.guidelines = value;
    }

    public void setSensorFocus(boolean value) {
        this.sensorFocus = value;
    }

    public void setMaxSize(int size) {
        this.maxSize = size;
    }

    public void setSensorLight(boolean value) {
        this.sensorLight = value;
    }

    public void setZoom(float value) {
        this.zoom = value;
    }

    public void setSensorMotion(boolean value) {
        this.sensorMotion = value;
    }

    public void setOptimalConditionsRequired(boolean value) {
        this.optimalConditionsRequired = value;
    }

    public void setPictureCallback(CaptureCallback func) {
        // Clears the frame listener; see setFrameListener.
        this.pictureCallback = func;
        this.frameListener = null;
    }

    public void setCropToGuide(boolean value){
        this.cropToGuide = value;
    }

    public void setHeight(float value){
        this.height = value;
    }

    public void setWidth(float value){
        this.width = value;
    }

    public void setPrimaryColor(String value) {
        try {
            // The parsed int is not kept; the call only checks the string. For example "#FF0000"
            // is stored, while a string Color.parseColor rejects throws and is ignored.
            int color = Color.parseColor(value);

            this.primaryColor = value;
        }catch(IllegalArgumentException iae)
        {
            // no color might be sent
        }
    }

    public void setAccentColor(String value) {
        try {
            // Same check as setPrimaryColor.
            int color = Color.parseColor(value);

            this.accentColor = value;
        }catch(IllegalArgumentException iae)
        {
            // no color might be sent
        }
    }

    public void setSecondaryColor(String value) {
        try {
            // Same check as setPrimaryColor.
            int color = Color.parseColor(value);

            this.secondaryColor = value;
        }catch(IllegalArgumentException iae)
        {
            // no color might be sent
        }

    }

    public int getCaptureDelay() {
        return captureDelay;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public boolean isAutoCapture() {
        return autoCapture;
    }

    public void setQualityMeasures(int[] qualityMeasures) {
        this.qualityMeasures = qualityMeasures;
    }

    public String getFooter() {
        return footer;
    }

    public void setSensorQuality(boolean sensorQuality) {
        this.sensorQuality = sensorQuality;
    }

    public int getCaptureTimeout() {
        return captureTimeout;
    }

    public void setQualityThresholds(int[] qualityThresholds) {
        this.qualityThresholds = qualityThresholds;
    }

    public CameraController2 getCaptureWindow(){
        return this.captureWindow;
    }

    /**
     * If none of the three low bits is set, the whole value is replaced by 1, so higher bits are
     * dropped too. For example 8 gives 8 & 7 = 0 and stores 1, while 10 gives 10 & 7 = 2 and is
     * stored as 10.
     */
    public void setFlags(int flags) {
        if ((flags & 7) == 0) {
            // at least one bit of the mask must be present
            // if none, then fall back to the default flag
            flags = 1;
        }
        this.flags = flags;
    }

    public String getTitle(){
        return this.title;
    }

    public void setCropPath(String value) {
        this.cropPath = value;
    }

    public FrameListener getFrameListener() {
        return frameListener;
    }

    public void setFlashOn(boolean value) {
        this.flashOn = value;
    }

    public int getContinuousCaptureDelay(){
        return this.continuousCaptureDelay;
    }

    public void setShowTorchButton(boolean value) {
        this.showTorchButton = value;
    }

    public boolean isManualCapture(){
        return this.manualCapture;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSensorLevel() {
        return sensorLevel;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isGuidelines() {
        return guidelines;
    }

    public float getZoom() {
        return zoom;
    }

    public boolean isSensorFocus() {
        return sensorFocus;
    }

    public CaptureCallback getPictureCallback() {
        return pictureCallback;
    }

    public boolean isSensorLight() {
        return sensorLight;
    }

    public float getHeight(){
        return this.height;
    }

    public boolean isSensorMotion() {
        return sensorMotion;
    }

    public float getWidth(){
        return this.width;
    }

    public boolean isCropToGuide(){
        return this.cropToGuide;
    }

    public String getPrimaryColor(){
        return this.primaryColor;
    }

    public boolean isSensorQuality() {
        return sensorQuality;
    }

    public String getAccentColor(){
        return this.accentColor;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public String getSecondaryColor(){
        return this.secondaryColor;
    }

    public boolean isShowTorchButton() {
        return showTorchButton;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public int[] getQualityMeasures() {
        return qualityMeasures;
    }

    public int[] getQualityThresholds() {
        return qualityThresholds;
    }

    public String getCropPath() {
       return cropPath;
    }

    /**
     * Modes are matched against enum ordinals, so reordering nxMeasureMode changes the result.
     * Null measures give false.
     */
    public boolean hasMeasureMode() {
        if (qualityMeasures==null) { return false; }

        // Returns on the first element equal to any of the three modes, so element order and
        // duplicates don't change the answer. An empty array gives false.
        for(int mode: qualityMeasures) {
            // check if it contains perspective
            if (mode == ConfigProvider.nxMeasureMode.MeasurePerspective.ordinal()) {
                return true;
            }

            // check if it contains quad measure
            if (mode == ConfigProvider.nxMeasureMode.MeasureQuadrilateral.ordinal()) {
                return true;
            }

            // check if it contains quad model measure
            if (mode == ConfigProvider.nxMeasureMode.MeasureQuadrilateralModel.ordinal()) {
                return true;
            }

        }

        // doesn't contain
        return false;
    }

    /**
     * True when every bit of checkFlags is set in flags. With flags 5, hasFlags(4) is true because
     * 5 & 4 = 4, but hasFlags(6) is false because 5 & 6 = 4. hasFlags(0) is always true.
     */
    public boolean hasFlags(int checkFlags)
    {
        if ((this.flags & checkFlags) == checkFlags) {
            return true;
        }

        return false;
    }

    /**
     * Exact equality, unlike hasFlags: with flags 5, matchesFlags(4) is false.
     */
    public boolean matchesFlags(int checkFlags) {
        if (this.flags == checkFlags) {
            return true;
        }

        return false;
    }

    public boolean isOptimalConditionsRequired() {
        return optimalConditionsRequired;
    }
}
