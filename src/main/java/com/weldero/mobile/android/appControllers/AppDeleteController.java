/*
 * Deletes an installed app's folders on a background thread as soon as the controller is
 * constructed. Back on the UI thread, it removes the app from the given list controller, rebuilds
 * the shared installed-app list and then notifies the library view. The background step returns
 * true whenever it completes, so the removal and rebuild follow each finished delete.
 */
package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

public class AppDeleteController{

    private AppListController mListCon;
    private String mDeadAppName;

    public interface AsyncResponse {
        void handleDeletedAppAsyncTaskCallback(Boolean output);
    }

    private class DeleteAppTask extends AsyncTask<String, Void, Boolean> {

        public AsyncResponse listener = null;

        @Override
        protected Boolean doInBackground(String... params) {

            String appName = params[0];

            //delete the application folder
            AWContainerApp.mFileManager.removeApplicationFolders(appName);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // This runs before the listener, so the view's callback sees the lists already
            // updated.
            handleAppDeleted(result);

            if (listener!=null){
                listener.handleDeletedAppAsyncTaskCallback(result);
            }


        }


    }

    private void handleAppDeleted(Boolean result){

        if (result){
            mListCon.appRemoved(mDeadAppName);
            AWContainerApp.mAppListController.buildInstalledAppList();
        }
    }

    public AppDeleteController(String killAppName, AppListController listController,LibraryViewController d){

        // Both fields are set before the task starts because onPostExecute reads them through
        // handleAppDeleted.
        mDeadAppName = killAppName;
        mListCon = listController;

        DeleteAppTask deleteAppTask = new DeleteAppTask();

        deleteAppTask.listener = d;
        deleteAppTask.execute(mDeadAppName);

    }



}
