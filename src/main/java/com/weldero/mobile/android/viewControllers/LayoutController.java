/*
 * Builds and drives the screen chrome around a page. After setting the activity's content view it
 * finds fixed containers, and the load*Layout methods inflate the side drawer, the slide-down top
 * panel, the header bar and the page content into them. Header colours come from
 * AWContainerApp.appConfig, and the resulting foreground colour later picks black or white icons
 * and text for the header button slots. Header taps go to a ButtonTapHandler, top panel open and
 * close are reported through SwitcherToggle, and side menu command tiles built from JSON are
 * forwarded to the AppViewActivity. The top panel and content container slide together with
 * translate animations, and mTopViewShown records their state.
 */
package com.weldero.mobile.android.viewControllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.helpers.CustomiseSideMenu;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.views.StylableTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Manage the various content panels.
public class LayoutController {
    /**
     * Log tag passed to DebugLog when the app menu JSON cannot be decoded.
     */
    private static final String TAG = "LayoutController";

    /**
     * Host activity whose content view is set in the constructor; several methods cast it to
     * AppViewActivity, so they need that activity type.
     */
    private final Activity mActivity;

    /**
     * Duration in milliseconds of every content and top panel slide; the header mask fade uses its
     * own 200 ms.
     */
    private final int mTransitionTime = 180;
    /**
     * Pixel distance the content drops and the top panel slides when the panel opens; set once in
     * the constructor.
     */
    private final int mTopViewHeight;
    /**
     * Pixel x offset given to the content and top panel whenever mSideViewShown is true.
     */
    private final int mSideViewWidth;

    /**
     * Containers found once in the constructor; the load methods inflate their layouts into these.
     */
    private final ViewGroup mSideViewContainer;
    private final ViewGroup mTopViewContainer;
    private final ViewGroup mHeaderViewContainer;
    private final ViewGroup mContentContainer;
    private final ViewGroup mPageViewContainer;

    /**
     * Panel views stay null until the matching load method runs; mTopViewShown is changed only by
     * showTopView and hideTopView.
     */
    private View mSideView = null;
    private boolean mSideViewShown = false;
    private View mTopView = null;
    private boolean mTopViewShown = false;
    private View mHeaderView = null;
    /**
     * Last header gradient colours applied by setHeaderTheme; they are public, so other classes
     * can read them.
     */
    public int mStartColor = 0;
    public int mEndColor = 0;
    /**
     * Chooses black or white variants of header icons and text; it stays BLACK until
     * setHeaderTheme reads the config.
     */
    private ForegroundColor mForegroundColor = ForegroundColor.BLACK;

    private View mPageView = null;

    /**
     * Header controls stay null until loadHeaderLayout finds them; the button methods below
     * dereference them, so the header must be loaded first.
     */
    private ImageButton mLeftButtonOne = null;
    private ImageButton mLeftButtonTwo = null;
    private ImageButton mRightButtonOne = null;
    private ImageButton mRightButtonTwo = null;
    private StylableTextView mLeftTextButton = null;
    private StylableTextView mRightTextButton = null;

    /**
     * Header foreground config value that selects ForegroundColor.BLACK; any other value yields
     * WHITE.
     */
    public static final String kBlack = "black";

    /**
     * Set only in loadSideLayout; drawer methods that null-check it do nothing before then.
     */
    private DrawerLayout mDrawerLayout = null;

    public enum ForegroundColor {
        BLACK,
        WHITE;
    }

    /**
     * Each constant carries a fixed index so callers can map integers to slots and back.
     */
    public enum ButtonName { // Display has four buttons areas
        LEFT_ONE(0),
        LEFT_TWO(1),
        RIGHT_ONE(2),
        RIGHT_TWO(3);
        private int index;

        ButtonName(int index) {
            this.index = index;
        }

        /**
         * Linear search over the four constants; an index with no match, e.g. 7 or -1, falls back
         * to LEFT_ONE rather than failing.
         */
        public static ButtonName getButtonName(int index) {
            for (ButtonName buttonName : ButtonName.values()) {
                if (buttonName.index == index) {
                    return buttonName;
                }
            }
            return ButtonName.LEFT_ONE;
        }

