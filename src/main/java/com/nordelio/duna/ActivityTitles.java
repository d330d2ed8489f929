package com.nordelio.duna;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {

    /**
     * The title of the activity at index in R.array.activity_000_classes, from its
     * "<class>_activity_title" string; empty for an index outside the list.
     */
    static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
