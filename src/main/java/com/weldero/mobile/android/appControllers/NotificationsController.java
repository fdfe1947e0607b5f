/*
 * Keeps the notification list in `AWContainerApp.mNotificationsData` in step with a local cache
 * file, the gateway's notification endpoint and per-app listeners. `loadNotificationList` reads
 * the cache file in the background, fills the shared store and completes every waiting callback.
 * `loadListFromGateway` polls for events newer than a high-water sequence number kept in
 * preferences, merges them into the same store and saves the cache back. The add, delete and
 * mark-read methods edit that store and then trigger a cache save, the bound view controller, the
 * listener for the event's target app and the launcher's app state. Sequence numbers recorded from
 * push delivery let the gateway path skip events already handled, and a 503 Retry-After blocks
 * gateway loads until its time passes.
 */
package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.viewControllers.NotificationsViewController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsController {
    private final static String TAG = NotificationsController.class.getSimpleName();
    public static final String PLUGIN_RESULT_SEQNO = "seqno";
    public static final String PLUGIN_RESULT_TITLE = "title";
    public static final String PLUGIN_RESULT_BODY = "body";
    public static final String PLUGIN_RESULT_MESSAGE = "message";
    public static final String ACKNOWLEDGE_CLIENT_ID = "clientId";
    public static final String ACKNOWLEDGE_APPNAME = "appName";
    public static final String ANONYMOUS_USER_TARGET = "anonymous_user";

    /**
     * Read outside the lock by `getInstance`, so it is volatile to make a fully built instance
     * visible to other threads.
     */
    private static volatile NotificationsController mInstance = null; //Singleton
    private NotificationsViewController mVC = null;

    /**
     * Highest sequence number seen from the gateway or its `maxSeqNo` field, persisted as
     * "LastNotify". It is sent as `since` and only ever grows through `setHighWaterMark`.
     */
    private long mLastSeqNo = 0; //High-water mark

    /*
     * Callbacks for the local cache load and the gateway load
     */
    private final ConcurrentLinkedQueue<NotificationsLoadedCallback> mLocalCallbacks = new ConcurrentLinkedQueue<>();
    /**
     * Single slot for the current gateway load. A new `loadListFromGateway` call that passes the
     * retry and session checks replaces it, and the wrap-up in `handleListLoadResponse` completes
     * it and sets it back to null.
     */
    private NotificationsLoadedCallback mGatewayCallback = null;
    /**
     * True from the start of a cache load until `processNotificationsCache` finishes; callers
     * arriving in between only queue their callback.
     */
    private boolean mListLoading = false;

    private boolean mListLoaded = false;
    /**
     * Guard that lets one background cache save run at a time; `SaveNotificationsCacheTask` clears
     * it when done.
     */
    private boolean mFileIsSaving = false;

    HttpRequestTask mListReq = null;
    private ServerController mServerController;

    private HashMap<String, AppEventUpdateListener> mAppListeners = null;
    /**
     * Epoch milliseconds before which gateway loads are refused; 0 means no limit, so the first
     * load is never blocked by it.
     */
    private long mRetryAfterTimestamp = 0;

    /**
     * Restores the persisted high-water mark so the first gateway poll asks only for events after
     * it; with no stored pref the mark starts at 0.
     */
    private NotificationsController() {
        //hide the default implementation
        mServerController = new ServerController();
        if (AWContainerApp.mPrefsController.hasPref("LastNotify")) {
            mLastSeqNo = AWContainerApp.mPrefsController.getPrefLong("LastNotify", 0);
        }
        mAppListeners = new HashMap<String, AppEventUpdateListener>();
    }

    /**
     * Double-checked locking: the unsynchronised check keeps later calls cheap, and the second
     * check inside the lock stops two threads that both saw null from building two instances.
     */
    public static NotificationsController getInstance() {
        if (mInstance == null) {
            synchronized (NotificationsController.class) {
                if (mInstance == null) {
                    mInstance = new NotificationsController();
                }
            }
        }
        return mInstance;
    }

    /**
     * Every caller's callback is kept. A call made while a cache load is running starts no second
     * read; its callback gets onComplete() with the others when that load ends.
     */
    public void loadNotificationList(NotificationsLoadedCallback callback) {
        mLocalCallbacks.add(callback);
        if (!mListLoading) {
            mListLoading = true;
            //Anything to load from cache file?
            loadNotificationsCacheFile();
        }
    }

    /**
     * The file read runs on the shared thread pool, so it can run alongside tasks on the default
     * serial executor such as the cache save.
     */
    private void loadNotificationsCacheFile() {
        new LoadNotificationsCacheTask().runOnPoolExecutor();
    }

    // AsyncTask to load notification list from cache file in the background
    private class LoadNotificationsCacheTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String ... params) {
            // Null when there is nothing to read; `processNotificationsCache` treats null as an
            // empty list.
            String notificationsCache = AWContainerApp.mFileManager.getNotificationsFileContents();
            return notificationsCache;
        }

        /**
         * Runs on the main thread, so the store, the callbacks and the view refresh are all
         * touched from there.
         */
        @Override
        protected void onPostExecute(String notificationsCache) {
            processNotificationsCache(notificationsCache);
        }

        public void runOnPoolExecutor(String ... params) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Cancels any request still in flight first, so only the newest poll's response is handled. A
     * refusal because of Retry-After or a session that is not signed in online and valid reports
     * `onError()` at once and leaves `mGatewayCallback` untouched.
     */
    public void loadListFromGateway(NotificationsLoadedCallback callback) {

        if (mListReq != null) {
            mListReq.cancel(true);
        }
        if (!canRetryNow(mRetryAfterTimestamp)) {
            callback.onError();
            return;
        }
        if ((!AWContainerApp.mSessionController.isSignedInOnline()) || (!AWContainerApp.mSessionController.isSessionValid())) {
            callback.onError();

            return;
        }
        try {
            mGatewayCallback = callback;
            // Pieces joined with no separator. With a mark of 42 the query ends in
            // "&since=42&shortPoll=true", asking only for events after 42.
            String[] Args = {mServerController.getServer(), "/v3/notifications?clientID=", AWContainerApp.mSessionController.getClientId(), "&since=", Long.toString(mLastSeqNo), "&shortPoll=true"};
            mListReq = new HttpRequestTask();
            mListReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult hrr) {
                    // The response handler finishes the load; the stored `mGatewayCallback` gets
                    // `onComplete()` there, not here.
                    handleListLoadResponse(hrr);
                }
            });
            mListReq.executeTask(TextUtils.join("", Args), "GET", "", "", AWContainerApp.mSessionController.getOtagToken(), "5000");
        } catch (Exception ex) {
            DebugLog.d(TAG, "Unable to load app list", ex);
        }
    }

    /**
     * Only a 200 response carrying an "events" array counts as success. A 200 body without it ends
     * in another loadListFromGateway() call from the finally block when it raised the high-water
     * mark (a sequence sync); any other 200 body ends the load.
     */
    private void handleListLoadResponse(HttpRequestResult hrr) {
        boolean bCompletedSuccess = false;
        if (HttpURLConnection.HTTP_OK == hrr.getResponseCode()) {
            // Starts at -1 so a response with no sequence numbers leaves the high-water mark
            // alone, because `setHighWaterMark` only accepts larger values.
            long maxSeqNo = -1;

            // Collects every event carrying `mdmActionType`, including ones skipped as already
            // handled. They are handed on only after the store and the cache are updated.
            JSONArray mdmActions = new JSONArray();

            try {

                JSONObject gatewayData = new JSONObject(hrr.getResponseBody());
                if (gatewayData.has("events")) {
                    bCompletedSuccess = true;
                    JSONArray events = (JSONArray) gatewayData.get("events");

                    for (int i = 0; i < events.length(); i++) {
                        if (events.get(i) != null) {
                            JSONObject eventJSON = (JSONObject) events.get(i);
                            NotificationDataModel dataModel = new NotificationDataModel();
                            dataModel.fillFromGatewayJSON(eventJSON);
                            // Every event moves the mark, even one that is skipped below. Events
                            // 10, 12 and 11 against a mark of 9 give `maxSeqNo` 12, so the next
                            // poll sends since=12.
                            long currSeqNo = dataModel.seqNo;
                            if (currSeqNo > maxSeqNo) {
                                maxSeqNo = currSeqNo;
                            }
                            if (eventJSON.has("mdmActionType")) {
                                mdmActions.put(eventJSON);
                            }
                            // A sequence number already recorded by push delivery is not stored
                            // again, so the same notification is not added twice.
                            if(hasSeqNoBeenProcessed(dataModel.seqNo)) {
                                DebugLog.d(TAG, String.format("handleListLoadResponse: Notification with %s has already been processed by GCM", dataModel.seqNo));
                            } else {
                                if (dataModel.target != null) {
                                    //If the app is no longer valid, just ignore this event.
                                    if (AWContainerApp.isInstalled(dataModel.target) && dataModel.title.length() > 0) {
                                        AWContainerApp.mNotificationsData.put(dataModel.seqNo, dataModel);
                                    }
                                }
                            }
                        }
                    }

                    if (mNewNotificationCallback != null) {
                        mNewNotificationCallback.newNotification();
                    }
                } else if (gatewayData.has("maxSeqNo")) {
                    //Without events only the sequence number is synced, so the list is loaded again
                    maxSeqNo = gatewayData.getLong("maxSeqNo");
                }
                // The push-handled list only matters until a gateway response has been parsed;
                // after that the high-water mark filters those events. A JSON error skips this
                // line and keeps the list.
                clearGCMSeqNoList();
            } catch (JSONException jpe) {
                DebugLog.d(TAG, "Notifications JSON load", jpe);
            } finally {
                // Compared before `setHighWaterMark` changes `mLastSeqNo`. For a body of
                // {"maxSeqNo":50} with a mark of 40 this is true: the mark becomes 50 and a new
                // poll is sent with since=50.
                boolean bSeqSync = maxSeqNo > mLastSeqNo;
                setHighWaterMark(maxSeqNo);
                if (bCompletedSuccess) {
                    // Success writes the merged store to the cache file, refreshes any bound view,
                    // and only then passes on the collected MDM events.
                    saveNotificationsCacheFile();
                    if (mVC != null) {
                        mVC.refreshView();
                    }
                    if (mdmActions.length() > 0) {
                        handleMdmActions(mdmActions);
                    }
                } else if (bSeqSync) {
                    DebugLog.d(TAG, "Repeat notification load on sequence sync.");
                    loadListFromGateway(mGatewayCallback);
                }
            }
        } else if (HttpURLConnection.HTTP_UNAVAILABLE == hrr.getResponseCode()) {
            DebugLog.d(TAG, "503 error");
            // Retry-After is read as whole seconds by `Integer.parseInt`, so a non-numeric value
            // throws from here. "30" blocks gateway loads for the next 30 000 ms.
            if (hrr.hasResponseHeaders() && hrr.getResponseHeaders().containsKey("Retry-After")) {
                List<String> retryAfterList = hrr.getResponseHeaders().get("Retry-After");
                if (retryAfterList.size() > 0) {
                    mRetryAfterTimestamp = calculateRetryAfterTimestamp(Integer.parseInt(retryAfterList.get(0)));
                }
            }
        } else {
            // A non-200 response with no error string is logged as a timeout.
            String errMsg;
            if (hrr.hasError()) {
                errMsg = hrr.getErrorString();
            } else {
                errMsg = "timeout";
            }
            DebugLog.d(TAG, "Notifications load fail:" + errMsg);
        }

        //Wrap up
        mListLoaded = true;
        mListReq = null;

        if (mGatewayCallback != null) {
            mGatewayCallback.onComplete();
            mGatewayCallback = null;
        }
    }

    /**
     * Value of the "ServerAddress" pref with the acknowledge path added; a missing pref yields
     * only the path.
     */
    public String getNotificationAcknowledgePostUrl(PrefsController prefs) {
        return prefs.getPrefString("ServerAddress", "") + "/v4/mobile/messaging/acknowledge";
    }

    public interface NotificationsLoadedCallback {
        public void onComplete();

        public void onError();
    }

    /**
     * Unlike a new gateway load, this also drops the reference, so a later check sees no request
     * in flight.
     */
    public void cancelPendingRequests() {
        if (mListReq != null) {
            mListReq.cancel(true);
            mListReq = null;
        }
    }

    public void bindToViewController(NotificationsViewController notificationsViewController) {
        mVC = notificationsViewController;
    }

    /**
     * Only the controller that is currently bound can unbind itself, so an older view being
     * released cannot detach a newer one.
     */
    public void releaseViewController(NotificationsViewController notificationsViewController) {
        if (mVC != null) {
            if (mVC.equals(notificationsViewController)) {
                mVC = null;
            }
        }
    }

    public boolean isListLoaded() {
        return mListLoaded;
    }

    //Process the cache file and save it to our data structure

    private void processNotificationsCache(String notificationsCache) {
        // Cache entries are kept if they have a target and a non-empty title. Unlike the gateway
        // path, there is no installed-app check here.
        try {
            long maxSeqNo = -1;
            if (notificationsCache != null) {
                JSONArray initEvents = new JSONArray(notificationsCache);
                int numEvents = initEvents.length();
                for (int i = 0; i < numEvents; i++) {
                    JSONObject singleEvent = (JSONObject) initEvents.get(i);
                    NotificationDataModel dataModel = new NotificationDataModel(singleEvent);
                    Long currSeqNo = dataModel.seqNo;
                    if (currSeqNo > maxSeqNo) {
                        maxSeqNo = currSeqNo;
                    }

                    if (dataModel.target != null) {
                        if (dataModel.title.length() > 0) {
                            AWContainerApp.mNotificationsData.put(dataModel.seqNo, dataModel);
                        }
                    }
                }
            }
        } catch (JSONException jpe) {
            DebugLog.d(TAG, "Process notify cache", jpe);
        } finally {
            mListLoaded = true;
            mListLoading = false;
            //Each callback is taken out as it is called
            for (NotificationsLoadedCallback callback; (callback = mLocalCallbacks.poll()) != null; ) {
                callback.onComplete();
            }
            //Sync the gatewayList contents to anything loaded locally
            if (mVC != null) {
                mVC.refreshView();
            }
        }
    }

    /**
     * Rejects null events, empty titles, negative sequence numbers and events already handled
     * through push. For an installed target app it stores the event, updates the view only when
     * `bUpdate` is set, saves the cache, and notifies the app listener, the new-notification
     * callback and the launcher.
     */
    public void addEvent(NotificationDataModel dmToAdd, boolean bUpdate) {
        if (dmToAdd != null && dmToAdd.title.length() > 0 && dmToAdd.seqNo >= 0) {
            if(hasSeqNoBeenProcessed(dmToAdd.seqNo)) {
                DebugLog.d(TAG, String.format("addEvent: Notification with %s has already been processed by GCM", dmToAdd.seqNo));
                return;
            }
            if (dmToAdd.target != null) {
                if (AWContainerApp.isInstalled(dmToAdd.target)) {
                    AWContainerApp.mNotificationsData.put(dmToAdd.seqNo, dmToAdd);

                    if (bUpdate && mVC != null) {
                        mVC.addEvent(dmToAdd);
                    }

                    saveNotificationsCacheFile();

                    AppEventUpdateListener appListener = mAppListeners.get(dmToAdd.target);
                    if (appListener != null) {
                        appListener.onChange();
                    }

                    if (mNewNotificationCallback != null) {
                        mNewNotificationCallback.newNotification();
                    }
                    AWContainerApp.mLauncher.updateAppState(dmToAdd.target);
                }
            }
        }
    }

    /**
     * The target is read before removal so the listener and the launcher can be told which app
     * changed. An unknown key still triggers a cache save but no app notification.
     */
    public void deleteEvent(Long hashKey, boolean bUpdate) {
        if (hashKey == null || hashKey < 0) {
            return; //Short circuit since invalid
        }

        NotificationDataModel dmToDelete = AWContainerApp.mNotificationsData.get(hashKey);
        String target = null;
        if (dmToDelete != null) {
            target = dmToDelete.target;
        }

        AWContainerApp.mNotificationsData.remove(hashKey);

        if (bUpdate && mVC != null) {
            mVC.removeEvent(hashKey);
        }

        saveNotificationsCacheFile();

        if (target != null) {
            AppEventUpdateListener appListener = mAppListeners.get(target);
            if (appListener != null) {
                appListener.onChange();
            }
            AWContainerApp.mLauncher.updateAppState(target);
        }
    }

    /**
     * The string is parsed with `Long.parseLong`, so a non-numeric value throws. Any non-negative
     * number saves the cache and returns true, even if no entry had that key; a negative one
     * returns false and saves nothing.
     */
    public boolean deleteEventFromPlugin(String seqNo) {

        if (seqNo == null) {
            return false;
        }

        long dateTime = Long.parseLong( seqNo );
        boolean result = false;
        if( dateTime >= 0 )
        {
            NotificationDataModel dmToDelete = AWContainerApp.mNotificationsData.get( dateTime );
            if( dmToDelete != null )
            {
                AWContainerApp.mNotificationsData.remove( dateTime );
            }
            saveNotificationsCacheFile();

            String target = dmToDelete != null ? dmToDelete.target : null;
            if (target!= null) {
                AppEventUpdateListener appListener = mAppListeners.get( target );
                if (appListener != null) {
                    appListener.onChange();
                }
                AWContainerApp.mLauncher.updateAppState( target );
            }
            result = true;
        }

        return result;
    }


    /**
     * Sets the read flag in place on the stored model and saves the cache. The view controller is
     * not told, and the listener and launcher are notified only when the event has a target.
     */
    public void markAsRead(String seqNo) {

        if (seqNo == null) {
            return;
        }

        long dateTime = Long.parseLong( seqNo );
        if( dateTime >= 0 )
        {
            NotificationDataModel selectedEvent = AWContainerApp.mNotificationsData.get( dateTime );
            if( selectedEvent != null )
            {
                String target = selectedEvent.target;
                selectedEvent.read = true;

                saveNotificationsCacheFile();

                if (target != null) {
                    AppEventUpdateListener appListener = mAppListeners.get( target );
                    if (appListener != null) {
                        appListener.onChange();
                    }

                    AWContainerApp.mLauncher.updateAppState( target );
                }
            }
        }
    }

    /**
     * Keys with no stored event are skipped, and the cache is saved once after the whole list.
     */
    public void markNotificationsAsRead(ArrayList<NotificationsListDataModel.ItemKey> itemKeyList) {
        for (int i = 0; i < itemKeyList.size(); i++) {
            NotificationDataModel selectedEvent = AWContainerApp.mNotificationsData.get(itemKeyList.get(i));
            if (selectedEvent != null) {
                selectedEvent.read = true;
            }
        }
        saveNotificationsCacheFile();
    }


    /**
     * Removes every key the store lists for the app, then saves once. The view group is removed
     * only when `bUpdate` is set.
     */
    public void deleteEventsForApp(String target, boolean bUpdate) {
        if (target != null) {
            List<NotificationsListDataModel.ItemKey> arrayListToDelete = AWContainerApp.mNotificationsData.getNotificationKeysForApp(target);
            for (NotificationsListDataModel.ItemKey item : arrayListToDelete) {
                AWContainerApp.mNotificationsData.remove(item.key);
            }

            if (bUpdate && mVC != null) {
                mVC.removeGroup(target);
            }
            saveNotificationsCacheFile();

            AppEventUpdateListener appListener = mAppListeners.get(target);
            if (appListener != null) {
                appListener.onChange();
            }
        }
    }

    /**
     * Invalid keys are skipped. App listeners and the launcher are notified per deletion, but the
     * file is written once at the end.
     */
    public void deleteEvents(List<Long> hashKeyList) {
        for (int i = 0; i < hashKeyList.size(); i++) {
            Long hashKey = hashKeyList.get(i);
            if (hashKey == null || hashKey < 0) {
                continue; //Short circuit since invalid
            }

            NotificationDataModel dmToDelete = AWContainerApp.mNotificationsData.get(hashKey);
            String target = null;
            if (dmToDelete != null) {
                target = dmToDelete.target;
            }

            //Don't save yet in case we have more than one removing the file cache.
            AWContainerApp.mNotificationsData.remove(hashKey);

            if (target != null) {
                AppEventUpdateListener appListener = mAppListeners.get(target);
                if (appListener != null) {
                    appListener.onChange();
                }
                AWContainerApp.mLauncher.updateAppState(target);
            }
        }

        saveNotificationsCacheFile(); //Saving all at once, since we didn't save after every deletion
    }

    /**
     * One listener per app name; registering again replaces the earlier listener. Null arguments
     * are refused and return false.
     */
    public boolean addEventListener(String appName, AppEventUpdateListener listener) {
        boolean bSuccess = false;
        if (appName != null && listener != null) {
            mAppListeners.put(appName, listener);
            bSuccess = true;
        }
        return bSuccess;
    }

    public void removeEventListener(String appName) {
        if (appName != null) {
            mAppListeners.remove(appName);
        }
    }

    public interface AppEventUpdateListener {
        public void onChange();
    }

    public void updateAppNotificationMarker(String appName) {
        AppEventUpdateListener appListener = mAppListeners.get(appName);
        if (appListener != null) {
            appListener.onChange();
        }
        AWContainerApp.mLauncher.updateAppState(appName);
    }

    /**
     * Lower or equal values are ignored, so the mark never moves backwards and -1 from an empty
     * response changes nothing.
     */
    private void setHighWaterMark(long highMark) {
        if (highMark > mLastSeqNo) {
            mLastSeqNo = highMark;
            //Store to preferences
            AWContainerApp.mPrefsController.setPrefLong("LastNotify", highMark);
        }
    }

    /**
     * A save asked for while one is running is dropped, not queued. The file manager writes
     * whatever the store holds when its task runs.
     */
    public void saveNotificationsCacheFile() {
        if (isFileIsSaving()) {
            return;
        }
        setFileIsSaving(true);
        new SaveNotificationsCacheTask().execute();

    }

    /**
     * Static, so it reaches the controller through `AWContainerApp.mNotificationsController`, and
     * clears the flag on whichever instance that field holds.
     */
    private static class SaveNotificationsCacheTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String ... params) {
            try {
                AWContainerApp.mFileManager.saveNotificationsCacheFile();
            } catch (IOException ioe) {
                DebugLog.d(TAG, "Save notification cache", ioe);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidVal) {
            // Runs on the main thread once the write has finished or failed, so the next
            // `saveNotificationsCacheFile` call can start a save.
            AWContainerApp.mNotificationsController.setFileIsSaving(false);
        }
    }

    public boolean isFileIsSaving() {
        return mFileIsSaving;
    }

    public void setFileIsSaving(boolean fileIsSaving) {
        this.mFileIsSaving = fileIsSaving;
    }

    private long calculateRetryAfterTimestamp(int timeoutSeconds) {
        // Current time plus the delay in milliseconds: 30 seconds becomes now + 30 000.
        return System.currentTimeMillis() + (timeoutSeconds * 1000);
    }

    private boolean canRetryNow(long retryAfterTimestamp) {
        // Strictly later than the stored time; with the initial value 0 this is true straight
        // away.
        return System.currentTimeMillis() > retryAfterTimestamp;
    }

    private NewNotificationCallback mNewNotificationCallback = null;

    public interface NewNotificationCallback {

        void newNotification();
    }

    public void setNewNotificationCallback(NewNotificationCallback callback) {
        mNewNotificationCallback = callback;
    }

    /**
     * Sequence numbers recorded from push delivery, stored under "GCMSeqNoList" as a JSON array.
     * Returns an empty list when the pref is missing. If an element is not a number, the numbers
     * read before it are returned.
     */
    public List<Long> getGCMSeqNoList() {
        List<Long> list = new ArrayList<>();
        JSONArray jsonArray;
        if(AWContainerApp.mPrefsController.hasPref("GCMSeqNoList")) {
            jsonArray = AWContainerApp.mPrefsController.getPrefJSONArray("GCMSeqNoList", new JSONArray());
        } else {
            jsonArray = new JSONArray();
        }

        try {
            for (int i=0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getLong(i));
            }
        } catch (JSONException jpe) {
            DebugLog.d(TAG, jpe.getLocalizedMessage());
        }
        return list;
    }

    /**
     * Reads the stored list, adds the number if it is not already there, and writes the whole
     * array back, so the stored list holds no duplicates.
     */
    public void addGCMSeqNoToList(Long gcmSeqno) {
        List<Long> list = getGCMSeqNoList();
        if(!getGCMSeqNoList().contains(gcmSeqno)) {
            list.add(gcmSeqno);
        }

        JSONArray jsonArray = new JSONArray();
        for (Long seqNo: list) {
            jsonArray.put(seqNo);
        }

        AWContainerApp.mPrefsController.setPrefJSONArray("GCMSeqNoList", jsonArray);
    }

    public void clearGCMSeqNoList() {
        JSONArray jsonArray = new JSONArray();
        AWContainerApp.mPrefsController.setPrefJSONArray("GCMSeqNoList", jsonArray);
    }

    /**
     * Reads and parses the pref on each call. `handleListLoadResponse` therefore reparses it once
     * per event.
     */
    public boolean hasSeqNoBeenProcessed(Long seqNo) {
        return getGCMSeqNoList().contains(seqNo);
    }

    private void handleMdmActions(JSONArray mdmActions) {
        try {
            for (int i = 0; i < mdmActions.length(); i++) {
                JSONObject jsonObject = mdmActions.getJSONObject(i);

                //The action type is read but not acted upon
                jsonObject.optString("mdmActionType", null );
            }
        } catch (JSONException jpe) {
            DebugLog.d(TAG, "handleMdmActions", jpe);
        }
    }

    /**
     * The URL and the POST go through the passed `notificationsController`, not `this`. The body
     * is {"appName": appId}, plus "clientId" when an identifier is given; a JSON error is logged
     * and the body sent as built so far.
     */
    public void postAcknowledgement(String appId, String identifier, NotificationsController notificationsController, PrefsController prefsController, HttpRequestTask httpRequestTask) {
        String url = notificationsController.getNotificationAcknowledgePostUrl(prefsController);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACKNOWLEDGE_APPNAME, appId);
            if (identifier != null) { //Only if we have something to add
                jsonObject.put(ACKNOWLEDGE_CLIENT_ID, identifier);
            }
        } catch (JSONException jpe) {
            Log.e(TAG, jpe.getLocalizedMessage());
        }
        notificationsController.postNotificationAcknowledgement(url, jsonObject,
                httpRequestTask, new HttpRequestTask.HttpRequestCallback() {
                    @Override
                    public void OnComplete(HttpRequestResult hrr) {
                        // The result is only logged; a failed acknowledgement is not retried.
                        if (hrr.hasError()) {
                            Log.d(TAG, hrr.getErrorString());
                        }
                    }
                });
    }

    /**
     * Sets the callback before `executeTask` so the result is not missed. The body goes out as
     * UTF-8 JSON through the task the caller supplied.
     */
    private void postNotificationAcknowledgement(String url, JSONObject jsonObject, HttpRequestTask httpRequestTask,
                                                 HttpRequestTask.HttpRequestCallback onPostCompleteListener) {
        httpRequestTask.setCallback(onPostCompleteListener);
        httpRequestTask.executeTask(url, "POST", jsonObject.toString(),
                "application/json;charset=utf-8", "", "");
    }
}