        /**
         * Returns the constant's own index; a null argument matches nothing and yields 0, the same
         * value as LEFT_ONE.
         */
        public static int getIndexByName(ButtonName buttonName) {
            for (ButtonName buttonIndex : ButtonName.values()) {
                if (buttonIndex == buttonName) {
                    return buttonIndex.index;
                }
            }
            return 0; // default return value
        }
    }

    /**
     * Indices run 0 to 12 without gaps; setButtonAppearance treats NONE specially and has no image
     * for CUSTOM.
     */
    public enum ButtonImage { // Available button images
        HAMBURGER(0),
        BACK(1),
        SETTINGS(2),
        APPMENU(3),
        CUSTOM(4),
        NONE(5),
        DOTS(6),
        SEARCH(7),
        APPMENU_HIGHLIGHT(8),
        CLOSE(9),
        DISMISS_ALL(10),
        EDIT(11),
        ADD(12);

        private int index;

        ButtonImage(int index) {
            this.index = index;
        }

        /**
         * Unknown indices such as 13 map to HAMBURGER, so callers cannot tell a bad index from a
         * real 0.
         */
        public static ButtonImage getButtonImage(int index) {
            for (ButtonImage buttonImage : ButtonImage.values()) {
                if (buttonImage.index == index) {
                    return buttonImage;
                }
            }
            return ButtonImage.HAMBURGER;
        }

        /**
         * A null argument yields 0, the same value as HAMBURGER.
         */
        public static int getIndexByName(ButtonImage buttonImage) {
            for (ButtonImage buttonIndex : ButtonImage.values()) {
                if (buttonImage == buttonIndex) {
                    return buttonIndex.index;
                }
            }
            return 0;
        }
    }

    /**
     * Receives header taps; each text button reports as the "one" button on its side, so
     * onLeftButtonOneTap fires for both left button one and the left text button.
     */
    public interface ButtonTapHandler {
        void onLeftButtonOneTap();

        void onLeftButtonTwoTap();

        void onRightButtonOneTap();

        void onRightButtonTwoTap();

    }

    //
    // A simple callback to notify when view transition complete
    //
    public interface LayoutTransitionCallback {
        /**
         * Called from the animation end listener, and only when an animation actually ran; calls
         * that find the panel already in the requested state never invoke it.
         */
        void onTransitionComplete();
    }

    /**
     * While null, header taps are silently dropped.
     */
    public ButtonTapHandler mButtonTapHandler = null;

    //
    // A simple callback to notify of changes in the app menu
    //
    public interface SwitcherToggle {
        /**
         * Each method fires on every showTopView or hideTopView call, even when the panel was
         * already in that state and nothing moved.
         */
        void onSwitcherDidOpen();

        void onSwitcherDidClose();
    }

    /**
     * While null, open and close are not reported.
     */
    public SwitcherToggle mSwitcherToggleCallback = null;

    //////////////////////////////////////////////////////////////////
    // Initialiser
    public LayoutController(final Activity activity, int viewId) {

        // setContentView must come first, because the findViewById lookups below only find the
        // containers once the layout is attached.
        mActivity = activity;
        mActivity.setContentView(viewId);

        mSideViewContainer = activity.findViewById(R.id.main_sidebar);
        mTopViewContainer = activity.findViewById(R.id.main_app_switcher);
        mHeaderViewContainer = activity.findViewById(R.id.main_top_bar);
        mContentContainer = activity.findViewById(R.id.main_view_container);
        mPageViewContainer = activity.findViewById(R.id.main_content_area);

        // getDimension returns pixels, so this is the resource value plus two pixels, rounded; a
        // 120.4 px dimension gives round(122.4) = 122.
        mTopViewHeight = Math.round(activity.getResources().getDimension(R.dimen.app_switcher_height) + 2);
        mSideViewWidth = Math.round(activity.getResources().getDimension(R.dimen.sidebar_width));
    }


