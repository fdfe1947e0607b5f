/*
 * Holds one row of the start-page option list: the title shown, the StartScreenOptions value that
 * identifies the row, and whether the row is selected, all settable after construction.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.StartPageController;

public class StartPageRowModel
{
    public static final String TAG = StartPageRowModel.class.getSimpleName();

    private String mDisplayTitle;
    private StartPageController.StartScreenOptions mIdentifier;
    /**
     * Defaults to false, but the constructor overwrites it with its selected argument, so the
     * default only matters to code that reads the field before the constructor sets it.
     */
    private boolean                                mSelected = false;

    public StartPageRowModel(StartPageController.StartScreenOptions identifier, String displayTitle, boolean selected)
    {
        setIdentifier(identifier);
        setDisplayTitle(displayTitle);
        setSelected(selected);
    }

    public String getDisplayTitle()
    {
        return mDisplayTitle;
    }

    public StartPageController.StartScreenOptions getIdentifier()
    {
        return mIdentifier;
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public void setDisplayTitle(String displayTitle)
    {
        mDisplayTitle = displayTitle;
    }

    public void setIdentifier(StartPageController.StartScreenOptions identifier)
    {
        mIdentifier = identifier;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }
}
