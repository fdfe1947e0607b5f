/*
 * Holds session settings: an auto-logout time and flags for auto-logout and for concurrent
 * sessions, with plain getters and setters.
 */
package com.weldero.mobile.android.models;

public class AutoLogoutModel {
    /**
     * Defaults to 900 until set; because it is a boxed Integer, the setter accepts null and the
     * getter then returns null.
     */
    private Integer autoLogoutTime = 900;
    private boolean isAutoLogOutTimeEnabled = false;
    private boolean isConcurrentSessionsEnabled = false;


    public Integer getAutoLogoutTime() {
        return autoLogoutTime;
    }

    public void setAutoLogoutTime(Integer autoLogoutTime) {
        this.autoLogoutTime = autoLogoutTime;
    }

    public boolean isAutoLogOutTimeEnabled() {
        return isAutoLogOutTimeEnabled;
    }

    public void setAutoLogOutTimeEnabled(boolean autoLogOutTimeEnabled) {
        isAutoLogOutTimeEnabled = autoLogOutTimeEnabled;
    }

    public boolean isConcurrentSessionsEnabled() {
        return isConcurrentSessionsEnabled;
    }

    public void setConcurrentSessionsEnabled(boolean concurrentSessionsEnabled) {
        isConcurrentSessionsEnabled = concurrentSessionsEnabled;
    }
}
