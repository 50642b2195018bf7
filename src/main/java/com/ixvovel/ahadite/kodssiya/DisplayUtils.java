package com.ixvovel.ahadite.kodssiya;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for laying out views.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return true for the large and extra-large screen-size classes
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;

        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the screen width in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
