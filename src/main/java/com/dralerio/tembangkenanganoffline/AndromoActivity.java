package com.dralerio.tembangkenanganoffline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens: sets the screen's content through the subclass's setContentView()
 * hook and hands the toolbar colours on once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen can be reached, from the class names the screen
     * lists as its parents.
     */
    public static class ParentChecker {
        /**
         * True as soon as one listed parent class can be loaded. theme is not read. A null or
         * empty list gives false.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                for (String name : parents) {
                    try {
                        // Only loads the class to prove it is part of the app. No screen is
                        // started.
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app, try the next one
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * Called after onCreate with the toolbar colour and its text colour; -1 for a colour the theme
     * does not give.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the subclass's hook works on a created activity. The
        // toolbar colours follow later, in onPostCreate.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the primary colour comes from the theme. The -1 tells the subclass that the text
        // colour is not given.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        // inflater and inflateDefault are not used here, and the result is the platform's own.
        return super.onCreateOptionsMenu(menu);
    }
}
