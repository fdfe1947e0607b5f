/*
 * Cordova plugin that lets a main app view open, list, check and close installed components or
 * apps, using the shared lists, file manager and component manager held on AWContainerApp. Opening
 * registers the caller's callback with the component manager under the parent and child names,
 * then launches the child. Closing a component runs appClosed on the UI thread and, through
 * parentCallback, posts a result after one second to the parent callback stored for that child.
 * Listing reads each entry's component.properties file into a JSON object. isInstalled and
 * getAllObjects both store the list they choose in the shared mAppList field.
 */
package com.weldero.mobile.android.plugins.awcomponent;

import android.app.Activity;
import android.os.Handler;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWComponent extends CordovaPlugin
{
    private static final String TAG = "AWComponent";
    private  static final String COMPONENT = "component";

    /**
     * Holds the list last picked by isInstalled or getAllObjects: the component list when the type
     * equals "component" ignoring case, and the app list otherwise. Each call overwrites it.
     */
    private AppListDataModel mAppList;

    //converts the lines of a properties file to a JSONObject
    private JSONObject arrayToJSON(ArrayList<String> properties)
    {
        JSONObject object = new JSONObject();

        if (properties.size() == 0)
        {
            return object;
        }

        for (String line : properties)
        {
            // Splits on "=" with any spaces around it, so "name = Viewer" gives key "name" and
            // value "Viewer". A line without "=", or one like "x=" (split drops the trailing empty
            // piece), yields one element and is skipped. For "a=b=c" only "b" is kept.
            List<String> element = Arrays.asList(line.split("\\s*=\\s*"));

            if (element.size() > 1)
            {
                String key = element.get(0);
                String value = element.get(1);

                try
                {
                    // A repeated key overwrites the earlier value, so the last matching line wins.
                    object.put(key, value);
                }
                catch (JSONException e)
                {
                    DebugLog.e(TAG, e.getMessage());
                }
            }
        }

        return object;
    }

    //Reports 1 if a component or app is installed, else 0
    private void check(CordovaArgs args, CallbackContext callbackContext)
    {
        // A missing or null name ends the call with an error before any lookup.
        if (args.isNull(0))
        {
            callbackContext.error("App or component name must be supplied");
            return;
        }

        String objName = "";
        try
        {
            objName = args.getString(0);
        }
        catch (JSONException e)
        {
            DebugLog.d(TAG, "Check parameter", e);
        }

        // The type defaults to component. Any other string, "app" for example, checks the app list
        // instead, and a non-string argument is logged and the default kept.
        String objType = "component";
        if (!args.isNull(1))
        {
            try
            {
                objType = args.getString(1);
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, "Bad object type", e);
            }
        }

        boolean installed = isInstalled(objName, objType);

        // Success carries an integer, 1 when the name is a key in the chosen list and 0 when it is
        // not.
        callbackContext.success(messageWithBool(installed));
    }

    //closes a component and returns a json object
    //The JSONObject is passed to the parentCallback and then the
    //parents successCallback is called.
    private void close(CordovaArgs args, CallbackContext callbackContext)
    {
        // This object stays empty unless the first argument is a JSON object, which then becomes
        // the result posted to the parent.
        JSONObject jsonObject = new JSONObject();

        Activity activity = cordova.getActivity();
        if (activity instanceof AppViewActivity)
        {
            final AppViewActivity appViewActivity = (AppViewActivity)activity;

            // Only a running component may close itself this way. An app view whose name is not a
            // key in the component list gets an error instead.
            if (AWContainerApp.mComponentsListData.containsKey(appViewActivity.getAppName()))
            {
                // appClosed is queued on the UI thread, while the parent is notified and this call
                // is answered right away on the current thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        appViewActivity.appClosed();
                    }
                });

                if (!args.isNull(0))
                {
                    try
                    {
                        jsonObject = args.getJSONObject(0);
                    } catch (JSONException e)
                    {
                        DebugLog.d(TAG, "", e);
                    }
                }

                parentCallback(jsonObject, appViewActivity.getAppName());

                callbackContext.success();
                return;
            }

            callbackContext.error("Close component called on application.");
            return;
        }
    }

    /**
     * Closes the given activity's component without plugin arguments. It uses the same UI-thread
     * appClosed call and notifies the parent with an empty result, but answers no caller. A name
     * missing from the component list does nothing.
     */
    public void close(AppViewActivity activity)
    {
        JSONObject jsonObject = new JSONObject();

        if (AWContainerApp.mComponentsListData.containsKey(activity.getAppName()))
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.appClosed();
                }
            });

            parentCallback(jsonObject, activity.getAppName());
        }
    }

    //Gets a list of all components or apps with their properties
    private JSONArray getAllObjects(String objType)
    {
        JSONArray objectArray = new JSONArray();

        // The chosen list is also stored in mAppList, the same field that isInstalled overwrites.
        mAppList = objType.equalsIgnoreCase(COMPONENT) ? AWContainerApp.mComponentsListData : AWContainerApp.mAppsListData;
        Set<Map.Entry<String, AppDataModel>> appsCollection = mAppList.entrySet();
        Iterator<Map.Entry<String, AppDataModel>> iterator = appsCollection.iterator();

        while (iterator.hasNext())
        {
            JSONObject object;
            Map.Entry<String, AppDataModel> mapEntry = iterator.next();
            try
            {
                JSONObject objProp;
                object = new JSONObject();

                // Each entry becomes {"name": key, "properties": {...}}. A JSONException skips
                // only that entry.
                object.put("name", mapEntry.getKey());

                objProp = getProperties(mapEntry.getKey());
                object.put("properties", objProp);
                objectArray.put(object);
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, "", e);
            }
        }
        return objectArray;
    }

    //reads the component.properties file of a component into a JSONObject
    private JSONObject getProperties(String componentName)
    {
        JSONObject objProperties = new JSONObject();
        String propertiesFileName = "component.properties";

        // The path is built from the component contents folder for the name, whichever list the
        // name came from. A missing or empty file gives an empty object.
        String propertyfile = AWContainerApp.mFileManager.getComponentContentsFolderPath(componentName) + "/" + propertiesFileName;

        ArrayList<String> properties = getTextFileContents(propertyfile);

        if (properties.size() == 0)
        {
            return objProperties;
        }

        return arrayToJSON(properties);
    }

    //converts text file contents to an arraylist
    private ArrayList<String> getTextFileContents(String path)
    {
        File file = new File(path);
        ArrayList<String> lines = new ArrayList<>();

        // A missing file gives an empty list. On a read error the lines read so far are kept and
        // the error is logged.
        if (file.exists())
        {
            try (
                FileInputStream inputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8)))
            {
                String lineIn;
                while ((lineIn = reader.readLine()) != null)
                {
                    lines.add(lineIn);
                }
            }
            catch (Exception e) {
                DebugLog.e(TAG, e.getMessage());
            }

        }

        return lines;
    }

    //checks for the presence of a component or application
    //returns true if present
    private boolean isInstalled(String name, String type)
    {
        mAppList = type.equalsIgnoreCase(COMPONENT) ? AWContainerApp.mComponentsListData : AWContainerApp.mAppsListData;

        // A name counts as installed when it maps to a non-null model in the chosen list.
        AppDataModel componentData = mAppList.get(name);

        return (componentData != null);
    }

    //returns a list of components or apps depending on the passed in string
    //returns a json array
    private void list(CordovaArgs args, CallbackContext callbackContext)
    {
        String objType = "component";

        if (!args.isNull(0))
        {
            try
            {
                objType = args.getString(0);
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, "List components", e);
            }
        }

        JSONArray listObjects = getAllObjects(objType);

        if (listObjects != null)
        {
            callbackContext.success(listObjects);
        }
        else
        {
            callbackContext.error("Could not get list of components");
        }
    }

    //returns a 1 or a 0
    private int messageWithBool(boolean installed)
    {
        return (installed) ? 1 : 0;
    }

    //opens a an application or component
    private void open(CordovaArgs args, CallbackContext callbackContext)
    {
        String name = "";
        String query = "";
        String type = COMPONENT;

        // The cast relies on execute having already turned away the modal webview activity.
        AppViewActivity activity = (AppViewActivity)cordova.getActivity();

        if (args.isNull(0))
        {
            callbackContext.error("App or component name must be supplied");
            return;
        }

        try
        {
            name = args.getString(0);
        }
        catch (JSONException e)
        {
            DebugLog.d(TAG, "Open with bad obj name ", e);
        }

        if (!args.isNull(1))
        {
            try
            {
                query = args.getString(1);
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, "Open with bad query", e);
            }
        }

        if (!args.isNull(2))
        {
            try
            {
                // The type is lowercased with Locale.US, so the later comparison does not depend
                // on the device locale.
                type = args.getString(2).toLowerCase(Locale.US);
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, "Open with bad component type", e);
            }
        }

        // The active app is recorded as the parent of the component being opened.
        String parentName = AWContainerApp.mComponentManager.getActiveApp();

        if (isInstalled(name, type))
        {
            JSONObject dict = new JSONObject();

            try
            {
                dict.put("callbackContext", callbackContext);
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, "Create delegate", e);
            }

            // Any earlier delegate for this child and parent is deleted before the caller's
            // callback is registered for the child.
            AWContainerApp.mComponentManager.deleteDelegateModel(name, parentName);
            AWContainerApp.mComponentManager.addDelegateForChild(parentName, name, callbackContext);

            // On success callbackContext is not answered here. parentCallback later fetches a
            // parent callback from the component manager by the child's name.
            AWContainerApp.mLauncher.launchApp(activity, name, null,query);
        }
        else
        {
            callbackContext.error("Component not available");
        }
    }

    //Sends the data back to the parent component
    private void parentCallback(JSONObject data, String fromName)
    {
        JSONObject jsonDict = data;

        // Null data is sent as an empty object.
        if (jsonDict == null)
        {
            jsonDict = new JSONObject();
        }

        // The parent name and callback are read by the child's name before deleteDelegateModel
        // runs for that child and parent.
        String parentName = AWContainerApp.mComponentManager.getParentName(fromName);

        final CallbackContext callbackContext = AWContainerApp.mComponentManager.getParentCallBack(fromName);

        AWContainerApp.mComponentManager.deleteDelegateModel(fromName, parentName);

        final JSONObject result = jsonDict;

        // The result is posted after 1000 ms. If no parent callback was found, nothing is sent,
        // though the delegate has still been deleted.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                if (callbackContext != null)
                {
                    callbackContext.success(result);
                }
            }
        }, 1000);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
    {
        // Only the exact ModalAppWebviewActivity class is rejected. It gets an error and a false
        // return, while an unknown action gets false with no error.
        if (cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class))
        {
            callbackContext.error(action + " can only be used in main app view");
            return false;
        }

        if (action.equals("open"))
        {
            open(args, callbackContext);
            return true;
        }
        else if (action.equals("list"))
        {
            list(args, callbackContext);
            return true;
        }
        else if (action.equals("check"))
        {
            check(args, callbackContext);
            return true;
        }
        else if (action.equals("close"))
        {
            close(args, callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Posts an empty result to whatever parent callback the component manager holds under the name
     * "Logged out", and deletes that delegate.
     */
    public void logOut()
    {
        JSONObject object = new JSONObject();
        parentCallback(object, "Logged out");
    }
}
