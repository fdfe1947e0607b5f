/*
 * Holds the app's build settings (flags, texts, colors and limits), which init reads from Android
 * resources and then serves through plain getters and setters. init fills every field except
 * applicationId and singleAppDidUpdate, which change only through their setters. A custom-build
 * resource flag gates single-app mode, the login logo, the badge flag and the default server and
 * user; every other value is read the same way on every build. Color resources are resolved to
 * packed ARGB ints through the Context. Until init runs, each field holds the Java default of
 * false, 0 or null.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

/**
 * Setters store values as given with no checks, so a value set after init replaces the resource
 * value until init runs again.
 */
public class AppConfig 
{
    /**
     * Set only on custom builds. On a non-custom build they keep their previous value, which is
     * null on a fresh instance.
     */
    private String defaultUser;
    private String defaultServer;
	private String singleAppName;
	/**
	 * Forced to false on non-custom builds, even when the single_app_mode resource is true.
	 */
	private boolean inSingleAppMode;

	private String runtimeSpecifier;
	private String loginHeading;
	private String appName;
	private boolean allowGatewayChange;
	/**
	 * Stores the raw integer from the poll-interval resource with no conversion or range check.
	 */
	private int notificationIntervalMinutes;
    private boolean enableNotificationBadge;

	private boolean allowRotationPhone;
	private boolean allowRotationTablet;
	/**
	 * Holds a resolved ARGB color value, not a resource id. The same holds for the header and
	 * side-menu color ints below.
	 */
	private int backgroundStart;
	private int backgroundEnd;
	private int maxAllowedOpenApps;
	
	private boolean showLoginLogo;
	private boolean showHeaderBorder;
	/**
	 * Unlike the other colors, this is a String read with getString, so it holds the resource text
	 * in whatever format it was written.
	 */
	private String headerFG;
	private int headerStart;
	private int headerEnd;
    private boolean isHeaderMagnification;
	
	private boolean sideMenuEnabled;
	private int sideMenuBG;
	private int sideMenuHeaderBG;
	private int sideMenuHeaderFG;
	private int sideMenuItemBG;
	private int sideMenuItemFG;
	private int sideMenuItemPressed;
	private String sideMenuHeading;
	private int sideMenuSectionSeparator;
	private int sideMenuSubHeaderBG;
	private int sideMenuSubHeaderFG;
	private boolean sideMenuShowSubHeaders;
	/**
	 * Raw integer from the welcome-text-size resource. The code gives it no unit.
	 */
	private int sideMenuWelcomeTextSize;
	private boolean sideMenuWelcomePrefix;
	
	private boolean isCustomBuild;

	private String privacyPolicyUrl;
	private boolean allowDebugLogs;

    /**
     * init never touches this flag. It starts false and changes only through
     * setSingleAppDidUpdate.
     */
    private boolean singleAppDidUpdate;
	private boolean loginUseCombinedImage;
    /**
     * init never sets this. It stays null until setApplicationId is called.
     */
    private String applicationId;
    private boolean isSingleAppAutoUpdate;

    private String anonymousUrl;
    private String customUriScheme;
    private boolean isAnonymousUser;
	
	public boolean getAllowDebugLogs()
	{
		return allowDebugLogs;
	}
	
	public boolean getAllowGatewayChange() 
	{
		return allowGatewayChange;
	}
	
	public boolean getAllowRotationPhone() 
	{
		return allowRotationPhone;
	}
	
	public boolean getAllowRotationTablet() 
	{
		return allowRotationTablet;
	}
	
	public String getAnonymousUrl()
    {
        return anonymousUrl;
    }

	public String getAppName() 
	{
		return appName;
	}

    public String getApplicationId(){
        return applicationId;
    }
	
	public int getBackgroundEnd() 
	{
		return backgroundEnd;
	}

	/**
	 * Returns the ARGB color already resolved in init, not a color resource id.
	 */
	public int getBackgroundStart() 
	{
		return backgroundStart;
	}

	public String getCustomUriScheme()
    {
        return customUriScheme;
    }

	/**
	 * Returns null on a fresh instance when init ran on a non-custom build, because only the
	 * custom branch sets it.
	 */
	public String getDefaultServer() 
	{
	    return defaultServer;
	}

