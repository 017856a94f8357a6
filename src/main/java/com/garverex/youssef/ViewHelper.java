/*
 * Makes the activity's standard list view fully transparent, both while scrolling and at rest.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ListView;

final class ViewHelper {
    private ViewHelper() {
    }

    // The track list lies over the background image, so it must not paint an opaque cache color
    // while scrolling.
    static void setup(Activity activity) {
        // Throws NullPointerException if the layout has no view with android.R.id.list, so this
        // must run after the content view is set.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setBackgroundColor(Color.TRANSPARENT);
    }
}
