/*
 * A base class for controllers that manage a root view group. bindToView stores the root, then
 * calls addEventListeners and then refreshView, so a subclass must set its own fields before it
 * calls bindToView. The helper methods change the visibility of child views by id and show or hide
 * the soft keyboard for a field.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;

public abstract class ViewController
{
    /**
     * Stays null until bindToView runs, and every findViewById call in subclasses depends on it.
     */
    protected ViewGroup mView;

    public void bindToView(ViewGroup view)
    {
        mView = view;
        addEventListeners();
        refreshView();
    }

    public abstract void refreshView();
    protected abstract void addEventListeners();

    /**
     * Ids that are not found under mView are skipped instead of failing.
     */
    void setVisibilityForViews(int[] buttonIds, int visibility)
    {
        for (int i = 0; i < buttonIds.length; i++)
        {
            View theView = mView.findViewById(buttonIds[i]);
            if (theView != null)
            {
                theView.setVisibility(visibility);
            }
        }
    }

    protected void showKeyboardForView(final View view)
    {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, boolean hasFocus)
            {
                // Posting the call waits until the focus change has been handled before asking for
                // the keyboard; the Handler uses the looper of the thread it is created on.
                Handler handler = new Handler();
                if (hasFocus)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            InputMethodManager mgr = (InputMethodManager) AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });

        if (view instanceof TextView)
        {
            TextView editField = (TextView) view;
            editField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager mgr = (InputMethodManager) AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Returning false lets the view's default editor action run after the keyboard
                    // is hidden.
                    return false;
                }
            });
        }
    }
}