	public String getDefaultUser() 
	{
	    return defaultUser;
	}

    public boolean getEnableNotificationBadge() 
	{
	    return enableNotificationBadge;
	}

	public int getHeaderEnd() 
	{
		return headerEnd;
	}

	/**
	 * Returns the header foreground as text, not a color int, unlike getSideMenuHeaderFG.
	 */
	public String getHeaderFG() 
	{
		return headerFG;
	}
	
	public boolean getHeaderMagnification()
    {
        return isHeaderMagnification;
    }

	public int getHeaderStart() 
	{
		return headerStart;
	}

    public boolean getIsAnonymousUser() {
        return isAnonymousUser;
    }

    public boolean getIsCustomBuild() 
	{
		return isCustomBuild;
	}

    /**
     * Read on every build, so this can return true while isInSingleAppMode returns false.
     */
    public boolean getIsSingleAppAutoUpdate() {
        return isSingleAppAutoUpdate;
    }

    public String getLoginHeading() {
        return loginHeading;
    }
	
	public boolean getLoginUseCombinedImage()
	{
		return loginUseCombinedImage;
	}
	
	public int getMaxAllowedOpenApps() 
	{
		return maxAllowedOpenApps;
	}

	/**
	 * Returns 0 before init runs.
	 */
	public int getNotificationIntervalMinutes() 
	{
		return notificationIntervalMinutes;
	}
	
	public String getPrivacyPolicyUrl()
	{
		return privacyPolicyUrl;
	}

    public String getRuntimeSpecifier() {
		return runtimeSpecifier;
    }

	public boolean getShowHeaderBorder() 
	{
		return showHeaderBorder;
	}
	/**
	 * Returns the side-menu background as an ARGB int from init, or 0 before init runs.
	 */
	public int getSideMenuBG() 
	{
		return sideMenuBG;
	}

	public boolean getSideMenuEnabled() 
	{
		return sideMenuEnabled;
	}

	public int getSideMenuHeaderBG() 
	{
		return sideMenuHeaderBG;
	}

	public int getSideMenuHeaderFG() 
	{
		return sideMenuHeaderFG;
	}

    public String getSideMenuHeading() {
		return sideMenuHeading;
	}

	public int getSideMenuItemBG() 
	{
		return sideMenuItemBG;
	}

	public int getSideMenuItemFG() 
	{
		return sideMenuItemFG;
	}

	public int getSideMenuItemPressed() 
	{
		return sideMenuItemPressed;
	}

	public int getSideMenuSectionSeparator() 
	{
	    return sideMenuSectionSeparator;
	}
    public int getSideMenuSubHeaderBG()
	{
		return sideMenuSubHeaderBG;
	}

	public int getSideMenuSubHeaderFG() 
	{
		return sideMenuSubHeaderFG;
	}

	public boolean getSideMenuShowSubHeaders() 
	{
		return sideMenuShowSubHeaders;
	}
	public boolean getSideMenuWelcomePrefix()
	{
		return sideMenuWelcomePrefix;
	}

    public int getSideMenuWelcomeTextSize()
    {
        return sideMenuWelcomeTextSize;
    }

    /**
     * Read on every build, so a name can be present even when single-app mode is off.
     */
    public String getSingleAppName() {
        return singleAppName;
    }

