package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * action bar from the hooks below, hands the toolbar colours to onToolbarSwatchReady and posts
 * onDelayedAdLoad once the screen has started.
 */
public abstract class AndromoActivity extends Activity {
    private static final String TAG = "AndromoActivity";

    /**
     * Created with the activity, so the posted runnable runs on the activity's thread after the
     * current start-up message finishes.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Whether this base colours the status bar with the theme's primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /** A detail screen's up button returns to the screen it was opened from. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the up button may lead to a parent screen named by getParentClassNamesArray. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The screens' class names, relative to the package; the first other than this one is the parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Runs once the screen has started, to load ads without delaying the first draw. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar colours are known; -1 for the secondary means "take it from the toolbar theme". */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before setContentView. A colour of 0 means the attribute did not resolve, and the
        // theme's own status bar colour stays.
        if (getHandleCustomWindowColor()) {
            int primaryColor = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
            if (primaryColor != 0) {
                getWindow().setStatusBarColor(primaryColor);
            }
        }
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // Up shows for a detail screen, or when a parent other than this screen is
                // reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || getParentClassName() != null);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primaryColor = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
        // -1 stands for "no colour": an unresolved primary (0) is passed as -1 too.
        onToolbarSwatchReady(primaryColor != 0 ? primaryColor : -1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
        // Posted rather than called, so ad loading waits until onStart and the rest of the
        // start-up have run.
        adHandler.post(delayedAdLoad);
    }

    @Override
    protected void onStop() {
        // A screen stopped before the post runs loads no ads; each onStart posts again.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu the screen has inflated; with tintIcons the item icons take the
     * toolbar theme's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.extractColor(ThemeUtils.loadTheme(this, theme));
                for (int i = 0; i < menu.size(); i++) {
                    Drawable icon = menu.getItem(i).getIcon();
                    if (icon != null) {
                        // mutate() keeps the tint on this icon only, not on other users of the
                        // same drawable's shared state.
                        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parentClassName = getParentClassName();
            // A detail screen only finishes and so returns to its opener. Any other screen starts
            // its parent with CLEAR_TOP, which brings an existing parent forward and closes the
            // screens above it, then finishes.
            if (!isDetailActivity() && parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hands the screen's own object across a configuration change. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final: screens override onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** The full class name of the parent screen when it is reachable, else null. */
    private String getParentClassName() {
        if (isParentReachable()) {
            String namespace = getPackageName() + ".";
            for (String className : getParentClassNamesArray()) {
                // Entries naming this very screen are skipped, so a screen is never its own
                // parent. With package "p" and {"Main", "Detail"}, Main gets "p.Detail" and Detail
                // gets "p.Main". An empty array, or one naming only this screen, gives null.
                if (!getClass().getName().equals(namespace + className)) {
                    return namespace + className;
                }
            }
        }
        return null;
    }
}
