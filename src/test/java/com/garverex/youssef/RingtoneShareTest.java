package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private Audio150265 activity;

    @Before
    public void launch() {
        activity = Device.launch();
    }

    private AudioItem item(int row) {
        return (AudioItem) activity.getListAdapter().getItem(row);
    }

    private int row(Predicate<AudioItem> wanted) {
        int i = 0;
        while (!wanted.test(item(i))) {
            i++;
        }
        return i;
    }

    // As the row's context menu item: the group picks the action, the id the row.
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private String toast(int id, int type) {
        return activity.getString(id, activity.getString(type));
    }

    @Test
    public void setsEachTypeFromAnAssetRow() {
        int row = row(AudioItem::isAsset);
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        String[] defaults = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int i = 0; i < 3; i++) {
            int done = i + 1;
            choose(i + 1, row);
            assertTrue(Device.await(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                    .filter(b -> b.getAction().equals("com.garverex.youssef.SetRingtoneService.RINGTONE_SET"))
                    .count() == done));
            // The default points at a MediaStore entry flagged for the type, whose file is the copy.
            Uri sound = Uri.parse(Settings.System.getString(activity.getContentResolver(), defaults[i]));
            try (Cursor entry = activity.getContentResolver().query(sound, new String[] {Media.DATA, flags[i]}, null, null)) {
                assertTrue(entry.moveToFirst());
                File copy = new File(entry.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertTrue(copy.length() > 0);
                assertEquals(1, entry.getInt(1));
            }
        }
    }

    @Test
    public void refusesStreamNoStorageNoPhone() {
        activity.playlist.add(new AudioItem(TrackType.LIVE_STREAM, "http://localhost/live", "Radio", "", "", "", ""));
        choose(3, activity.playlist.size() - 1);
        assertEquals(toast(R.string.unable_to_set_live_stream, R.string.alarm_sound), ShadowToast.getTextOfLatestToast());

        int asset = row(AudioItem::isAsset);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, asset, 0));
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, asset);
        assertEquals(toast(R.string.unable_to_set_no_external_storage, R.string.notification_sound),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void sharesRowAndNowPlaying() {
        int row = row(i -> i.isAsset() && i.getArtist().length() > 0);
        AudioItem item = item(row);
        choose(4, row);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String known = Stream.of(item.getArtist(), item.getAlbum(), item.getYear())
                .filter(s -> !s.isEmpty()).collect(Collectors.joining(", ", " (", ")"));
        assertEquals("Listening to " + item.getTitle() + known, sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.onListItemClick(activity.getListView(), null, row, 0);
        Device.pump();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new MenuBuilder(activity));
        Object model = ReflectionHelpers.callStaticMethod(activity.getClassLoader(),
                "com.actionbarsherlock.widget.ActivityChooserModel", "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + item.getTitle()));
    }
}
