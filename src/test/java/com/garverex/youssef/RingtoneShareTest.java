/*
 * Tests of the context-menu actions on playlist rows: setting a row as ringtone, notification or
 * alarm sound, and sharing it. Menu items are built by hand, with the group id choosing the action
 * and the item id the row. Sound setting runs in SetRingtoneService, whose RINGTONE_SET or ERROR
 * broadcast the receiver from launch records in results; set() waits for one new entry. After each
 * success the default-sound setting is followed into the MediaStore to find the copied file.
 * Refusals are checked by toast text, by missing menu items and by no service being started.
 */
package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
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
    /**
     * Prefix of the service's broadcast actions; RINGTONE_SET or ERROR is appended.
     */
    private static final String SERVICE = "com.garverex.youssef.SetRingtoneService.";
    private Audio150265 activity;
    // The service's results, as the main thread receives them.
    private final List<String> results = new ArrayList<>();

    @Before
    public void launch() {
        activity = Device.launch();
        // Both result actions go through one filter, so results keeps success and failure in the
        // order they arrived.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        activity.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    // Chooses the row's menu item for the type and waits for the service's answer.
    private String set(int type, int row) {
        // The count expected after one more answer: with two results already recorded it waits for
        // a third and returns results.get(2).
        int done = results.size() + 1;
        choose(type, row);
        assertTrue(Device.await(() -> results.size() == done));
        return results.get(done - 1);
    }

    // The MediaStore entry the default sound points at; its file is the copy.
    private Cursor defaultSound(String setting, String flag) {
        // The setting holds a content URI; the query reads the file path and the given type flag
        // from that entry.
        Uri sound = Uri.parse(Settings.System.getString(activity.getContentResolver(), setting));
        Cursor entry = activity.getContentResolver().query(sound, new String[] {Media.DATA, flag}, null, null);
        // The cursor is returned already on its row, and the caller closes it.
        assertTrue(entry.moveToFirst());
        return entry;
    }

    private AudioItem item(int row) {
        return (AudioItem) activity.getListAdapter().getItem(row);
    }

    /**
     * Index of the first row the predicate accepts; rows are read through the list adapter.
     */
    private int row(Predicate<AudioItem> wanted) {
        int i = 0;
        while (!wanted.test(item(i))) {
            i++;
        }
        return i;
    }

    // As the row's context menu item: the group picks the action, the id the row.
    private void choose(int group, int row) {
        // The item id is the row, and the group id passed in selects the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private String toast(int id, int type) {
        // The message is formatted with the name of the sound type.
        return activity.getString(id, activity.getString(type));
    }

    @Test
    public void setsEachTypeFromAnAssetRow() {
        int row = row(AudioItem::isAsset);
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        String[] defaults = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        // Groups 1, 2 and 3 set the ringtone, notification and alarm sound, matching the order of
        // dirs, flags and defaults.
        for (int i = 0; i < 3; i++) {
            assertEquals(SERVICE + "RINGTONE_SET", set(i + 1, row));
            try (Cursor entry = defaultSound(defaults[i], flags[i])) {
                File copy = new File(entry.getString(0));
                // The copy sits directly in the matching public directory on external storage, has
                // content, and has its type flag set to 1 in the MediaStore.
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertTrue(copy.length() > 0);
                assertEquals(1, entry.getInt(1));
            }
        }
    }

    @Test
    public void setsARemoteRowAndReportsAnUnreachableOne() throws Exception {
        byte[] tone;
        try (InputStream in = activity.getAssets().open("Audio150265/soft_chime.wav")) {
            tone = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, which is then read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
        activity.playlist.add(new AudioItem(TrackType.REMOTE_FILE, url, "Remote", "", "", "", ""));
        try {
            assertEquals(SERVICE + "RINGTONE_SET", set(1, activity.playlist.size() - 1));
        } finally {
            server.stop(0);
        }
        try (Cursor entry = defaultSound(Settings.System.RINGTONE, Media.IS_RINGTONE)) {
            // The copied file has the same length as the bytes the server sent.
            assertEquals(tone.length, new File(entry.getString(0)).length());
        }
        assertEquals(SERVICE + "ERROR", set(1, activity.playlist.size() - 1));
    }

    @Test
    public void refusesStreamNoStorageNoPhone() {
        activity.playlist.add(new AudioItem(TrackType.LIVE_STREAM, "http://localhost/live", "Radio", "", "", "", ""));
        // Group 3 on a live stream is refused before anything starts, with a toast naming the
        // alarm sound.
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

        // With external storage removed, setting the notification sound is refused with a toast
        // and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, asset);
        assertEquals(toast(R.string.unable_to_set_no_external_storage, R.string.notification_sound),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void sharesRowAndNowPlaying() {
        // A row with an artist, so the shared text has a parenthesised part.
        int row = row(i -> i.isAsset() && i.getArtist().length() > 0);
        AudioItem item = item(row);
        choose(4, row);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Empty fields are dropped, and the rest are joined as " (artist, album, year)"; for
        // example artist "A", no album and year "Y" give " (A, Y)".
        String known = Stream.of(item.getArtist(), item.getAlbum(), item.getYear())
                .filter(s -> !s.isEmpty()).collect(Collectors.joining(", ", " (", ")"));
        assertEquals("Listening to " + item.getTitle() + known, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Playing the row and then building the options menu must set up the share action for the
        // now-playing track.
        activity.onListItemClick(activity.getListView(), null, row, 0);
        Device.pump();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new MenuBuilder(activity));
        // The menu's chooser model is reached by reflection under the same history file name,
        // "share_history.xml", and its intent must name the playing title.
        Object model = ReflectionHelpers.callStaticMethod(activity.getClassLoader(),
                "com.actionbarsherlock.widget.ActivityChooserModel", "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + item.getTitle()));
    }
}
