package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that merges the server app list with cached install state into the shared app and
 * component models on AWContainerApp, then notifies the bound LibraryViewController and the
 * current load callback.
 */
public class AppListController {
	private static final String TAG = AppListController.class.getSimpleName();
	
	/**
	 * volatile is what makes the double-checked locking in getInstance work; without it another
	 * thread could see a reference to a partly constructed controller.
	 */
	private volatile static AppListController mInstance = null;
	private boolean listLoaded;
	private AppListLoadCallback mCallback;
	private ServerController mServerController;
	private HttpRequestTask mAppListReq;
	private MasterCacheUpdater mAppsCacheUpdater;
	private LibraryViewController mVC;
	
	private AppListDataModel mComponentCacheList;
	private AppListDataModel mCacheList;
	/**
	 * singleton data model
	 * 
	 */
	private AppListDataModel appsListData() {
		return AWContainerApp.mAppsListData;
	}

	private AppListDataModel componentsListData() {
		return AWContainerApp.mComponentsListData;
	}
	
	/**
	 * Default constructor.
	 * 
	 */
	private AppListController() {
		mServerController = new ServerController();
		reset();
	}
	
	/**
	 * instance getter
	 * 
	 * @return AppListController instance variable
	 */
	public static AppListController getInstance() {
		// basic double-check locking pattern to ensure initialization
		// is done only once no matter how many threads we have
		if (mInstance == null) {
			synchronized (AppListController.class) {
				if (mInstance == null)
					mInstance = new AppListController();
			}
		}

		return mInstance;
	}
	
	/**
	 * launcher getter
	 * 
	 * @return LauncherController instance variable
	 */
	private LauncherController launcher() {
		return AWContainerApp.mLauncher;
	}

	/**
	 * prefs controller getter
	 * 
	 * @return PrefsController instance variable
	 */
	private PrefsController prefsController(){
		return AWContainerApp.mPrefsController;
	}
	
	/**
	 * Runs on the main thread from AppCacheReader.onPostExecute. The cache list is cleared first,
	 * so a null or unparsable file leaves it empty. If parsing fails partway, the entries read so
	 * far are kept.
	 */
	private void processCacheFileContents(String jsonData)
	{
		mCacheList.clear();
		String cacheList = "";
		try
		{
			if (jsonData != null)
			{
				JSONArray jArray = new JSONArray(jsonData);
				for (int i = 0; i < jArray.length(); i++)
				{
					JSONObject jo = jArray.getJSONObject(i);
					AppDataModel adm = new AppDataModel(jo);
					// Entries cached without a status are taken as installed.
					if (adm.installStatus == null)
					{
						adm.installStatus = "installed";
					}
					mCacheList.put(adm.name, adm);
					cacheList += adm.name + ";";
				}
			}
		}
		catch (JSONException e)
		{
			DebugLog.d(TAG, "Unable to process app list cache file", e);
		}
		finally
		{
			// Runs even after a parse error. It writes the names read so far in "name;" form, for
			// example "a;b;" for apps a and b, or "" when nothing was read.
			prefsController().setPrefString("installedApps", cacheList);
			this.listLoaded = true;
			if(mVC!=null){
				mVC.refreshView();
			}
		}
	}

	/**
	 * Only this reader calls mCallback.onLoaded. Both readers run in parallel, so the callback can
	 * fire before or after the app cache has been processed.
	 */
	private void processComponentCacheFileContents(String jsonData)
	{
		mComponentCacheList.clear();
		try
		{
			if (jsonData != null)
			{
				JSONArray jArray = new JSONArray(jsonData);
				for (int i = 0; i < jArray.length(); i++)
				{
					JSONObject jo = jArray.getJSONObject(i);
					AppDataModel adm = new AppDataModel(jo);
					mComponentCacheList.put(adm.name, adm);
				}
			}
		}
		catch (JSONException e)
		{
			DebugLog.d(TAG, "Unable to process component list cache file", e);
		}
		finally
		{
			this.listLoaded = true;
			if(mVC!=null){
				mVC.refreshView();
			}
			if (mCallback != null) {
				mCallback.onLoaded();
			}
		}
	}
	
	private SessionController sessionController() {
		return AWContainerApp.mSessionController;
	}
	