	/**
	 * Reads the resources in a fixed order. If a lookup throws Resources.NotFoundException, the
	 * fields set before it keep their new values and the rest keep their old ones. Calling init
	 * again re-reads every field except defaultServer and defaultUser on a non-custom build.
	 */
	public void init(Context context, Resources settings) 
	{
        // The custom-build resource decides whether the next values come from resources or from
        // fixed defaults. For example, a build with isCustomBuild true and single_app_mode true
        // enters single-app mode, while isCustomBuild false leaves it off whatever single_app_mode
        // says.
        if (settings.getBoolean(R.bool.isCustomBuild)) 
		{
            setIsCustomBuild(true);
    		setInSingleAppMode(settings.getBoolean(R.bool.single_app_mode));
			setShowLoginLogo(settings.getBoolean(R.bool.native_login_config_show_powered_by));
            setEnableNotificationBadge(settings.getBoolean(R.bool.general_build_properties_enable_notification_badge));
    		setDefaultServer(settings.getString(R.string.general_build_properties_default_gateway));
    		setDefaultUser(settings.getString(R.string.general_build_properties_default_username));
        } 
		else 
		{
            // Fixed values for non-custom builds. defaultServer and defaultUser are not reset
            // here.
            setIsCustomBuild(false);
    		setInSingleAppMode(false);
			setShowLoginLogo(false);
            // non-custom builds always enable notification badges
            setEnableNotificationBadge(true);
        }
    
        // From here on, values are read from resources whatever the custom-build flag says.
        setSingleAppName(settings.getString(R.string.general_build_properties_single_app_name));

		setRuntimeSpecifier(settings.getString(R.string.general_build_properties_runtime));
		setSideMenuHeading( settings.getString(R.string.side_bar_config_runtime_title));
		setLoginHeading(settings.getString(R.string.native_login_config_title));
		
		setAppName(settings.getString(R.string.general_build_properties_app_file_name));
		setAllowGatewayChange( settings.getBoolean(R.bool.general_build_properties_allow_gateway_change));
		setAllowRotationPhone( settings.getBoolean(R.bool.general_build_properties_allow_rotation_phone));
		setAllowRotationTablet( settings.getBoolean(R.bool.general_build_properties_allow_rotation_tablet));
		setNotificationIntervalMinutes(settings.getInteger(R.integer.general_build_properties_notification_poll_interval));
		

		// Colors are resolved through the context rather than the settings argument, so they come
		// from the context's own resources.
		setBackgroundStart(ContextCompat.getColor(context,
				R.color.bg_color_config_start_color));
		setBackgroundEnd(ContextCompat.getColor(context,
				R.color.bg_color_config_end_color));
	
		// Stored as read. The limit is not compared with any other value here.
		setMaxAllowedOpenApps(settings.getInteger(R.integer.max_allowed_open_apps));

		// The header foreground uses getString while the start and end colors below use
		// ContextCompat.getColor.
		setHeaderFG(settings.getString(R.string.container_header_config_fg));
		setHeaderStart(ContextCompat.getColor(context,
				R.color.container_header_config_start_color));
		setHeaderEnd(ContextCompat.getColor(context,
				R.color.container_header_config_end_color));
		setShowHeaderBorder(settings.getBoolean(R.bool.container_header_config_show_border));
        setHeaderMagnification(settings.getBoolean(R.bool.container_header_config_magnification));
		
		setSideMenuEnabled( settings.getBoolean(R.bool.side_bar_config_enabled));
		setSideMenuBG(ContextCompat.getColor(context,
				R.color.side_bar_config_bg_color));
		setSideMenuHeaderBG(ContextCompat.getColor(context,
				R.color.side_bar_config_header_bg_color));
		setSideMenuHeaderFG(ContextCompat.getColor(context,
				R.color.side_bar_config_header_fg_color));
		setSideMenuSubHeaderBG(ContextCompat.getColor(context,
				R.color.side_bar_config_sub_header_bg_color));
		setSideMenuSubHeaderFG(ContextCompat.getColor(context,
				R.color.side_bar_config_sub_header_fg_color));
		setSideMenuItemBG(ContextCompat.getColor(context,
				R.color.side_bar_config_item_bg_color));
		setSideMenuItemFG(ContextCompat.getColor(context,
				R.color.side_bar_config_item_fg_color));
		setSideMenuItemPressed(ContextCompat.getColor(context, 
				R.color.side_bar_config_item_pressed_color));
		setSideMenuSectionSeparator(ContextCompat.getColor(context,
				R.color.side_bar_config_section_separator_color));
		// Read with getInteger, so a dimension resource here would not be converted to pixels.
		setSideMenuWelcomeTextSize(settings
				.getInteger(R.integer.side_bar_config_welcome_text_size));
		setSideMenuShowSubHeaders(settings
				.getBoolean(R.bool.side_bar_config_show_sub_headers));
		setSideMenuWelcomePrefix(settings
				.getBoolean(R.bool.side_bar_config_welcome_prefix));
		
		setPrivacyPolicyUrl(settings.getString(R.string.general_build_properties_privacy_policy_url));
		setAllowDebugLogs(settings.getBoolean(R.bool.general_build_properties_allow_debug_logs));

		setLoginUseCombinedImage(settings.getBoolean(R.bool.native_login_config_use_combined_image));

        // The auto-update flag is read outside the custom-build branch, unlike the single-app mode
        // flag it belongs with.
        setIsSingleAppAutoUpdate(settings.getBoolean(R.bool.general_build_properties_single_app_mode_auto_update));

        setAnonymousUrl(settings.getString(R.string.general_build_properties_anonymous_url));
        // The anonymous-user flag and anonymousUrl are read separately, and neither one depends on
        // the other.
        setIsAnonymousUser(settings.getBoolean(R.bool.general_build_properties_anonymous_user));
        setCustomUriScheme(settings.getString(R.string.general_build_properties_custom_uri_scheme));
	}

