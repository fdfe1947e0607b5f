package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

/**
 * Creates the scan window dependent upon the current scanning mode
 */
@SuppressLint("ViewConstructor")
class CameraOverlayLayout extends RelativeLayout {
    /**
     * Various childview objects this layout manages
     */
    private Space spacer = null;
    private Button cameraButton = null;

    private Button backButton = null;
    private Button torchButton = null;
    private ImageView lightRedImage = null;
    private ImageView movementImage = null;
    private Activity activity = null;
    static Point buttonSize;

    /**
     * Various images
     */
    private ImageView qualityImage = null;

    /**
     * Various text objects this layout manages
     */
    private TextView titleText = null;
    private TextView subtitleText = null;
    private TextView footerText = null;
    private ScanOverlayView overlayView = null;


    /**
     * The current configuration, obtained during creation
     */
    private CaptureSettings settings = null;

    /**
     * The standard margin between the objects in the display.
     */
    private int margin;

    /**
     * The double margin, used between the objects and the edge
     */
    private final int doubleMargin;

    /**
     * Sizes come from the shorter display side, so margins and icons keep the same size in either
     * orientation. For a 1080 by 1920 display: margin 27, doubleMargin 54, the 10% size 108 and
     * text padding 16.
     */
    CameraOverlayLayout(Activity activity, AttributeSet attrs) {
        super(activity.getBaseContext(), attrs);
        this.activity = activity;
        final Context context = activity.getBaseContext();
        final Point size = getDisplaySize();
        final int width = Math.min(size.x, size.y);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        this.margin = (int) (width * (1 / 40f));
        this.doubleMargin = margin * 2;

        // compute some sizes we need to adjust the icons in the code
        final int borderWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics));
        // 10% of the shorter side, for example 108 pixels when that side is 1080.
        final int quarterWidth = (int) (width * (0.1f));
        // Unlike width, these follow the real x and y at construction, so they reflect the
        // orientation at that moment.
        int halfWidth = size.x / 2;
        int halfHeight = size.y / 2;

        final float transparency = 0.625f;
        final float back = .75f;

        // create the different views that are laid out on the screen, or made invisible, as the mode changes
        settings = ConfigProvider.getSettings();

        // Order matters: children added later draw on top, so the guide overlay goes first and the
        // indicators, buttons and texts sit above it.
        createOverlay(context, settings, margin, borderWidth, quarterWidth, transparency);
        createIndicators(context, settings);
        createButtons(context, settings, transparency);
        createTexts(context, settings, (int) (width * 0.015f), halfWidth, halfHeight, back);
    }

    /**
     * Method takes the various Views that are used on the screen and adjusts their size and positions so
     * that they take up the appropriate spaces in the layout given the current orientation.
     *
     * @param spacerLayout         - The view used to advance the two buttons within the button container
     * @param takePictureLayout    - The take picture button
     * @param backToReviewLayout   - The back button, where possible
     * @param switchCameraLayout   - The torch button
     * @param buttonRelativeLayout - The buttonContainer that manages the spacer and the buttons
     */

    private void layoutButtons(RelativeLayout.LayoutParams spacerLayout, RelativeLayout.LayoutParams takePictureLayout, RelativeLayout.LayoutParams backToReviewLayout, RelativeLayout.LayoutParams switchCameraLayout, RelativeLayout buttonRelativeLayout) {
        RelativeLayout.LayoutParams params;
        // Portrait puts the buttons in a row along the bottom edge; landscape puts them in a
        // column along the right edge. In both, the invisible spacer occupies the camera button's
        // spot and the side buttons anchor to it.
        if (isPortrait()) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            spacerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            spacerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

            takePictureLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            takePictureLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Depends on the spacer's id set in createButtons, so this only works after the spacer
            // exists.
            backToReviewLayout.addRule(RelativeLayout.LEFT_OF, spacer.getId());
            backToReviewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Side margins are raw pixels, not dp.
            backToReviewLayout.rightMargin = 30;


            params.addRule(RelativeLayout.ALIGN_BOTTOM);  // full width
            params.bottomMargin = doubleMargin;

            switchCameraLayout.addRule(RelativeLayout.RIGHT_OF, spacer.getId());
            switchCameraLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            switchCameraLayout.leftMargin = 30;
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            spacerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            spacerLayout.addRule(RelativeLayout.CENTER_VERTICAL);

            takePictureLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            takePictureLayout.addRule(RelativeLayout.CENTER_VERTICAL);

            backToReviewLayout.addRule(RelativeLayout.BELOW, spacer.getId());
            backToReviewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            backToReviewLayout.topMargin = 30;

            params.addRule(RelativeLayout.ALIGN_RIGHT); // full height
            params.rightMargin = doubleMargin;

            switchCameraLayout.addRule(RelativeLayout.ABOVE, spacer.getId());
            switchCameraLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            switchCameraLayout.bottomMargin = 30;
        }

        // Callers pass fresh LayoutParams each time. addRule accumulates, so reused params would
        // keep rules from the other orientation.
        spacer.setLayoutParams(spacerLayout);
        cameraButton.setLayoutParams(takePictureLayout);
        backButton.setLayoutParams(backToReviewLayout);
        torchButton.setLayoutParams(switchCameraLayout);
        buttonRelativeLayout.setLayoutParams(params);
    }

    private void layoutSubtitle(CaptureSettings settings, int width, int height) {
        // Does nothing without a subtitle, since subtitleText is only created when a subtitle exists.
        boolean hasSubtitle = (settings.getSubtitle() != null) && (settings.getSubtitle().length() > 0);
        if (hasSubtitle) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (isPortrait()) {
                // In portrait the text is rotated to run vertically, so its limit is the height.
                // Rotation only affects drawing and layout still measures it unrotated, which is
                // why onLayout shifts it afterwards.
                subtitleText.setMaxWidth(height);
                subtitleText.setRotation(90f);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                subtitleText.setMaxWidth(width);
                subtitleText.setRotation(0f);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            subtitleText.setLayoutParams(params);
        }
    }

    private void createButtons(Context context, CaptureSettings settings, float transparency) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when the drawable is missing, and a 0 background resource leaves
        // the view without a background.
        int backToReviewID = context.getResources().getIdentifier("overlay_back", "drawable", packageName);
        int takePictureID = context.getResources().getIdentifier("overlay_camera", "drawable", packageName);
        int switchCameraID = context.getResources().getIdentifier("overlay_torch", "drawable", packageName);

        // now create the spacer, which is used to create the space between the buttons
        spacer = new Space(context);
        spacer.setId(AppResources.ViewIds.spacer);
        // The camera drawable gives the spacer the same measured size as the camera button.
        // INVISIBLE, rather than GONE, keeps that space so LEFT_OF, RIGHT_OF, ABOVE and BELOW
        // still have an anchor.
        spacer.setBackgroundResource(takePictureID);
        spacer.setVisibility(INVISIBLE);

        RelativeLayout.LayoutParams spacerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        cameraButton = new Button(context);
        cameraButton.setId(AppResources.ViewIds.cameraButton);
        cameraButton.setBackgroundResource(takePictureID);
        setViewAlpha(cameraButton, transparency);
        RelativeLayout.LayoutParams takePictureLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButton = new Button(context);
        backButton.setBackgroundResource(backToReviewID);
        setViewAlpha(backButton, transparency);
        // updateForState reapplies these same flags, isShowBackButton for the back button and isShowTorchButton
        // for the torch button, so both places must agree.
        setViewVisible(backButton, settings.isShowBackButton());
        RelativeLayout.LayoutParams backToReviewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);


        torchButton = new Button(context);
        torchButton.setBackgroundResource(switchCameraID);
        setViewAlpha(torchButton, transparency);
        final boolean show = settings.isShowTorchButton();
        setViewVisible(torchButton, show);
        RelativeLayout.LayoutParams switchCameraLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout takePictureRelativeLayout = new RelativeLayout(context);
        // relayout finds this container again by this id.
        takePictureRelativeLayout.setId(AppResources.ViewIds.buttonBar);
        takePictureRelativeLayout.addView(spacer);
        takePictureRelativeLayout.addView(backButton);
        takePictureRelativeLayout.addView(cameraButton);
        takePictureRelativeLayout.addView(torchButton);

        layoutButtons(spacerLayout, takePictureLayout, backToReviewLayout, switchCameraLayout, takePictureRelativeLayout);
        addView(takePictureRelativeLayout);
        // The measured size is known only after the first layout pass. The listener removes itself
        // so buttonSize is set once; it is static, shared by all instances and null until then.
        cameraButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cameraButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int height = cameraButton.getMeasuredHeight();
                final int width = cameraButton.getMeasuredWidth();
                buttonSize = new Point(width + cameraButton.getPaddingLeft() + cameraButton.getPaddingRight(), height + cameraButton.getPaddingTop() + cameraButton.getPaddingBottom());
            }
        });
    }

    private void createOverlay(Context context, CaptureSettings settings, int margin, int borderWidth, int quarterWidth, float transparency) {
        // optimalConditionsRequired takes precedence over guidelines. With neither set there is no overlay, and
        // propagateMode and setOverlayActive do nothing.
        if (settings.isOptimalConditionsRequired()) {
            overlayView = new CropOverlayView(context, isPortrait(), borderWidth, settings);
        } else if (settings.isGuidelines()) {
            overlayView = new CornerMarkView(context, margin, borderWidth, quarterWidth, settings);
        } else overlayView = null;
        if (overlayView != null) {
            overlayView.setId(AppResources.ViewIds.overlay);
            setViewAlpha(overlayView, transparency);
            addView(overlayView);
        }
    }

    @SuppressLint("NewApi")
    private void createTexts(Context context, CaptureSettings settings, int padding, int width, int height, float transparency) {
        // A null or empty title skips the title entirely, leaving titleText null.
        final boolean hasTitle = (settings.getTitle() != null) && (settings.getTitle().length() > 0);
        if (hasTitle) {
            titleText = new TextView(context);
            titleText.setText(settings.getTitle());
            setViewAlpha(titleText, transparency);
            titleText.setTextColor(Color.WHITE);
            titleText.setBackgroundColor(Color.GRAY);
            titleText.setPadding(padding, padding, padding, padding);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleText.setMaxWidth(width);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleText.setLayoutParams(params);
            addView(titleText);
        }
        final boolean hasSubtitle = (settings.getSubtitle() != null) && (settings.getSubtitle().length() > 0);
        if (hasSubtitle) {
            subtitleText = new TextView(context);
            subtitleText.setText(settings.getSubtitle());
            setViewAlpha(subtitleText, transparency);
            subtitleText.setTextColor(Color.WHITE);
            subtitleText.setBackgroundColor(Color.GRAY);
            subtitleText.setPadding(padding, padding, padding, padding);
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            // Laid out before being added; width and height here are half the display dimensions.
            layoutSubtitle(settings, width, height);
            addView(subtitleText);
        }
        final boolean hasFooter = (settings.getFooter() != null) && (settings.getFooter().length() > 0);
        if (hasFooter) {
            footerText = new TextView(context);
            footerText.setText(settings.getFooter());
            setViewAlpha(footerText, transparency);
            footerText.setTextColor(Color.WHITE);
            footerText.setBackgroundColor(Color.GRAY);
            footerText.setPadding(padding, padding, padding, padding);
            footerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            footerText.setMaxWidth(width);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            footerText.setLayoutParams(params);
            addView(footerText);
            // The footer starts hidden; updateForState shows it for modes 1 to 3.
            setViewVisible(footerText, false);
        }
    }

    /**
     * Creates a horizontal row of indicator images (light, movement and quality), each initially
     * hidden, and adds it to the top right corner of the layout.
     */
    private void createIndicators(Context context, CaptureSettings settings) {
        LinearLayout layout = new LinearLayout(context);

        String packageName = context.getPackageName();

        // Each indicator exists only when its setting is on; otherwise its field stays null, which
        // setIndicatorVisible tolerates.
        if (settings.isSensorLight()) {
            int id = context.getResources().getIdentifier("overlay_lightred",
                    "drawable", packageName);
            lightRedImage = new ImageView(context);
            lightRedImage.setImageResource(id);
            layout.addView(lightRedImage);
            setViewVisible(lightRedImage, false);
        }

        if (settings.isSensorLevel() || settings.isSensorMotion()) {
            int id = context.getResources().getIdentifier("overlay_movementred",
                    "drawable", packageName);
            movementImage = new ImageView(context);
            movementImage.setImageResource(id);
            layout.addView(movementImage);
            setViewVisible(movementImage, false);
        }

        if (settings.isSensorQuality()) {
            int id = context.getResources().getIdentifier("overlay_quality",
                    "drawable", packageName);
            qualityImage = new ImageView(context);
            qualityImage.setImageResource(id);
            layout.addView(qualityImage);
            setViewVisible(qualityImage, false);
        }

        // When no indicator image exists, the row is never attached.
        if (lightRedImage == null && movementImage == null && qualityImage == null) return;

        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.TOP);
        layout.setWeightSum(2f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Inset from the top right corner by doubleMargin on both sides.
        params.topMargin = params.rightMargin = doubleMargin;
        layout.setLayoutParams(params);

        addView(layout);
    }

    @SuppressLint("NewApi")
    private Point getDisplaySize() {
        // get the display size
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Small helper method to determine the current orientation of the screen
     *
     * @return - true if its portrait mode, and false otherwise
     */
    private boolean isPortrait() {
        // Any orientation other than portrait, including undefined, counts as landscape.
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Helper method that makes it easy to make any view transparent, or indeed default, to make it opaque.
     *
     * @param view        - The view to set the alpha to
     * @param transparent - the alpha value to use, e.g. .75
     */
    @SuppressLint("NewApi")
    private void setViewAlpha(View view, float transparent) {
        if (view == null) return; // just do nothing
        view.setAlpha(transparent);
    }

    /**
     * Shows the given view, or hides it as GONE, doing nothing for a null view
     *
     * @param view  - The view to show or hide
     * @param state - true to show the view, false to hide it
     */
    private void setViewVisible(View view, boolean state) {
        if (view == null) return; // just do nothing
        // Hidden views use GONE so they give up their space; hidden indicators then leave no gap
        // in the row.
        view.setVisibility(state ? VISIBLE : GONE);
    }

    Button getBackButton() {
        return backButton;
    }

    Button getCameraButton() {
        return cameraButton;
    }

    Button getTorchButton() {
        return torchButton;
    }

    /**
     * Helper method that is used to force a relayout of the viewable objects in the display to better fit
     * the screen objects, which is a function of the current screen size and orientation
     */
    void relayout() {
        // New params every call, because addRule accumulates and the old params still hold the
        // previous orientation's rules.
        RelativeLayout.LayoutParams spacerLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams takePictureLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams backToReviewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams switchCameraLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Relies on the container being added under the buttonBar id in the constructor.
        final RelativeLayout takePictureRelativeLayout = findViewById(AppResources.ViewIds.buttonBar);

        layoutButtons(spacerLayout, takePictureLayout, backToReviewLayout, switchCameraLayout, takePictureRelativeLayout);

        // Display size is read again so the subtitle limits follow the new orientation.
        Point size = getDisplaySize();
        int halfWidth = size.x / 2;
        int halfHeight = size.y / 2;
        layoutSubtitle(settings, halfWidth, halfHeight);
    }

    void propagateMode(int mode) {
        if (overlayView != null) {
            overlayView.setMode(mode);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // offset the subtitle to fit the current orientation
        Log.d("CameraLayout", String.format("onLayout(): Current rotation is %s.  x,y is %d,%d", (isPortrait() ? "portrait" : "landscape"), right, bottom));
        // Recomputed only when the bounds changed. The other axis is reset to 0 to clear the
        // offset left by the previous orientation.
        if (changed) {
            if (subtitleText != null) {
                if (isPortrait()) {
                    // A 90 degree rotation turns about the centre, so the visible right edge sits
                    // (width - height) / 2 inside the parent's edge. For a 400 by 60 view that is
                    // 170 pixels; shifting right by 170 and back by margin puts it margin from the
                    // edge. Integer division.
                    subtitleText.setTranslationX((subtitleText.getWidth() - subtitleText.getHeight()) / 2 - margin);
                    subtitleText.setTranslationY(0);
                } else {
                    subtitleText.setTranslationY(margin);
                    subtitleText.setTranslationX(0);
                }
            }
        }
    }

    /**
     * Helper method to turn on and off the viewfinder view container which is used to communicate how
     * much of the current camera view is being used in the cropping.
     *
     * @param active - A flag used to indicate that processing is in progress or complete.
     */
    void setOverlayActive(boolean active) {
        if (overlayView != null) {
            overlayView.setActive(active);
        }
    }

    /**
     * Helper method used to display or not display the various indicators used to communicate status
     * and state of the current active continuous capture process
     *
     * @param type  - The type of indicator, 1 for light, 2 for movement or 5 for quality
     * @param state - true if it should be hidden and false if it should be shown
     */
    void setIndicatorVisible(int type, boolean state) {

        // A true state hides the indicator and false shows it. Types other than 1, 2 and 5 are
        // ignored.
        switch (type) {
            default:
                return;
            case CameraController2.QUALITY:
                if (qualityImage != null)
                    setViewVisible(qualityImage, !state);
                return;
            case CameraController2.MOVEMENT:
                // Showing the movement indicator also hides a visible quality indicator, so the
                // two are never shown together by this path.
                if (!state && qualityImage != null && qualityImage.isShown())
                    setViewVisible(qualityImage, false);
                setViewVisible(movementImage, !state);
                return;
            case CameraController2.LIGHT:
                setViewVisible(lightRedImage, !state);
        }
    }

    /**
     * Method here that updates the visibility of the buttons and texts for the given mode, and
     * forwards the mode to the overlay view when the configuration has a frame listener.
     *
     * @param mode - the current mode
     */
    void updateForState(int mode) {
        // Mode 0 and any unknown mode use the default branch with all controls shown. In modes 1
        // to 3, the camera and torch buttons and both titles show only in mode 3 with manual
        // capture, and the footer shows unless manual capture is on outside mode 3.
        switch (mode) {
            default:
                setViewVisible(cameraButton, true);
                setViewVisible(backButton, settings.isShowBackButton());
                setViewVisible(torchButton, settings.isShowTorchButton());
                setViewVisible(footerText, false);
                setViewVisible(subtitleText, true);
                setViewVisible(titleText, true);
                break;
            case CameraController2.CAPTURE_MODE_CAPTURING:
            case CameraController2.CAPTURE_MODE_CONTINUOUS_CALLBACK:
            case CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED:
                boolean manualCapture = settings.isManualCapture();
                setViewVisible(cameraButton, (mode == CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED) && manualCapture);
                setViewVisible(backButton, settings.isShowBackButton());
                setViewVisible(torchButton, (mode == CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED) && manualCapture && settings.isShowTorchButton());
                setViewVisible(footerText, (!manualCapture) || (mode == CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED));
                setViewVisible(subtitleText, (mode == CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED) && manualCapture);
                setViewVisible(titleText, (mode == CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED) && manualCapture);
                break;
        }
        // forward the mode to the overlay when a frame listener is configured
        if (settings.getFrameListener() != null) propagateMode(mode);
    }
}
