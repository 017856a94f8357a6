/*
 * Supplies the action bar background: every call returns a new drawable of one fixed color,
 * whatever style is passed.
 */
package com.garverex.youssef;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

final class ActionBarThemer {
    // Only the "classic" style exists: a dark translucent bar over the background image.
    Drawable getBackground(Context context, String style) {
        return new ColorDrawable(0xCC202020);
    }
}
