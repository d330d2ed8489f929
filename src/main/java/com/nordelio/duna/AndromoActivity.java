package com.nordelio.duna;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title and up arrow, and
 * tells the screen the toolbar's colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * -1 stands for a colour that is not known.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int primaryTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views the swatch colours reach are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean created) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * A parent is reachable when the screen lists another activity class of this app.
     */
    static class ParentChecker {

        boolean isReachable(AndromoActivity activity, String style) {
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
