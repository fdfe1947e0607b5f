/*
 * A holder for the nested enum AppInfoType, whose two constants are APP and LINK.
 */
package com.weldero.mobile.android.appControllers;

public class AppInfoController {

    public enum AppInfoType {
        APP, LINK
    }
}