	/**
	 *sets the installStatus, isFavourite and listOrder on object
	 * 
	 */
	private void setInstallParams(AppDataModel a, AppDataModel b) {
		// b is the cached entry for a. With no cache entry the app is "installable". Otherwise it
		// is "updatable" when isNewerVersion(a.version, b.version) holds, else "installed".
		// Favourite flag, list order and currentVersion carry over only for viewable entries.
		String installStatus = "installable";
		if (b != null) {
			boolean isUpgrade = AppCompareHelper.isNewerVersion(a.version,
					b.version);
			installStatus = isUpgrade ? "updatable"
					: "installed";

			if (a.isViewable()) {
				a.isFavourite = b.isFavourite;
				a.listOrder = b.listOrder;
				a.currentVersion = b.version;
			}
		}

		a.installStatus = installStatus;
	}

	private void updateMasterCacheFile()
	{
		// Only one MasterCacheUpdater runs at a time; the field is cleared in its onPostExecute. A
		// call made while one is running starts nothing new.
		if (mAppsCacheUpdater == null)
		{
			mAppsCacheUpdater = new MasterCacheUpdater();
			mAppsCacheUpdater.startOnPool();
		}
	}
	
	/**
	 * marks an app as no longer favoured and detaches it from the launcher
	 *
	 */
	public void appDisfavoured(String appName) {
		// appName is expected to be in the apps list; the model is changed in place before the
		// cache file is saved.
		AppDataModel model = appsListData().get(appName);
		model.isFavourite = false;

		launcher().removeApp(appName);
		updateAppCacheFile(appName);

		if(this.mVC!=null){
			mVC.configureItemView(appName);
		}
	}
	
	public void appFavoured(String appName) {
		AppDataModel model = appsListData().get(appName);
		model.isFavourite = true;

		launcher().addApp(appName);
		updateAppCacheFile(appName);
		
		if(this.mVC!=null){
			mVC.configureItemView(appName);
		}
	}

	/**
	 * passes install progress on to the view controller
	 * 
	 */
	public void appInstallProgress(String appName, int progress) {
        if (this.mVC != null)
        {
            this.mVC.updateInstallProgress(appName, progress);
        }
    }

	/**
	 * public method called when an app or component installation has completed
	 * 
	 */
	public void appInstalled(String appName, String isLiveComponent) {
		// The value "app" (any case) selects the apps list; any other value selects the components
		// list. It must not be null. Only apps go into mCacheList.
		AppListDataModel listData = isLiveComponent.equalsIgnoreCase("app") ? appsListData()
				: componentsListData();
		AppDataModel model = listData.get(appName);
		model.installStatus = "installed";

		if (isLiveComponent.equalsIgnoreCase("app")) {
			mCacheList.put(appName, model);
		}

		if(mVC!=null){
			mVC.configureItemView(appName);
		}
		
		this.updateMasterCacheFile();
	}

	/**
	 * public method called in response to uninstalled apps
	 * 
	 */
	public void appRemoved(String appName) {
		AppDataModel model = appsListData().get(appName);
        model.installStatus = "installable";

		// Removed before saving, so updateAppCacheFile does not put the entry back; it only
		// replaces keys that already exist.
		mCacheList.remove(appName);
		updateAppCacheFile(appName);

		if(this.mVC!=null){
			mVC.configureItemView(appName);
		}
	}
	
	public void appReset(String appName) {
		appReset(appName, "app");
	}
	
	public void appReset(String appName, String type) {
		if (type.equalsIgnoreCase("app")) {
			// We can add code for other type of assets here
			if (this.mVC != null)
				mVC.configureItemView(appName);
		}
	}
	
	/**
	 * binds the view controller that shows the library.
	 * 
	 */
	public void bindToViewController(LibraryViewController vc) {
		this.mVC = vc;
	}
    
	 /**
     * Stores the list of installed apps on device in the preferences
     * 
     */
    public void buildInstalledAppList() {
    	// Same "name;" format as processCacheFileContents writes, but built from the live apps
    	// model instead of the cache file.
    	StringBuilder appList = new StringBuilder();
    	for (String appName : AWContainerApp.mAppsListData.keySet()) {
    		AppDataModel model = AWContainerApp.mAppsListData.get(appName);
    		if ("installed".equals(model.installStatus)) {
    			appList.append(appName + ";");
    		}
    	}
    	AWContainerApp.mPrefsController.setPrefString("installedApps", appList.toString());
    }
    
	 /**
     * cancels async requests.
     * 
     */
    public void cancelPendingRequests() {
    	if (mAppListReq != null) {
            // Cleared after cancelling so the next request starts from a fresh task.
            mAppListReq.cancel(true);
            mAppListReq = null;
        }
    }
    
