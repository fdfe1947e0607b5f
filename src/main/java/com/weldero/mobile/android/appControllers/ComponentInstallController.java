/*
 * Starts installs for the components in the shared components list that need one. Each call
 * re-reads AWContainerApp.mComponentsListData and checks each entry's install status. An entry
 * marked "installable" or "updatable" that has no install already in progress gets its own
 * AppInstallController. That controller is labelled "app" when the component's types include "app"
 * and "component" otherwise.
 */
package com.weldero.mobile.android.appControllers;

import java.util.Set;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

public class ComponentInstallController
{
   ///////////////////////////////////////////////////////////////////////
   //Static Variables
   private final static String TAG = "ComponentInstallCtrl";

   ///////////////////////////////////////////////////////////////////////
   //Member Variables
   private AppListDataModel mAppList;

   ///////////////////////////////////////////////////////////////////////
   //Public Methods

   public void updateComponents()
   {
      // Binding again on each call means a list replaced since the last call is the one that gets
      // scanned.
      bindToAppList(AWContainerApp.mComponentsListData);
      Set<String> mAppAliases = mAppList.keySet();

      for(String alias: mAppAliases)
      {
         AppDataModel appData = mAppList.get(alias);

         // The installInProgress check stops a second install from starting for a component that
         // is already being installed.
         if(("installable".equals(appData.installStatus) || "updatable".equals(appData.installStatus)) && !appData.installInProgress)
         {
            String componentNameUI = "component";
            if(appData.types.contains("app"))
            {
               componentNameUI = "app";
            }
            // A separate controller is created and started for each component that passes the
            // check.
            AppInstallController componentInstallController = new AppInstallController(null, appData.name, componentNameUI);
            componentInstallController.startInstall();

            // Logging happens after startInstall returns and only distinguishes a new install from
            // an update.
            if("installable".equals(appData.installStatus))
            DebugLog.d(TAG, "Installing Component: " + appData.name);

            if("updatable".equals(appData.installStatus))
            DebugLog.d(TAG, "Updating Component: " + appData.name);
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////
   //Private Methods

   private void bindToAppList(AppListDataModel appListObj)
   {
      mAppList = appListObj;
   }

}
