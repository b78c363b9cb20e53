package com.torvevio.libye.elynaapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, shows the action bar with an up
 * button when a parent screen exists, and colours the bar from the theme's toolbar_theme style.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentChecker {
        /**
         * True when the activity's parent class names (package-relative, as in
         * R.array.activity_000_classes) name a class other than its own. The theme name is not used.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String className = activity.getClass().getName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean swatchKnown;
    private int toolbarColor, toolbarTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // The bar and text colours come from the toolbar_theme style.
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme theme = ThemeUtils.loadTheme(this, toolbarTheme);
            toolbarColor = ThemeUtils.getToolbarColor(theme);
            toolbarTextColor = ThemeUtils.getColor(theme, android.R.attr.textColorPrimary, 0);
            swatchKnown = true;
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
            }
        }
    }

    /** Hands the toolbar colours to the subclass once its onCreate has built the controls. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (swatchKnown) {
            onToolbarSwatchReady(toolbarColor, toolbarTextColor);
        }
    }

    /** The up button finishes the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Sets the title shown in the action bar. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the subclass's onCreateOptionsMenu: the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    /** Nothing is kept across configuration changes. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** No ad network here: nothing to load. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's bar and text colours; nothing to do in the base. */
    protected void onToolbarSwatchReady(int colorPrimary, int textColor) {
    }

    /** The screen's title for analytics; there is no analytics here. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics; there is no analytics here. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window itself; not used by the base. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the screen shows one item's details; not used by the base. */
    protected abstract boolean isDetailActivity();

    /** Package-relative class names of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the action bar is shown. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the action bar shows an up button. */
    protected abstract boolean isParentReachable();
}
