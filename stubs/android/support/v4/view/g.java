/*
 * Stand-in: the support library's menu item helper under the shrunk name the app was built
 * against. No published jar has this name, so it hands on to MenuItemCompat: the refresh item's
 * collapsible ProgressBar action view is the spinner.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Hides the spinner. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the spinner. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
