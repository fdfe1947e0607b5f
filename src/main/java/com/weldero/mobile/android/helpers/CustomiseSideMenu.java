/*
 * Applies the colours and sizes from an AppConfig to the views of a side navigation menu.
 * setSideMenuVisual is the entry point: it looks up each menu view by resource id under a root
 * view. It then sets the header colours and text size, a fade gradient below the header, pressed
 * and enabled backgrounds plus text colour on each item, subheader colours and visibility, and the
 * separator and container backgrounds. Each item gets its own StateListDrawable from
 * getItemStateDrawableList, built fresh on every call. The lookups pass on whatever findViewById
 * returns, so every id must exist under the root view before styling starts.
 */
package com.weldero.mobile.android.helpers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;

public class CustomiseSideMenu
{
   
   /**
    * Pressed is added before enabled because a StateListDrawable uses the first state set that
    * matches. A pressed item is also enabled, so with the order reversed the enabled colour would
    * always match first and presses would show no change.
    */
   public static StateListDrawable getItemStateDrawableList(AppConfig appConfig)
   {
      StateListDrawable states = new StateListDrawable();
      ColorDrawable colorDrawable_pressed = new ColorDrawable();
      colorDrawable_pressed.setColor(appConfig.getSideMenuItemPressed());
      ColorDrawable colorDrawable_enabled = new ColorDrawable();
      colorDrawable_enabled.setColor(appConfig.getSideMenuItemBG());
      states.addState(new int[] { android.R.attr.state_pressed }, colorDrawable_pressed);
      states.addState(new int[] { android.R.attr.state_enabled }, colorDrawable_enabled);
      return states;
   }
   
   /**
    * Looks up the same id as getSideMenuActivityItemTextView, so both return the same view.
    */
   private static View getSideMenuActivityItem(View v) 
   {
      return v.findViewById(R.id.side_nav_activity_textview);
   }
   
   private static TextView getSideMenuActivityItemTextView(View v) 
   {
      return v.findViewById(R.id.side_nav_activity_textview);
   }
   
   private static TextView getSideMenuAppSubHeader(View v) 
   {
	   return v.findViewById(R.id.side_nav_app_subhead);		
   }
   
   private static TextView getSideMenuCloseAppItem(View v) 
   {
	   return v.findViewById(R.id.side_nav_app_close);
   }
   
   public static View getSideMenuContainer(View v) 
   {
      return v.findViewById(R.id.side_container);		
   }
   
   public static View getSideMenuGroupSeparator(View v) 
   {
      return v.findViewById(R.id.side_group_separator);		
   }
   
   public static TextView getSideMenuHeader(View v)
   {
      return v.findViewById(R.id.side_nav_header);
   }
   
   public static View getSideMenuHeaderGradient(View v) 
   {
	   return v.findViewById(R.id.SideBarHeaderGradient);
   }
   
   private static TextView getSideMenuLibraryItem(View v) 
   {
      return v.findViewById(R.id.side_nav_library);
   }
   
   private static View getSideMenuNotificationItem(View v) 
   {
      return v.findViewById(R.id.side_nav_notifications);
   }
   
   private static TextView getSideMenuNotificationItemTextView(View v) 
   {
      return v.findViewById(R.id.side_nav_notifications_textview);
   }
   
   public static TextView getSideMenuRuntimeSubHeader(View v)
   {
	   return v.findViewById(R.id.side_nav_container_subhead);
   }
   
   private static View getSideMenuScrollview(View v) 
   {
      return v.findViewById(R.id.side_scrollview);
   }
   
   public static TextView getSideMenuSettingsItem(View v) 
   {
	  return v.findViewById(R.id.side_nav_settings);
   }
   
   private static TextView getSideMenuSignOutItem(View v) 
   {
      return v.findViewById(R.id.side_nav_logout);
   }
   
   private static View getSideMenuUpdateItem(View v) 
   {
      return v.findViewById(R.id.side_nav_update);
   }
   
   private static TextView getSideMenuUpdateItemTextView(View v) 
   {
      return v.findViewById(R.id.side_nav_update_textview);
   }
   
   private static void setGroupSeparator(AppConfig appConfig, View v)
   {
      v.setBackgroundColor(appConfig.getSideMenuSectionSeparator());
   }
   
   /**
    * Builds a two-stop gradient in the given colour, from fully transparent to fully opaque; any
    * alpha in the input colour is ignored.
    */
   public static void setHeaderGradient(View v, int color)
   {
	   // Masking off the top byte drops alpha and keeps the value non-negative, so %06X gives
	   // exactly six hex digits. For 0xFF3366CC this gives #3366CC, which becomes the stops
	   // #003366CC and #FF3366CC.
	   String seeThruColor = String.format( "#%06X", (0xFFFFFF & color) );
	   
	   // Gradient from fully transparent to opaque in the same color
	   String seeThruHex = seeThruColor.toUpperCase().replace("#", "#00");
	   String opaqueHex = seeThruColor.toUpperCase().replace("#", "#FF"); 
	   
	   int[] colors = {Color.parseColor(seeThruHex), Color.parseColor(opaqueHex)};
	   

	   // The view's background must already be a GradientDrawable, or the cast throws
	   // ClassCastException; its colours are replaced in place.
	   GradientDrawable gd = (GradientDrawable)v.getBackground();
	   gd.setColors(colors);
	   
	   v.setBackground(gd);
	   
   }
   
