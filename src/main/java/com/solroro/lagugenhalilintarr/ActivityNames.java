/*
 * Looks up a screen's title by its position in the activity_000_titles string array. An index
 * outside the array gives an empty string instead of throwing.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Context;

/**
 * Titles of the app's activities; activity_000_titles lists them in the order of
 * activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title at index, or "" when index is out of range.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