	/**
	 * count number of favoured apps.
	 * 
	 */
    public int favouriteAppsCount() {
        int num = 0;
        for (String name : appsListData().keySet()) {
            AppDataModel b = appsListData().get(name);
            if (b.isFavourite) {
                num++;
            }
        }

        return num;
    }
	
    public AppListDataModel getCacheList()
	{
		return mCacheList;
	}
	
	 /**
     * Called by HTTP request to get the list of available apps. 
     * Deserializes the app list JSON and saves to apps data model.
     * 
     * @param requestResult
     */
    public void handleAppListResponse(HttpRequestResult requestResult) {
        // Called from the HTTP callback. Every entry starts as "hidden". Viewable entries go to
        // the apps list and live components to the components list. An entry that is both goes
        // into both lists as the same object, with the app's status.
        boolean loaded = false;
        boolean fellBack = false;
	    try {
	    	if(requestResult.hasResponseBody()) {
                JSONArray jArray = new JSONArray(requestResult.getResponseBody());
	            //reset the data model
	            appsListData().clear();
	            componentsListData().clear();
	
	            //iterate the json
	            for (int i = 0; i < jArray.length(); i++) {
	                JSONObject jo = jArray.getJSONObject(i);
	                AppDataModel model = new AppDataModel(jo);
	                model.installStatus = "hidden";
	                if (model.isViewable()) {
	                    setInstallParams(model, mCacheList.get(model.name));
	                    appsListData().put(model.name, model);
	                }
	
	                if (model.isLiveComponent()) {
	                    if (!model.isViewable()) {
	                        setInstallParams(model,
	                                mComponentCacheList.get(model.name));
	                    }
	                    componentsListData().put(model.name, model);
	                }
	            }
                // loaded is true only when the whole body was processed. The cache fallback and
                // any exception leave it false.
                loaded = true;
	    	}
	    	else {
	    		// The installed list answers the caller (onLoaded); no onError follows it.
	    		fellBack = true;
	    		useInstalledAppList();
	    	}
	    }
	    catch(Exception ex) {
	        DebugLog.d(TAG, "No app list data received.", ex);
	    }
	    finally {
           // The launcher is re-initialised and listLoaded is set on every path, including
           // exceptions.
           launcher().initAppList();
           this.listLoaded = true;

		    if (mCallback != null && !fellBack) {
			    if(loaded) {
                    mCallback.onLoaded();
                }
			    else {
				    mCallback.onError();
                }
		    }

    		if(loaded) {
    			if(this.mVC!=null){
					mVC.refreshView();
				}	
    		}
	    }
    }
	
	public boolean isListLoaded() {
		return listLoaded;
	}
	
	/**
	 * Both cache files are read in parallel on the thread pool. The callback is stored first
	 * because the component reader calls it when it finishes.
	 */
	public void loadAppCacheList(AppListLoadCallback callback) {
		mCallback = callback;
		AppCacheReader acr = new AppCacheReader();
		acr.startOnPool();
		
		ComponentCacheReader ccr = new ComponentCacheReader();
		ccr.startOnPool();
	}