   public static void setItemBackgroundStateList(TextView tv, StateListDrawable states)
   {
      tv.setBackground(states);
   }
   
   /**
    * Gives a text item a fresh pressed/enabled background and the configured item text colour.
    */
   public static void setItemColors(AppConfig appConfig, TextView tv) 
   {
      setItemBackgroundStateList(tv, getItemStateDrawableList(appConfig));
      tv.setTextColor(appConfig.getSideMenuItemFG());
   }
   
   /**
    * Precondition: rootView must contain every side menu id looked up below; a missing one leaves
    * a null that fails on its first setter call.
    */
   public static void setSideMenuVisual(AppConfig appConfig, View rootView)
   {

      TextView sideMenuHeader = getSideMenuHeader(rootView);
      View sideMenuHeaderGradient = getSideMenuHeaderGradient(rootView);
      View sidemenucontainer = getSideMenuContainer(rootView);
      View sidemenuscrollview = getSideMenuScrollview(rootView);
      TextView sidemenucontainersubhead = getSideMenuRuntimeSubHeader(rootView);
      TextView sidemenuappsubhead = getSideMenuAppSubHeader(rootView);
      View sidemenuupdate = getSideMenuUpdateItem(rootView);
      TextView sidemenuupdatetext = getSideMenuUpdateItemTextView(rootView);
      View sidemenunotifications = getSideMenuNotificationItem(rootView);
      TextView sidemenunotificationstext = getSideMenuNotificationItemTextView(rootView);
      TextView sidemenucloseapp = getSideMenuCloseAppItem(rootView);
      TextView sidemenulibrary = getSideMenuLibraryItem(rootView);
      TextView sidemenusettings = getSideMenuSettingsItem(rootView);
      TextView sidemenusignout = getSideMenuSignOutItem(rootView);
      View sidemenuactivity = getSideMenuActivityItem(rootView);
      TextView sidemenuactivitytext = getSideMenuActivityItemTextView(rootView);
      View sidemenugroupseparator = getSideMenuGroupSeparator(rootView);
      
      sideMenuHeader.setBackgroundColor(appConfig.getSideMenuHeaderBG());
      sideMenuHeader.setTextColor(appConfig.getSideMenuHeaderFG());
      sideMenuHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, appConfig.getSideMenuWelcomeTextSize());
      
      // The gradient uses the header background colour, so it fades out from the header's own
      // colour.
      CustomiseSideMenu.setHeaderGradient(sideMenuHeaderGradient, appConfig.getSideMenuHeaderBG());
            
      setItemColors(appConfig,sidemenucloseapp);
      setItemColors(appConfig,sidemenulibrary);
      setItemColors(appConfig,sidemenusettings);
      setItemColors(appConfig,sidemenusignout);
      setItemColors(appConfig,sidemenuupdatetext);
      // The notifications, update and activity rows get the state background on the row view.
      // Their text views get text colour plus their own state background through setItemColors.
      setViewItemBackgroundStateList(appConfig, sidemenunotifications);
      setItemColors(appConfig,sidemenunotificationstext);
      setViewItemBackgroundStateList(appConfig, sidemenuupdate);
      setItemColors(appConfig,sidemenuupdatetext);
      setViewItemBackgroundStateList(appConfig, sidemenuactivity);
      setItemColors(appConfig,sidemenuactivitytext);
      
      setSubHeaderColors(appConfig, sidemenucontainersubhead);
      setSubHeaderVisibility(appConfig, sidemenucontainersubhead);
      setSubHeaderColors(appConfig, sidemenuappsubhead);
      setSubHeaderVisibility(appConfig, sidemenuappsubhead);
      
      setGroupSeparator(appConfig, sidemenugroupseparator);
      sidemenucontainer.setBackgroundColor(appConfig.getSideMenuBG());
      sidemenuscrollview.setBackgroundColor(appConfig.getSideMenuBG());
      
      
   }
   
   private static void setSubHeaderColors(AppConfig appConfig, TextView tv)
   {
      tv.setBackgroundColor(appConfig.getSideMenuSubHeaderBG());
      tv.setTextColor(appConfig.getSideMenuSubHeaderFG());
   }
   
   private static void setSubHeaderVisibility(AppConfig appConfig, TextView tv)
   {
      // Uses GONE, not INVISIBLE, so hidden subheaders take no space in the layout.
      tv.setVisibility(appConfig.getSideMenuShowSubHeaders() ? View.VISIBLE : View.GONE);
   }
   
   /**
    * Variant of setItemBackgroundStateList for any View; it builds a new state list from the
    * config on each call.
    */
   public static void setViewItemBackgroundStateList(AppConfig appConfig, View v)
   {
      v.setBackground(getItemStateDrawableList(appConfig));
   }
}
