/*
 * Builds the app's one fixed dialog: an AlertDialog titled with the app name whose OK button has
 * no listener, so a tap only dismisses it.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

final class DialogFactory {
    private DialogFactory() {
    }

    // Dialog 0 names the app; it has no changing content, so onPrepareDialog leaves it alone.
    static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