	/**
	 * After init, this is true only when isCustomBuild and single_app_mode are both true, unless
	 * setInSingleAppMode changed it later.
	 */
	public boolean isInSingleAppMode() {
		return inSingleAppMode;
	}

	/**
	 * After init, this is true only on custom builds whose native_login_config_show_powered_by
	 * resource is true.
	 */
	public boolean isShowLoginLogo()
	{
		return showLoginLogo;
	}
	
    /**
     * Returns false unless setSingleAppDidUpdate(true) was called, because init leaves this flag
     * alone.
     */
    public boolean isSingleAppDidUpdate() {
        return singleAppDidUpdate;
    }

	public void setAllowDebugLogs(boolean allowDebugLogs) 
	{
		this.allowDebugLogs = allowDebugLogs;
	}

	public void setAllowGatewayChange(boolean allowGatewayChange) 
	{
		this.allowGatewayChange = allowGatewayChange;
	}

	public void setAllowRotationPhone(boolean allowRotationPhone) 
	{
		this.allowRotationPhone = allowRotationPhone;
	}

	public void setAllowRotationTablet(boolean allowRotationTablet) 
	{
		this.allowRotationTablet = allowRotationTablet;
	}

	public void setAnonymousUrl(String anonymousUrl) 
	{
	    this.anonymousUrl = anonymousUrl;
	}

	public void setAppName(String appName) 
	{
		this.appName = appName;
	}


    /**
     * The only way applicationId gets a value. init does not call it.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setBackgroundEnd(int backgroundEnd) 
	{
		this.backgroundEnd = backgroundEnd;
	}

	public void setBackgroundStart(int backgroundStart) 
	{
		this.backgroundStart = backgroundStart;
	}

    public void setCustomUriScheme(String customUriScheme)
    {
        this.customUriScheme = customUriScheme;
    }

	/**
	 * Bypasses the custom-build gate, so a server can be set on any build.
	 */
	public void setDefaultServer(String defaultServer) 
	{
		this.defaultServer = defaultServer;
	}

	public void setDefaultUser(String defaultUser) 
	{
		this.defaultUser = defaultUser;
	}

    /**
     * Can override the badge value that init fixes to true on non-custom builds.
     */
    public void setEnableNotificationBadge(boolean enableNotificationBadge) 
	{
        this.enableNotificationBadge = enableNotificationBadge;
	}

	public void setHeaderEnd(int headerEnd) 
	{
		this.headerEnd = headerEnd;
	}

	public void setHeaderFG(String headerFG) 
	{
		this.headerFG = headerFG;
	}
	
	public void setHeaderMagnification(boolean isHeaderMagnification)
    {
        this.isHeaderMagnification = isHeaderMagnification;
    }

	public void setHeaderStart(int headerStart) 
	{
		this.headerStart = headerStart;
	}

	/**
	 * Sets the mode directly and skips the custom-build check that init applies.
	 */
	public void setInSingleAppMode(boolean inSingleAppMode) {
		this.inSingleAppMode = inSingleAppMode;
	}
	
	public void setIsAnonymousUser(boolean isAnonymousUser) {
        this.isAnonymousUser = isAnonymousUser;
    }

    /**
     * Changing this after init does not re-derive the fields its value decided there. Call init
     * again for that.
     */
    public void setIsCustomBuild(boolean isCustomBuild) 
	{
		this.isCustomBuild = isCustomBuild;
	}

