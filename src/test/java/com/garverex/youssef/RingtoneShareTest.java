package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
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

    private int row(Predicate<AudioItem> wanted) {
        ListAdapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (wanted.test((AudioItem) rows.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    // A context menu item as onCreateContextMenu adds it: the group picks the action, the id the row.
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private long broadcasts(String action) {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals(action)).count();
    }

    @Test
    public void setsEachTypeFromAnAssetRow() {
        int row = row(AudioItem::isAsset);
        String name = new File(((AudioItem) activity.getListAdapter().getItem(row)).getUri()).getName();
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] defaults = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int i = 0; i < 3; i++) {
            int done = i + 1;
            choose(i + 1, row);
            assertTrue(Device.await(() -> broadcasts("com.garverex.youssef.SetRingtoneService.RINGTONE_SET") == done));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), name);
            assertTrue(copy.length() > 0);
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(activity.getContentResolver()).getInsertStatements();
            ContentValues entry = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(entry.getAsBoolean(flags[i]));
            String sound = Settings.System.getString(activity.getContentResolver(), defaults[i]);
            assertTrue(sound.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutPhone() {
        // The playlist holds no stream, so the test adds one as a row.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.add(new AudioItem(TrackType.LIVE_STREAM, "http://localhost/live", "Live", "", "", "", ""));
        choose(3, playlist.size() - 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        int asset = row(AudioItem::isAsset);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, asset, asset));
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(1, menu.getItem(i).getGroupId());
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, asset);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void sharesRowAndNowPlaying() {
        int row = row(item -> item.isAsset() && !item.getArtist().isEmpty());
        AudioItem item = (AudioItem) activity.getListAdapter().getItem(row);
        choose(4, row);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String known = Stream.of(item.getArtist(), item.getAlbum(), item.getYear())
                .filter(s -> !s.isEmpty()).collect(Collectors.joining(", "));
        assertEquals("Listening to " + item.getTitle() + " (" + known + ")", sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.onListItemClick(activity.getListView(), null, row, row);
        Device.pump();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        Object model = ReflectionHelpers.callStaticMethod(activity.getClassLoader(),
                "com.actionbarsherlock.widget.ActivityChooserModel", "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        Intent provided = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertTrue(provided.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + item.getTitle()));
    }
}
