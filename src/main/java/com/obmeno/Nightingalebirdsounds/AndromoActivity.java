package com.obmeno.Nightingalebirdsounds;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content and the toolbar up from the hooks that each screen
 * overrides, and tells the screen the toolbar colour once it is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    private static final int AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentResolver {
        /**
         * True when the screen's class names list another of the app's screens before its own,
         * which is then its parent.
         */
        public boolean isReachable(Activity activity, String themeName) {
            // Only these screens carry a list of class names to search.
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] classes = ((AndromoActivity) activity).getParentClassNamesArray();
            String own = activity.getClass().getName();
            for (int i = 0; i < classes.length; i++) {
                // A screen listed first has no parent above it. A screen missing from the list has
                // none either.
                if (own.equals(activity.getPackageName() + "." + classes[i]))
                    return i > 0;
            }
            return false;
        }
    }

    /**
     * Made as the activity is constructed, so it posts to the thread that builds the activity.
     */
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called a moment after the screen is created, when a deferred ad can be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * swatchColor is the toolbar's colour; paletteColor is a colour picked for its content, or -1
     * when there is none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook sets the layout first. The action bar is looked up only after it.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up shows on detail screens and on screens with a parent. With the toolbar off, the
            // bar is hidden instead.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            else
                actionBar.hide();
        }
        // setStatusBarColor exists only from Lollipop (API 21). Older versions keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeHelper.getColor(this, R.attr.colorPrimaryDark));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for no content colour, since no content has been examined yet.
        onToolbarSwatchReady(ThemeHelper.getColor(this, R.attr.colorPrimary), -1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen that is closing within the delay gets no ad load.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning to a screen logs another view.
        Log.d(TAG, "screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
