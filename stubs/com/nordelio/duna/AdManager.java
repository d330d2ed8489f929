/*
 * Stand-in: the ad service is not rebuilt here. It shows no ad and leaves the banner's layout
 * empty.
 */
package com.nordelio.duna;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