	private class AppCacheReader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... cachePath) {
			FileManager fm = FileManager.getInstance();
			String jsonData = fm.getAppsCacheFileContents();
			return jsonData;
		}

		public void startOnPool(String... cachePath) {
			// THREAD_POOL_EXECUTOR lets the two reads run at the same time instead of in sequence
			// on AsyncTask's default serial executor.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cachePath);
		}

		@Override
		protected void onPostExecute(String jsonData) {
			processCacheFileContents(jsonData);
		}
	}

	private class ComponentCacheReader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... cachePath) {
			FileManager fm = FileManager.getInstance();
			String jsonData = fm.getComponentsCacheFileContents();
			return jsonData;
		}

		public void startOnPool(String... cachePath) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cachePath);
		}

		@Override
		protected void onPostExecute(String jsonData) {
			processComponentCacheFileContents(jsonData);
		}
	}
	
	/**
	 * Releases the bound view controller if it is the given one
	 * 
	 * @param vc
	 */
	public void releaseViewController(LibraryViewController vc) {
		// Cleared only when it is the same controller, so a late release from an older view does
		// not unbind a newer one.
		if (this.mVC != null && this.mVC.equals(vc)) {
			this.mVC = null;
		}
	}
	
	 /**
     * Requests the server for the list of apps
     * 
     * @param callback
     */
    public void requestGatewayAppList(AppListLoadCallback callback) {
    	this.mCallback = callback;
        // When offline, the list is served from the cache lists without any network request.
        if (this.sessionController().isWorkingOffline()) {
            useInstalledAppList();
        }
        else {
            try {
                // Produces server + "/v3/admin/apps?type=mobile&platform=ANDROID&runtime=" +
                // runtime.
                String url = TextUtils.join("", new String[]{mServerController.getServer(), "/v3/admin/apps", "?type=mobile&platform=ANDROID", "&runtime=", AWContainerApp.mClientData.runtime});	
    	        
    	        // Any earlier list request is cancelled before the field is replaced, so only the
    	        // newest task is tracked.
    	        cancelPendingRequests();
    	        mAppListReq = new HttpRequestTask();
    	        mAppListReq.setCallback(new OnComplete());
    	        mAppListReq.execute(url, "GET", "", "", sessionController().getOtagToken(), "");
            } catch (Exception ex) {
                DebugLog.d(TAG, "Unable to load app list:", ex);
            }
        }
    }
    
    /**
     * Resets the object
     * 
     */
    public void reset() {
    	// Also called by the constructor. It drops the callback, the view and both cache lists.
    	// The shared AWContainerApp models are left untouched.
    	this.mCallback = null;
    	this.listLoaded = false;
        this.mAppListReq = null;
        this.mAppsCacheUpdater = null;
        this.mCacheList = new AppListDataModel();
        this.mComponentCacheList = new AppListDataModel();
        this.mVC = null;
    }

	public void setCallback(AppListLoadCallback callback) {
		this.mCallback = callback;
	}
	
	/**
	 * Replaces the cached object only if the app is already cached; it never adds one. The save
	 * then triggers a master cache refresh.
	 */
	public void updateAppCacheFile(String appName) {
		AppCacheSaver save = new AppCacheSaver();
		AppDataModel model = appsListData().get(appName);
		if (model != null && mCacheList.containsKey(appName))
			mCacheList.put(appName, model); //update object in cache list
		
		save.startOnPool(appName);
	}
	
	/**
	 * Apps are rebuilt from scratch, while components are added to the existing list without
	 * clearing it. The models share objects with the cache lists, so later edits affect both.
	 */
	public void useInstalledAppList() {
		// Clear data model
		appsListData().clear();

		// Repopulate data model from cache list
		for (String appName : mCacheList.keySet()) {
			AppDataModel model = mCacheList.get(appName);
			appsListData().put(appName, model);
		}

		for (String componentName : mComponentCacheList.keySet()) {
			AppDataModel model = mComponentCacheList.get(componentName);
			componentsListData().put(componentName, model);
		}

		launcher().initAppList();
		this.listLoaded = true;

		if (mCallback != null) {
			mCallback.onLoaded();
		}

		if (this.mVC != null) {
			mVC.refreshView();
		}
	}
	
	 /**
     * App list request has completed, server response has been received.
     *
     */
    private class OnComplete implements HttpRequestTask.HttpRequestCallback {
        @Override
        public void OnComplete(HttpRequestResult requestResult) {
            handleAppListResponse(requestResult);
        }
    }
    
    /**
     * Interface used by load callbacks
     *
     */
	public interface AppListLoadCallback {
        public void onLoaded();
        public void onError();
    }
    
    /**
     * Saves the cache data of an app in the background and then
     * refreshes the master cache files.
     * 
     */
    private class AppCacheSaver extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... appName) {

            Boolean success = false;
			try {
				FileManager fm = FileManager.getInstance();
				fm.saveAppCacheFile(appName[0]);
				success = true;
			} catch (IOException e) {
				DebugLog.d(TAG, "Updating app cache for " + appName[0], e);
			}

            return success;
        }

        public void startOnPool(String... appName) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appName);
		}


        @Override
        protected void onPostExecute(Boolean result) {
            // The master refresh runs whether or not the save succeeded.
            updateMasterCacheFile();
        }
    }
    
    /**
     * Refreshes the applications and components cache files in the background.
     * 
     */
	private class MasterCacheUpdater extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg) {

			Boolean success = false;
			try {
				FileManager fm = FileManager.getInstance();
				fm.refreshApplicationsCacheFile();
				fm.refreshComponentsCacheFile();
				success = true;
			} catch (Exception e) {
				DebugLog.d(TAG, "Refreshing apps cache", e);
			}

			return success;
		}

		public void startOnPool(String... args) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. Clearing the field lets the next updateMasterCacheFile
			// start a new refresh.
			mAppsCacheUpdater = null;
		}
	}
}
