package emc.captiva.mobile.sdk;

import android.graphics.Color;

/**
 * Class for capture settings
 *
 */
@SuppressWarnings("ALL")
class CaptureSettings {

    /**
     * Plain holder of capture options. Most setters store values unchecked; the colours and flags
     * are the exceptions.
     */
    private boolean preview;
    private boolean macro;
    private boolean continuous;
    private boolean autoRotate;
    private boolean stabilize;
    private boolean autoFocus;
    private int[] modes;
    private int[] displayModes;
    private boolean debug;
    private boolean torch;
    private boolean flip;
    private boolean inverted;
    private boolean overlay;
    private boolean grayscale;
    private boolean landscape;
    private String path;
    private String title;
    private String label;
    private FrameListener source;
    private CaptureCallback filter;
    private CameraController2 detector;
    private String name;
    private String primaryColor;
    private String secondaryColor;
    private String accentColor;
    private int count;
    private int quality;
    private float scale;
    private float zoom;
    private int maxSize;
    private int rotation;
    private int flags;

    private float width;
    private float height;

    public CaptureSettings() {
        // Zero is a value setFlags never stores, so hasFlags with any nonzero mask is false until
        // setFlags is called.
        this.flags = 0;
    }



    public void setTorch(boolean value) {
        this.torch = value;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setDebug(boolean value) {
        this.debug = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDetector(CameraController2 detector){
        this.detector = detector;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setSource(FrameListener source){
        this.source = source;
        // Source and filter exclude each other; setting one clears the other, so the last call
        // wins.
        this.filter = null;
    }

    public void setRotation(int rotation){
        this.rotation = rotation;
    }

    public void setLandscape(boolean value){
        this.landscape = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public void setPreview(boolean value) {
        this.preview = value;
    }

    public void setFlip(boolean value) {
        this.flip = value;
    }

    public void setMacro(boolean value) {
        this.macro = value;
    }

    public void setMaxSize(int size) {
        this.maxSize = size;
    }

    public void setContinuous(boolean value) {
        this.continuous = value;
    }

    public void setZoom(float value) {
        this.zoom = value;
    }

    public void setAutoRotate(boolean value) {
        this.autoRotate = value;
    }

    public void setAutoFocus(boolean value) {
        this.autoFocus = value;
    }

    public void setFilter(CaptureCallback func) {
        // Clears the source; see setSource.
        this.filter = func;
        this.source = null;
    }

    public void setStabilize(boolean value){
        this.stabilize = value;
    }

    public void setHeight(float value){
        this.height = value;
    }

    public void setWidth(float value){
        this.width = value;
    }

    public void setPrimaryColor(String value) {
        try {
            // Parsed only to validate. A string that Color.parseColor rejects leaves the previous
            // colour unchanged, and the parsed int is discarded.
            int color = Color.parseColor(value);

            this.primaryColor = value;
        }catch(IllegalArgumentException iae)
        {
            // no color might be sent
        }
    }

    public void setAccentColor(String value) {
        try {
            // Same validation as the primary colour.
            int color = Color.parseColor(value);

            this.accentColor = value;
        }catch(IllegalArgumentException iae)
        {
            // no color might be sent
        }
    }

    public void setSecondaryColor(String value) {
        try {
            // Same validation as the primary colour.
            int color = Color.parseColor(value);

            this.secondaryColor = value;
        }catch(IllegalArgumentException iae)
        {
            // no color might be sent
        }

    }

    public int getQuality() {
        return quality;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setModes(int[] modes) {
        // The array is stored by reference, so later changes by the caller show through here.
        this.modes = modes;
    }

    public String getPath() {
        return path;
    }

    public void setGrayscale(boolean grayscale) {
        this.grayscale = grayscale;
    }

    public int getCount() {
        return count;
    }

    public void setDisplayModes(int[] modes) {
        this.displayModes = modes;
    }

    public CameraController2 getDetector(){
        return this.detector;
    }

    public void setFlags(int flags) {
        // Only the low three bits are tested. For example, 8 becomes 1 because 8 & 7 is 0, while
        // 10 is kept as 10 because 10 & 7 is 2.
        if ((flags & 7) == 0) {
            // at least one bit of the mask must be present
            // if none, then fall back to the default flag
            flags = 1;
        }
        this.flags = flags;
    }

    public String getName(){
        return this.name;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public FrameListener getSource() {
        return source;
    }

    public void setOverlay(boolean value) {
        this.overlay = value;
    }

    public int getRotation(){
        return this.rotation;
    }

    public void setInverted(boolean value) {
        this.inverted = value;
    }

    public boolean isLandscape(){
        return this.landscape;
    }

    public boolean isTorch() {
        return torch;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPreview() {
        return preview;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isFlip() {
        return flip;
    }

    public float getZoom() {
        return zoom;
    }

    public boolean isMacro() {
        return macro;
    }

    public CaptureCallback getFilter() {
        return filter;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public float getHeight(){
        return this.height;
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public float getWidth(){
        return this.width;
    }

    public boolean isStabilize(){
        return this.stabilize;
    }

    public String getPrimaryColor(){
        return this.primaryColor;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    public String getAccentColor(){
        return this.accentColor;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public String getSecondaryColor(){
        return this.secondaryColor;
    }

    public boolean isInverted() {
        return inverted;
    }

    public float getScale() {
        return scale;
    }

    public int[] getModes() {
        return modes;
    }

    public int[] getDisplayModes() {
        return displayModes;
    }

    public String getLabel() {
       return label;
    }

    /**
     * Modes are matched against enum ordinals, so reordering nxMeasureMode changes the result.
     * Null modes give false.
     */
    public boolean hasMeasureMode() {
        if (modes==null) { return false; }

        for(int mode: modes) {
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
     * True only if every bit in checkFlags is set. With flags 3, checking 1 is true and checking 5
     * is false; checking 0 is always true.
     */
    public boolean hasFlags(int checkFlags)
    {
        if ((this.flags & checkFlags) == checkFlags) {
            return true;
        }

        return false;
    }

    /**
     * Exact equality: flags 3 matches only 3, not 1.
     */
    public boolean matchesFlags(int checkFlags) {
        if (this.flags == checkFlags) {
            return true;
        }

        return false;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }
}
