package com.garverex.youssef;

import android.content.Context;
import android.content.Intent;

/**
 * The action bar's share provider under the names Audio150265 calls. Public with a public
 * (Context) constructor because ActionBarSherlock builds it by reflection from the menu XML.
 */
public final class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
    public ShareActionProvider(Context context) {
        super(context);
    }

    void a(String shareHistoryFileName) {
        setShareHistoryFileName(shareHistoryFileName);
    }

    void a(Intent shareIntent) {
        setShareIntent(shareIntent);
    }
}