    public void setIsSingleAppAutoUpdate(boolean isSingleAppAutoUpdate) {
        this.isSingleAppAutoUpdate = isSingleAppAutoUpdate;
    }

	public void setLoginHeading(String loginHeading) 
	{
	    this.loginHeading = loginHeading;
	}
	
	public void setLoginUseCombinedImage(boolean loginUseCombinedImage)
    {
        this.loginUseCombinedImage = loginUseCombinedImage;
    }
	
	public void setMaxAllowedOpenApps(int maxAllowedOpenApps) 
	{
		this.maxAllowedOpenApps = maxAllowedOpenApps;
	}

	/**
	 * Takes any int, including zero or negative values.
	 */
	public void setNotificationIntervalMinutes(int notificationIntervalMinutes) 
	{
		this.notificationIntervalMinutes = notificationIntervalMinutes;
	}
	
	public void setPrivacyPolicyUrl(String privacyPolicyUrl) 
	{
		this.privacyPolicyUrl = privacyPolicyUrl;
	}

	public void setRuntimeSpecifier(String runtimeSpecifier) 
	{
		this.runtimeSpecifier = runtimeSpecifier;
	}
	public void setShowHeaderBorder(boolean showHeaderBorder) 
	{
		this.showHeaderBorder = showHeaderBorder;
	}

	public void setShowLoginLogo(boolean showLoginLogo)
	{
		this.showLoginLogo = showLoginLogo;
	}
	public void setSideMenuBG(int sideMenuBG) 
	{
		this.sideMenuBG = sideMenuBG;
	}
	public void setSideMenuEnabled(boolean sideMenuEnabled) 
	{
		this.sideMenuEnabled = sideMenuEnabled;
	}

	public void setSideMenuHeaderBG(int sideMenuHeaderBG) 
	{
		this.sideMenuHeaderBG = sideMenuHeaderBG;
	}

	public void setSideMenuHeaderFG(int sideMenuHeaderFG) 
	{
		this.sideMenuHeaderFG = sideMenuHeaderFG;
	}

	public void setSideMenuHeading(String sideMenuHeading) 
	{
		this.sideMenuHeading = sideMenuHeading;
	}

	public void setSideMenuItemBG(int sideMenuItemBG) 
	{
		this.sideMenuItemBG = sideMenuItemBG;
	}

	public void setSideMenuItemFG(int sideMenuItemFG) 
	{
		this.sideMenuItemFG = sideMenuItemFG;
	}

	public void setSideMenuItemPressed(int sideMenuItemPressed) 
	{
		this.sideMenuItemPressed = sideMenuItemPressed;
	}
    /**
     * Expects an ARGB color int like the value init resolves, not a resource id.
     */
    public void setSideMenuSectionSeparator(int sideMenuSectionSeparator)
	{
		this.sideMenuSectionSeparator = sideMenuSectionSeparator;
	}
	public void setSideMenuSubHeaderBG(int sideMenuSubHeaderBG) 
	{
	    this.sideMenuSubHeaderBG = sideMenuSubHeaderBG;
	}

	public void setSideMenuSubHeaderFG(int sideMenuSubHeaderFG)
	{
		this.sideMenuSubHeaderFG = sideMenuSubHeaderFG;
	}

	public void setSideMenuShowSubHeaders(boolean sideMenuShowSubHeaders) 
	{
		this.sideMenuShowSubHeaders = sideMenuShowSubHeaders;
	}

	public void setSideMenuWelcomePrefix(boolean sideMenuWelcomePrefix) 
	{
		this.sideMenuWelcomePrefix = sideMenuWelcomePrefix;
	}

    public void setSideMenuWelcomeTextSize(int sideMenuWelcomeTextSize) 
	{
        this.sideMenuWelcomeTextSize = sideMenuWelcomeTextSize;
	}

    /**
     * The only writer of singleAppDidUpdate shown here. The flag keeps its value across init
     * calls.
     */
    public void setSingleAppDidUpdate(boolean singleAppDidUpdate) {
        this.singleAppDidUpdate = singleAppDidUpdate;
    }

    /**
     * init calls this on every build with the single-app-name resource, replacing any earlier
     * value.
     */
    public void setSingleAppName(String singleAppName) {
        this.singleAppName = singleAppName;
    }

}
