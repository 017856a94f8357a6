/*
 * Static helpers an activity uses for its theme, its action bar background, a fallback title and
 * menu handling. None of them keeps state.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

final class ShareHelper {
    private ShareHelper() {
    }

    // The theme the manifest gives the app.
    static int getTheme(Context context) {
        // Zero when the manifest sets no application theme.
        return context.getApplicationInfo().theme;
    }

    static void setBackground(ActionBar actionBar, Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }

    // The app's name is what is shared when no track is known; every theme uses the same name.
    static String getAppTitle(Context context, int theme) {
        return context.getString(R.string.app_name);
    }

    // The screen's menu holds no item of this helper's own (no home or up item is enabled), so
    // every item goes on to the superclass.
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
