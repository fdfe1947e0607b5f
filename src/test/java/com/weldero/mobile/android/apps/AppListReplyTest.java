/*
 * Installs a recording callback on the shared app list controller, feeds it a 503 reply with no
 * body, and checks that success is reported exactly once and no error is reported.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.appControllers.AppListController;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The app list reply without a body (1.3): the installed list answers the caller, once. */
@RunWith(AppRunner.class)
public class AppListReplyTest {
    @Test
    public void aReplyWithoutBodyFallsBackToTheInstalledListAndAnswersOnce() {
        // Appends each call in order, so a second callback or an extra error shows in the string.
        StringBuilder answers = new StringBuilder();
        AppListController lists = AWContainerApp.mAppListController;
        lists.setCallback(new AppListController.AppListLoadCallback() {
            public void onLoaded() {
                answers.append("loaded;");
            }

            public void onError() {
                answers.append("error;");
            }
        });
        // Status 503 with a null body, the case the controller must survive.
        lists.handleAppListResponse(new HttpRequestResult(503, null, "Service unavailable", null));
        assertEquals("loaded;", answers.toString());
    }
}
