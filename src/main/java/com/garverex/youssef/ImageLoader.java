/*
 * Sets an ImageView's drawable from a resource id, loading it with no theme.
 */
package com.garverex.youssef;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageLoader {
    private ImageLoader() {
    }

    static void setImage(ImageView view, Resources res, int resId) {
        view.setImageDrawable(res.getDrawable(resId, null));
    }
}
