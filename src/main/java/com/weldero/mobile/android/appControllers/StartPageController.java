/*
 * Turns a start screen choice into the library or activity string and stores it under the
 * startScreen preference. It reads back library when nothing is stored.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

public class StartPageController {

    public enum StartScreenOptions {
        LIBRARY, ACTIVITY;
    }

    private String START_PAGE_KEY = "startScreen";
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;

    /**
     * Any option other than ACTIVITY, which currently means only LIBRARY, keeps the library
     * string.
     */
    private String enumToString(StartScreenOptions option) {
        String screenName = PrefsController.kPrefStartScreenLibrary;
        switch (option) {
            case ACTIVITY:
                screenName = PrefsController.kPrefStartScreenActivity;
                break;
        }
        return screenName;
    }

    public String getScreenName(StartScreenOptions option) {
        String screenName = enumToString(option);
        return screenName;
    }

    public String getStartPage() {
        return mPrefsController.getPrefString(START_PAGE_KEY, PrefsController.kPrefStartScreenLibrary);
    }

    public void setStartScreen(StartScreenOptions option) {
        String screen = enumToString(option);
        mPrefsController.setPrefString(START_PAGE_KEY, screen);
    }
}