    //////////////////////////////////////////////////////////////////
    // Dismiss keyboard if it is visible
    private void dismissKeyboard() {

        // Needs mPageView for its window token, so this does nothing before loadContentLayout.
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && mPageView != null) {
            inputManager.hideSoftInputFromWindow(mPageView.getWindowToken(), 0);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Send app menu command
    private void doAppMenuCommand(String command) {
        // Closes the drawer before forwarding the tapped tile's command string to the activity.
        this.hideSideView();
        ((AppViewActivity) mActivity).doAppMenuCommand(command);
    }

    //////////////////////////////////////////////////////////////////
    // Used to hide ImageButtons whenever a TextButton is shown
    private void hideImageButtonForTextButton(ButtonName button) {
        // A text button takes over both image slots on its side, so LEFT_TWO also hides left
        // button one.
        if (ButtonName.LEFT_ONE.equals(button) || ButtonName.LEFT_TWO.equals(button)) {
            mLeftButtonOne.setVisibility(View.GONE);
            mLeftButtonTwo.setVisibility(View.GONE);
        }
        if (ButtonName.RIGHT_ONE.equals(button) || ButtonName.RIGHT_TWO.equals(button)) {
            mRightButtonOne.setVisibility(View.GONE);
            mRightButtonTwo.setVisibility(View.GONE);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Used to hide TextButtons whenever an ImageButton is shown.
    private void hideTextButtonForImageButton(ButtonName button) {
        // Counterpart of the method above: showing any image slot hides the text button on that
        // side.
        if (ButtonName.LEFT_ONE.equals(button) || ButtonName.LEFT_TWO.equals(button)) {
            mLeftTextButton.setVisibility(View.GONE);
        }
        if (ButtonName.RIGHT_ONE.equals(button) || ButtonName.RIGHT_TWO.equals(button)) {
            mRightTextButton.setVisibility(View.GONE);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Notifications
    private void leftButtonOneTapHandler() {
        // Taps map one to one onto handler methods; with no handler installed, a tap is ignored.
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onLeftButtonOneTap();
        }
    }

    private void leftButtonTwoTapHandler() {
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onLeftButtonTwoTap();
        }
    }

    // Animate content view to the given position
    private void moveContentContainer(final Point position) {
        // Assumes the content container sits in a FrameLayout; any other parent type makes this
        // cast throw.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContentContainer.getLayoutParams();

        // Remember the original position
        Point originalPosition = new Point();
        // The old margins are read before they are overwritten, so the animation can start from
        // the old spot.
        originalPosition.x = layoutParams.leftMargin;
        originalPosition.y = layoutParams.topMargin;

        // Offset the content view top margin by moving the bottom margin too.
        layoutParams.setMargins(position.x, position.y, -position.x, -position.y);
        mContentContainer.setLayoutParams(layoutParams);

        // The layout jumps to the new position at once, while the animation starts offset by old
        // minus new and slides to zero; moving from top 0 to 122 starts at -122, so it looks like
        // a smooth slide down.
        TranslateAnimation animate = new TranslateAnimation(originalPosition.x - position.x, 0, originalPosition.y - position.y, 0);
        animate.setDuration(mTransitionTime);

        mContentContainer.startAnimation(animate);
    }

    //////////////////////////////////////////////////////////////////
    private void rightButtonOneTapHandler() {
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onRightButtonOneTap();
        }
    }

    private void rightButtonTwoTapHandler() {
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onRightButtonTwoTap();
        }
    }

    //////////////////////////////////////////////////////////////////
    // Show or hide the header border line
    private void setHeaderBorderVisibility(AppConfig appConfig, View headerView) {
        // The border is GONE when the config turns it off, so it takes no space.
        headerView.findViewById(R.id.header_border).setVisibility(appConfig.getShowHeaderBorder() ? View.VISIBLE : View.GONE);
    }

    //////////////////////////////////////////////////////////////////
    // Apply gradient and color to header bits
    private void setHeaderTheme() {

        // Requires mHeaderView to be set already, since this reads the header background and
        // title.
        AppConfig appConfig = AWContainerApp.appConfig;

        // Any header foreground value other than kBlack, including a different letter case,
        // results in WHITE.
        mForegroundColor = appConfig.getHeaderFG().equals(kBlack) ? ForegroundColor.BLACK : ForegroundColor.WHITE;

        mStartColor = appConfig.getHeaderStart();
        mEndColor = appConfig.getHeaderEnd();

        // The header background must be a GradientDrawable or this cast throws; setColors replaces
        // its colours with start, then end.
        GradientDrawable gradient = (GradientDrawable) mHeaderView.getBackground();
        int[] colors = new int[]{mStartColor, mEndColor};
        gradient.setColors(colors);

        // Change header title colour
        TextView title = getHeaderView().findViewById(R.id.page_title);

        // A header layout without a page_title view is allowed and keeps its own colour.
        if (title != null) {
            title.setTextColor(mForegroundColor.equals(ForegroundColor.WHITE) ? Color.WHITE : Color.BLACK);
        }

        // Show/hide border
        setHeaderBorderVisibility(appConfig, getHeaderView());
    }

    //////////////////////////////////////////////////////////////////
    // Adjust view margins, if it is the correct type
    private void setMargins(View view, int left, int top, int right, int bottom) {
        // Views whose layout params are not margin params are left untouched, without error.
        if (view.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            // requestLayout is needed because editing the params object in place does not trigger
            // a relayout.
            view.requestLayout();
        }
    }

    //////////////////////////////////////////////////////////////////
    // Customise side menu heading text
    private void setWelcomeText(AppConfig appConfig, TextView textView) {
        if (null != textView) {
            // Reads the shared user data on each call, so the header shows the name that is
            // current when the side layout loads.
            final String userName = AWContainerApp.mUserData.getBestFamiliarName();
            if (appConfig.getSideMenuWelcomePrefix()) {
                // Every "$" in the resource string is replaced by the user name.
                String text = mActivity.getResources().getString(R.string.activity_title).replace("$", userName);
                final int width = 19; // Maximum number of characters shown
                // The text is cut to 19 characters after substitution; a 25 character result keeps
                // characters 0 to 18 with no ellipsis. The name alone, in the else branch, is
                // never cut.
                if (text.length() > width) {
                    text = text.substring(0, width);
                }
                textView.setText(text);
            } else {
                textView.setText(userName);
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // Open the side view
    private void showSideView() {
        // No-op until loadSideLayout has captured the drawer.
        if (null != mDrawerLayout) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Slide down the top view of page
    private void showTopView(final LayoutTransitionCallback transitionCallback) {

        // The content and panel only move when the panel is hidden, so repeat calls do not animate
        // twice.
        if (!mTopViewShown) {

            Point bottomLeft = new Point();
            // x repeats the side offset, so the content keeps its horizontal position while it
            // drops by the panel height.
            bottomLeft.x = mSideViewShown ? mSideViewWidth : 0;
            bottomLeft.y = mTopViewHeight;

            moveContentContainer(bottomLeft);
            // Clears the negative top margin left by hideTopView, so the panel sits in view at the
            // top.
            setMargins(mTopViewContainer, bottomLeft.x, 0, 0, 0);

            // Now animate the content of the view the reverse direction
            TranslateAnimation animate = new TranslateAnimation(0, 0, -mTopViewHeight, 0);

            // The panel is made visible before its animation starts; it then slides from one panel
            // height above into place while the content drops.
            mTopViewContainer.setVisibility(View.VISIBLE);
            if (null != mTopView) {
                mTopView.setVisibility(View.VISIBLE);
            }

            animate.setDuration(mTransitionTime);

            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (transitionCallback != null) {
                        transitionCallback.onTransitionComplete();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mTopViewContainer.startAnimation(animate);
        }

        // Set and reported even when the panel was already shown, so listeners may receive
        // repeated open notices.
        mTopViewShown = true;
        if (null != mSwitcherToggleCallback) {
            mSwitcherToggleCallback.onSwitcherDidOpen();
        }
    }

    //////////////////////////////////////////////////////////////////
    // Return whether or not App Menu is displayed
    public boolean appMenuIsDisplayed() {
        // Returns the flag kept by showTopView and hideTopView, which changes at once rather than
        // when the animation ends.
        return mTopViewShown;
    }

    //////////////////////////////////////////////////////////////////
    // Built menu buttons of App Navigation
    public void buildAppNavigation(JSONArray buttons) {

        // A null array leaves the existing tiles in place; otherwise all tiles are removed and
        // rebuilt.
        if (buttons != null) {
            try {
                ViewGroup appGroup = mSideViewContainer.findViewById(R.id.side_nav_app_commands);
                appGroup.removeAllViews();

                int buttonCount = buttons.length();
                for (int i = 0; i < buttonCount; i++) {
                    // Each item needs "title" and "action" strings; a missing key throws
                    // JSONException, which ends the loop with the earlier tiles already added.
                    JSONObject item = buttons.getJSONObject(i);

                    LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                    TextView newButton = (TextView) layoutInflater.inflate(R.layout.nav_command_tile, appGroup, false);
                    newButton.setText(item.getString("title"));
                    // The action string rides in the tile's tag and is read back on click, so one
                    // lambda serves every tile.
                    newButton.setTag(item.getString("action"));
                    newButton.setOnClickListener(view -> doAppMenuCommand((String) view.getTag()));
                    CustomiseSideMenu.setItemColors(AWContainerApp.appConfig, newButton);

                    appGroup.addView(newButton);
                }
            } catch (JSONException e) {
                // The error is only logged and never reaches the caller.
                DebugLog.d(TAG, "Decoding app menu items", e);
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // Remove the menu buttons of App Navigation
    public void clearAppNavigation() {
        ((ViewGroup) mSideViewContainer.findViewById(R.id.side_nav_app_commands)).removeAllViews();
    }

    //////////////////////////////////////////////////////////////////
    // Enable/disable drawer from appearing by hiding edge
    public void enableDrawerView(boolean value) {
        // LOCK_MODE_LOCKED_CLOSED closes the drawer and blocks swipe opening; LOCK_MODE_UNLOCKED
        // restores normal gestures.
        int lockMode = value ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        // Uses a fresh lookup rather than mDrawerLayout, so this works before loadSideLayout.
        getDrawerView().setDrawerLockMode(lockMode);
    }

    //////////////////////////////////////////////////////////////////
    // Return the content view
    public View getContentView() {
        return mPageView;
    }

    //////////////////////////////////////////////////////////////////
    public DrawerLayout getDrawerView() {
        // Looked up on every call rather than cached.
        return mActivity.findViewById(R.id.drawer_layout);
    }

    //////////////////////////////////////////////////////////////////
    // Return the header mask
    public View getHeaderMask() {
        // Requires loadHeaderLayout first, since mHeaderView is null until then.
        return mHeaderView.findViewById(R.id.header_mask);
    }

    //////////////////////////////////////////////////////////////////
    // Return the header view
    public View getHeaderView() {
        return mHeaderView;
    }

    //////////////////////////////////////////////////////////////////
    public ImageButton getLeftButtonOne() {
        return mLeftButtonOne;
    }

    //////////////////////////////////////////////////////////////////
    public ImageButton getLeftButtonTwo() {
        return mLeftButtonTwo;
    }

    //////////////////////////////////////////////////////////////////
    public StylableTextView getLeftTextButton() {
        return mLeftTextButton;
    }

    //////////////////////////////////////////////////////////////////
    public ImageButton getRightButtonOne() {
        return mRightButtonOne;
    }

    //////////////////////////////////////////////////////////////////
    public ImageButton getRightButtonTwo() {
        return mRightButtonTwo;
    }

    //////////////////////////////////////////////////////////////////
    public StylableTextView getRightTextButton() {
        return mRightTextButton;
    }

    //////////////////////////////////////////////////////////////////
    // Return the side panel view - not the container
    public View getSideView() {
        // First child of the side container; null until loadSideLayout.
        return mSideView;
    }

    //////////////////////////////////////////////////////////////////
    // Return the side panel view container
    public View getSideViewContainer() {
        return mSideViewContainer;
    }

    //////////////////////////////////////////////////////////////////
    // Return the top panel view
    public View getTopView() {
        return mTopView;
    }

    //////////////////////////////////////////////////////////////////
    // Close the side panel
    public void hideSideView() {
        // Does nothing until the drawer has been captured.
        if (null != mDrawerLayout) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Slide up the top view of page
    public void hideTopView(final LayoutTransitionCallback transitionCallback) {
        // Animates only when the panel is shown; otherwise it just hides the views.
        if (mTopViewShown) {
            Point bottomLeft = new Point();
            bottomLeft.x = mSideViewShown ? mSideViewWidth : 0;
            // A y of 0 returns the content to the top while keeping any side offset.
            bottomLeft.y = 0;
            // Move the content container back up over the top view
            moveContentContainer(bottomLeft);

            // Now animate the content of the view the reverse direction
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -mTopViewHeight);
            // Slides the panel up by its full height while the content rises over it.
            animate.setDuration(mTransitionTime);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Keep the hidden top view above the content
                    setMargins(mTopViewContainer, bottomLeft.x, -mTopViewHeight, 0, 0);

                    // Visibility changes wait for the animation end so the slide-up stays visible;
                    // the negative top margin set just before parks the hidden panel above the
                    // content.
                    mTopViewContainer.setVisibility(View.GONE);
                    if (null != mTopView) {
                        mTopView.setVisibility(View.GONE);
                    }

                    if (transitionCallback != null) {
                        transitionCallback.onTransitionComplete();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mTopViewContainer.startAnimation(animate);
        } else {
            // Here there is no animation and no transitionCallback call; loadTopLayout relies on
            // this path to start the panel hidden.
            mTopViewContainer.setVisibility(View.GONE);
            if (null != mTopView) {
                mTopView.setVisibility(View.GONE);
            }
        }

        // Cleared immediately, before any animation ends, so the drawer listener and toggleTopView
        // see the panel closed at once; onSwitcherDidClose fires even when nothing was shown.
        mTopViewShown = false;
        if (null != mSwitcherToggleCallback) {
            mSwitcherToggleCallback.onSwitcherDidClose();
        }
    }

    //////////////////////////////////////////////////////////////////
    public boolean isSideMenuOpen() {
        // Needs loadSideLayout first; unlike the other drawer methods, this does not check for a
        // null drawer.
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    //////////////////////////////////////////////////////////////////
    // Inflate the layout and return the loaded view
    public View loadContentLayout(int layoutId) {
        // With attachToRoot true the inflated view is added to the container; getChildAt(0) then
        // returns the container's first child, which is the new view only if the container was
        // empty.
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        layoutInflater.inflate(layoutId, mPageViewContainer, true);

        mPageView = mPageViewContainer.getChildAt(0);
        return mPageView;
    }

    //////////////////////////////////////////////////////////////////
    // Load the header layout into the top of the content view
    // Returns the header view
    public View loadHeaderLayout(int layoutId) {

        // The header layout must contain settings_header and all six button ids; the
        // setOnClickListener calls below fail on any missing one.
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        layoutInflater.inflate(layoutId, mHeaderViewContainer, true);
        mHeaderView = mHeaderViewContainer.findViewById(R.id.settings_header);

        // Apply gradient and color to layout
        setHeaderTheme();

        // Get header view controls to set onclick handlers
        mLeftButtonOne = mHeaderView.findViewById(R.id.leftButtonOne);
        // The theme is applied before these lookups, and mForegroundColor then governs later
        // setButtonAppearance and setButtonText calls.
        mLeftButtonTwo = mHeaderView.findViewById(R.id.leftButtonTwo);
        mRightButtonOne = mHeaderView.findViewById(R.id.rightButtonOne);
        mRightButtonTwo = mHeaderView.findViewById(R.id.rightButtonTwo);
        mLeftTextButton = mHeaderView.findViewById(R.id.leftTextButton);
        mRightTextButton = mHeaderView.findViewById(R.id.rightTextButton);

        // Button tap handlers
        mLeftButtonOne.setOnClickListener(view -> leftButtonOneTapHandler());
        // Text buttons share the "one" handler on their side, so the handler cannot tell a text
        // tap from an image tap.
        mLeftTextButton.setOnClickListener(view -> leftButtonOneTapHandler());
        mLeftButtonTwo.setOnClickListener(view -> leftButtonTwoTapHandler());
        mRightButtonOne.setOnClickListener(view -> rightButtonOneTapHandler());
        mRightTextButton.setOnClickListener(view -> rightButtonOneTapHandler());
        mRightButtonTwo.setOnClickListener(view -> rightButtonTwoTapHandler());

        return mHeaderView;
    }

    //////////////////////////////////////////////////////////////////
    // Inflate the layout of the side panel and return it contained inside container
    public View loadSideLayout(int layoutId) {

        LayoutInflater layoutInflater = this.mActivity.getLayoutInflater();
        layoutInflater.inflate(layoutId, mSideViewContainer, true);
        // Same first-child rule as loadContentLayout; the hideSideView call that follows acts only
        // if an earlier call already set mDrawerLayout, which is assigned further down.
        mSideView = mSideViewContainer.getChildAt(0);

        // Always hide the side menu
        hideSideView();

        // Welcome header
        TextView textView = mSideViewContainer.findViewById(R.id.side_nav_header);

        // The welcome text is set once here; a later user name change appears only if the side
        // layout is loaded again.
        AppConfig appConfig = AWContainerApp.appConfig;
        setWelcomeText(appConfig, textView);

        // Set up drawer listener and callbacks
        mDrawerLayout = getDrawerView();

        // Opening the drawer closes an open top panel, without a transition callback, and hides
        // the keyboard.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int i) {
            }

            @Override
            public void onDrawerOpened(View view) {
                // Hide the top view and the keyboard
                if (mTopViewShown) {
                    hideTopView(null);
                }
                dismissKeyboard();
            }

            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerClosed(View view) {
            }
        });

        // Side menu styling uses the same config object as the welcome text.
        CustomiseSideMenu.setSideMenuVisual(appConfig, getSideViewContainer());

        return mSideView;
    }

    //////////////////////////////////////////////////////////////////
    // Inflate the Top layout of the view - this is the view that animates from top of screen down when requested.
    public View loadTopLayout(int layoutId) {

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        layoutInflater.inflate(layoutId, mTopViewContainer, true);
        // The panel starts hidden through hideTopView(null), which also sends onSwitcherDidClose
        // if a toggle callback is already set.
        mTopView = mTopViewContainer.getChildAt(0);

        // Always hidden at start
        hideTopView(null);

        return mTopView;
    }

    //////////////////////////////////////////////////////////////////
    // Animate the header with a mask.
    public void maskHeader(final boolean show) {
        // Ensure UI operations take place on UI thread
        final View vMask = getHeaderMask();
        // Visibility and animation changes are posted to the UI thread; the mask lookup above runs
        // on the calling thread.
        mActivity.runOnUiThread(() -> {
            if (show) {
                vMask.setVisibility(View.VISIBLE);
                // Showing fades to half opacity over 200 ms and sets the alpha again at the end;
                // hiding fades to zero and only then sets GONE, so the fade stays visible.
                vMask.animate().alpha(0.5f).setDuration(200).withEndAction(() -> vMask.setAlpha(0.5f));
            } else {
                vMask.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                    vMask.setAlpha(0f);
                    vMask.setVisibility(View.GONE);
                });
            }
        });
    }

    //////////////////////////////////////////////////////////////////
    // Set the button appearance to a different image
    public void setButtonAppearance(ButtonName button, ButtonImage buttonImage) {

        // Any text button on that side is hidden first.
        hideTextButtonForImageButton(button);

        // Adressed button of display
        ImageButton buttonToChange = null;
        // A null button throws NullPointerException here, as Java does for a switch on a null
        // enum.
        switch (button) {
            case LEFT_ONE:
                buttonToChange = mLeftButtonOne;
                break;
            case LEFT_TWO:
                buttonToChange = mLeftButtonTwo;
                break;
            case RIGHT_ONE:
                buttonToChange = mRightButtonOne;
                break;
            case RIGHT_TWO:
                buttonToChange = mRightButtonTwo;
                break;
        }

        // Reached only when the header's buttons have not been loaded.
        if (buttonToChange == null) return;

        // Addressed image which should be displayed
        int image = -1; // default
        // NONE makes the slot INVISIBLE, so it keeps its space instead of collapsing.
        if (buttonImage == ButtonImage.NONE) {
            buttonToChange.setVisibility(View.INVISIBLE);
        } else {
            switch (buttonImage) {
                case HAMBURGER:
                    // Each case picks the dark icon for a BLACK foreground and the white variant
                    // otherwise; APPMENU_HIGHLIGHT has a single image for both.
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_hamburger : R.drawable.nav_hamburger_white;
                    break;
                case BACK:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_back : R.drawable.nav_back_white;
                    break;
                case SETTINGS:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.sprocket : R.drawable.sprocket_white;
                    break;
                case APPMENU:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_favourite : R.drawable.nav_favourite_white;
                    break;
                case APPMENU_HIGHLIGHT:
                    image = R.drawable.favourite_on;
                    break;
                case DOTS:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_dots : R.drawable.nav_dots_white;
                    break;
                case SEARCH:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_search : R.drawable.nav_search_white;
                    break;
                case CLOSE:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_close : R.drawable.nav_close_white;
                    break;
                case DISMISS_ALL:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_dismiss_notifications : R.drawable.nav_dismiss_notifications_white;
                    break;
                case EDIT:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.nav_edit : R.drawable.nav_edit_white;
                    break;
                case ADD:
                    image = (mForegroundColor == ForegroundColor.BLACK) ? R.drawable.toolbar_add : R.drawable.toolbar_add_white;
                    break;
            }

            // CUSTOM has no case, so image stays -1 and the slot is made invisible, as with NONE.
            if (image != -1) {
                buttonToChange.setImageResource(image);
                buttonToChange.setVisibility(View.VISIBLE);
            } else buttonToChange.setVisibility(View.INVISIBLE);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Set the text of a navigation button
    public void setButtonText(ButtonName button, String text) {

        // Text replaces both image buttons on that side.
        hideImageButtonForTextButton(button);

        // Get button of header view to manipulate
        StylableTextView textButtonToChange = null; // default
        // Each side has one text button, so its ONE and TWO slots map to the same view.
        switch (button) {
            case LEFT_ONE:
            case LEFT_TWO:
                textButtonToChange = mLeftTextButton;
                break;
            case RIGHT_ONE:
            case RIGHT_TWO:
                textButtonToChange = mRightTextButton;
                break;
        }

        if (textButtonToChange == null) return;

        // Change the text of the addressed button
        textButtonToChange.setText(text);
        // Text colour follows the header foreground, matching the icon choice in
        // setButtonAppearance.
        textButtonToChange.setTextColor(mForegroundColor == ForegroundColor.BLACK ? Color.BLACK : Color.WHITE);
        textButtonToChange.setVisibility(View.VISIBLE);
    }

    //////////////////////////////////////////////////////////////////
    // If no buttons visible, then make group line not visible
    public void setGroupSeparatorVisibility() {

        // Looked up through the activity, so the side layout with these ids must be loaded.
        final View groupBreak = mActivity.findViewById(R.id.side_group_separator);

        // See if any of the front buttons are visible or the app menu
        View close = mActivity.findViewById(R.id.side_nav_app_close);
        View updates = mActivity.findViewById(R.id.side_nav_update);
        View notifications = mActivity.findViewById(R.id.side_nav_notifications);

        ViewGroup appGroup = mSideViewContainer.findViewById(R.id.side_nav_app_commands);

        // If none of these are visible or there are no app menu items, hide separator
        boolean visible = (close.getVisibility() == View.VISIBLE) || (updates.getVisibility() == View.VISIBLE)
                || (notifications.getVisibility() == View.VISIBLE) || (appGroup.getChildCount() > 0);
        // For example, all three views GONE and an empty command group hide the separator, while a
        // single command tile is enough to show it.
        groupBreak.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //////////////////////////////////////////////////////////////////
    // Show the App Controls items in the side navigator
    public void showAppControls() {

        // Requires the host to be an AppViewActivity, or this cast throws.
        final AppViewActivity activity = ((AppViewActivity) mActivity);

        // Show app close and app title
        ViewGroup appGroup = mSideViewContainer.findViewById(R.id.side_nav_app_group);
        // Old command tiles are removed; buildAppNavigation is needed to add new ones.
        clearAppNavigation();
        appGroup.setVisibility(View.VISIBLE);

        // Set it to the app name
        TextView title = mSideViewContainer.findViewById(R.id.side_nav_app_subhead);
        String appName = activity.getAppName();
        String type = activity.getType();

        // A type of "app" reads the apps list and anything else reads the components list; with no
        // entry, the subhead keeps its current text.
        AppDataModel data = "app".equals(type) ? AWContainerApp.mAppsListData.get(appName) : AWContainerApp.mComponentsListData.get(appName);
        if (data != null) {
            title.setText(data.displayName);
        }

        View notificationView = mSideViewContainer.findViewById(R.id.side_nav_notifications);
        // Replaces any earlier click listener on the notifications item; the drawer closes before
        // the list is shown.
        notificationView.setOnClickListener(view -> {
            hideSideView();
            activity.showNotificationList();
        });
    }

    //////////////////////////////////////////////////////////////////
    // Activity - Toggle visibility of side view
    public void toggleSideView() {

        // Does nothing until loadSideLayout has run.
        if (null != mDrawerLayout) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                hideSideView();
            } else {
                showSideView();
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // Toggle visibility of top view
    public void toggleTopView() {
        // Opening is refused while mSideViewShown is true; closing is always allowed.
        if (appMenuIsDisplayed()) {
            hideTopView(null);
        } else if (!mSideViewShown) {
            showTopView(null);
        }
    }
}
