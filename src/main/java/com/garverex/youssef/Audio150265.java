/*
 * Presents one playlist of audio tracks in a list screen and remote-controls playback that runs in
 * a bound AudioService, with downloads handled by a bound AudioCacheService. Taps, list clicks and
 * context or options menu choices become intents started on those services. Three broadcast
 * receivers registered in onStart feed state, position, title and playlist-manager results back
 * into the seek bar, buttons, title and list. The playlist is loaded, expanded or saved by
 * Audio150265_PlaylistManager, with the object handed over through that class's static setPlaylist
 * and getPlaylist. Shuffle and repeat modes persist in a shared preferences file, and binding and
 * registration made in onStart are undone in onStop.
 */
package com.garverex.youssef;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio150265 extends SherlockListActivity implements
	View.OnClickListener
{
	/**
	 * Stays -1 until onCreate asks ShareHelper for the current theme; the value is then passed to
	 * ShareHelper.getAppTitle when share text falls back to the app title.
	 */
	int actionBarTheme = -1;
	/**
	 * Null whenever the cache service is not connected; then isCached answers false and the
	 * download and delete menu cases start AudioCacheService with intents instead of calling it
	 * directly.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Null until the playback connection supplies it and again after onDestroy, so nearly every
	 * use is guarded by a null check.
	 */
	AudioService audioService;
	/**
	 * The same connection object is used by onStart and playTrackAt to bind and by onStop to
	 * unbind, so both must stay this one instance.
	 */
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(
		this);
	private AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(
		this);

	/**
	 * Handler bound to the thread that created the activity; metadata callbacks post their dialog
	 * actions through it so views are touched only there.
	 */
	private final Handler uiHandler = new Handler();
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * These flags gate both which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on groups 1, 2, 3 and 4.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Compared against an item URI by isNewHtml to skip a repeat live-stream fetch; saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastHtml;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
	 * restored in onCreate.
	 */
	int scrollY;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	/**
	 * The activity's own playlist, which may or may not be the object the service plays;
	 * isPlayingCurrentPlaylist decides by isSameAs.
	 */
	Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * List view state taken from the restore bundle and applied once in onResume, then set back to
	 * null.
	 */
	private Parcelable listState;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
	 * can restore the title.
	 */
	String statusText;
	/**
	 * Added to list positions to get playlist indices and subtracted again when the options menu
	 * scrolls to the current track.
	 */
	private int listOffset;
	/**
	 * Non-null only while the options menu holds a refresh action; progress display waits on it
	 * through showProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed; onCreateOptionsMenu then shows it.
	 */
	private boolean showProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private boolean ringtoneEnabled = true;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private SourceType sourceType = SourceType.STREAM;
	/**
	 * One toast reused by showToast so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding stops a second bindService while a bind is in flight; onStop clears both
	 * flags after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The fetch currently running for the info dialog; cancelled in onDestroy and cleared by
	 * showTrackInfo when a result arrives.
	 */
	MetadataTask pendingMetadataTask;
	/**
	 * Item whose info is being fetched; saved as "GettingTrackInfo" so a recreated activity knows
	 * a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	CacheStore playlistLoadTask;
	boolean showingTrackInfo;
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	private static boolean playbackSetting = true;
	/**
	 * Static, so every instance of the activity shares one themer.
	 */
	private static ActionBarThemer themer = new ActionBarThemer();
	/**
	 * Drives BlinkRunnable while playback is paused; started by startProgressTimer and halted by
	 * stopProgressTimer.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable(this));
	private int lastRotation = -1;
	/**
	 * Posted on the seek bar one second after refreshPlayerControls sees the service playing.
	 */
	Runnable progressRunnable = new ProgressUpdater(this);
	private boolean showShareAction = true;
	private MetadataTask songInfoTask;
	boolean cacheServiceBound;
	/**
	 * When true, applyPlaylistToList may start the first track once the service is connected, then
	 * clears the flag.
	 */
	boolean playlistNeedsSync;

	boolean stateRestored = false;
	/**
	 * Which of the two blink states BlinkRunnable applies next while paused.
	 */
	boolean blinkShowTime = true;
	
	/**
	 * Builds the share text for one item. With a title, any artist, album and year follow in
	 * parentheses in that order: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)". Without a title the URI alone is used, or an empty label. The label is always
	 * wrapped in the listening_to string, so even a null item yields that string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";
		if (item != null)
		{
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				label = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					label += " (";
					// Artist, Album, Year
					if (hasArtist)
					{
						label += artist;
						if (hasAlbum)
						{
							label += ", " + album;
						}
						if (hasYear)
						{
							label += ", " + year;
						}
					}
					// Album, Year
					else if (hasAlbum)
					{
						label += album;
						if (hasYear)
						{
							label += ", " + year;
						}
					}
					// Year
					else if (hasYear)
					{
						label += year;
					}
					label += ")";
				}
				// The URI is appended only in the titled branch and only when the item says it
				// includes it, after one space.
				if (item.includesUri())
				{
					if (label.length() > 0)
					{
						label += " ";
					}
					label += item.getUri();
				}
			}
			else
			{
				// No title: the label is the URI, with null or empty URIs becoming an empty label.
				String uri = item.getUri();
				if (uri == null || uri.length() <= 0)
				{
					uri = "";
				}
				else
				{
					uri = item.getUri();
				}
				label = uri;
			}
		}
		return this.getString(R.string.listening_to, label);
	}

	/**
	 * Checks run in a fixed order, each failure ending in a long toast: external storage mounted,
	 * playlist present, index valid, not a live stream, and for the ringtone type a phone radio.
	 * When all pass, SetRingtoneService is started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist
					.getItem(position) : null;
				if (item != null)
				{
					if (item.getTrackType().isLiveStream())
					{
						String typeStr = getRingtoneTypeName(type);
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								typeStr), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A device with no phone radio cannot take a ringtone, but notification
						// and alarm sounds still go through.
						if (!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
							setRingtoneIntent
								.putExtra(
									"com.garverex.youssef.SetRingtoneService.AUDIO_ITEM",
									item);
							setRingtoneIntent.putExtra(
								"com.garverex.youssef.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
							setRingtoneIntent.putExtra(
								"com.garverex.youssef.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(setRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// getRingtoneTypeName throws for any type other than the three RingtoneManager
			// constants, so callers must pass only those.
			String typeStr = getRingtoneTypeName(type);
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					typeStr), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file if it is no older than maxAge
	 * milliseconds. onCreate passes 0 or 86,400,000 (24 × 60 × 60 × 1000, one day). The outcome
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistManagerLoad(long maxAge)
	{
		Intent loadIntent = new Intent(
			"com.garverex.youssef.Audio150265.PlaylistManager.action.LOAD", null, this,
			Audio150265_PlaylistManager.class);
		loadIntent
			.putExtra(
				"com.garverex.youssef.PlaylistManager.extra.FILENAME",
				"Audio150265_playlist.json");
		loadIntent
			.putExtra(
				"com.garverex.youssef.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	/**
	 * Shows the current playlist: a TrackListAdapter is created on first use and given the new
	 * playlist afterwards. The saved scroll position written by saveListPosition is then restored.
	 * When a sync is pending and the service is connected, the first track starts if the service
	 * has a pending play, or if it is stopped on a different playlist.
	 */
	final void applyPlaylistToList(ListView listView)
	{
		if (listView != null)
		{
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null)
			{
				setListAdapter(new TrackListAdapter(this, playlist));
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter)listAdapter;
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// restore the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Index and pixel offset come from the activity-private preferences, so they
				// default to the top of the list on first run.
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}
			if (playlistNeedsSync && this.playlist != null
				&& this.audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(this.audioService
					.getPlaylist());
				if (audioService.hasPendingPlay()
					|| (this.audioService.isStopped() && !samePlaylist))
				{
					playTrackAt(0);
				}
				// Cleared inside the check so the automatic start happens at most once per
				// request.
				playlistNeedsSync = false;
			}
		}
	}

	// fills the track info dialog fields from the item and its stream
	// metadata
	void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// With real metadata the stream's song title is placed after a blank line, e.g. "Station"
		// and "Song" give "Station", two line breaks, "Song". A nonzero status reads as online,
		// and listener counts and bitrate follow on separate lines.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + newline + newline
					+ metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					metadata.getCurrentListeners(),
					metadata.getUniqueListeners()))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.getPeakListeners()))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners,
					metadata.getMaxListeners()))
				.append(newline)
				.append(getString(R.string.metadata_bitrate,
					metadata.getBitrate()))
				.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides those three sections
		// for every track shown through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	// posts the track info display to the UI thread
	final void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Clearing these before posting means a later onSaveInstanceState no longer records a
		// fetch in progress.
		pendingMetadataTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new ShowTrackInfoAction(this, item, metadata));
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * for SHUFFLE. The service's copy is left unshuffled when it is synced with the activity's.
	 * The mode name is written to the shared preferences that getPlaylistMode reads, and a toast
	 * appears only for non-empty text; menu selections pass null.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService
			.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				// synchronized playlist will already be shuffled
				if (playlist == null ? true : !servicePlaylist
					.isSyncedWith(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// This named preferences file holds the two modes; list position uses the separate
		// activity-private preferences.
		SharedPreferences prefs = getSharedPreferences(
			"com.garverex.youssef.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE",
					mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Unknown modes fall back to the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the indicator and
	 * persists the name as "REPEAT_MODE". Unlike shuffle, no reordering is needed.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
			"com.garverex.youssef.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",
					mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The pause button shows only when playback is running and the service holds this activity's
	 * playlist; otherwise play shows. A track playing from another playlist therefore still shows
	 * play here.
	 */
	final void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean show = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// whether the given uri has already been downloaded to the cache
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null input is never new. Dialog 3 passes the item URI, so asking again for the same URI
	 * skips the network fetch.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Moves the playlist to position and makes the service play it. Its playlist is replaced and
	 * resume is turned off before the play intent carries TRACK_INDEX. The item comes from the
	 * list adapter, so applyPlaylistToList must have set one. If the service is not bound yet it
	 * is bound through the same intent; otherwise the controls are refreshed at once.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		ListAdapter listAdapter = this.getListAdapter();
		AudioItem item = (AudioItem)listAdapter.getItem(position);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.syncState();
			audioService.setResumeEnabled(false);
			Intent playServiceIntent = new Intent(
				audioService.getPlayAction(), null, this,
				audioService.getClass());
			playServiceIntent.putExtra(
				"com.garverex.youssef.extra.TRACK_INDEX", position);
			startService(playServiceIntent);
			// let audio service set text after playback starts
			trackTitleView = null;
			// serviceBinding is set before bindService so onStart will not bind a second time
			// while this connects.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playServiceIntent, audioServiceConnection,
					BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerControls();
			}
		}
	}

	/**
	 * Hands the service the user's playlist while keeping the track the service is on. If the
	 * service holds another playlist object with the same contents, its current track is found in
	 * the user's playlist. The lookup tries the service index first, then the item, then the
	 * item's URI, and the match becomes the user's current index. A playlist with different
	 * contents returns early and leaves the service untouched.
	 */
	final void syncPlaylistWithService(Playlist userPlaylist)
	{
		if (audioService != null && userPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareSync();
				if (servicePlaylist != this.playlist)
				{
					if (!servicePlaylist.isSameAs(userPlaylist))
					{
						return;
					}
					int servicePos = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but the item there is not the one playing,
					// perhaps after a reshuffle. The current item is looked up and, if found at 7,
					// the user playlist's index becomes 7.
					if (servicePos == -1
						|| !AudioItem.isSame(servicePlaylist
							.getItem(servicePos), audioService
							.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							servicePos = userPlaylist
								.indexOfItem(serviceItem);
							if (servicePos == -1)
							{
								servicePos = userPlaylist
									.indexOfUri(serviceItem
										.getUri());
							}
						}
						else
						{
							servicePos = -1;
						}
					}
					// An index of -1, from a failed lookup or no current item, leaves the user's
					// current index as it was.
					if (userPlaylist.isValidIndex(servicePos))
					{
						userPlaylist.setCurrentIndex(servicePos);
					}
				}
				// Player state is copied even when both fields already refer to the same playlist
				// object.
				userPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(userPlaylist);
			audioService.syncState();
		}
	}

	/**
	 * The toast is created once with empty text and reused, so repeated taps update one message
	 * instead of queuing several.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeStr = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
					+ type);
		}
		return typeStr;
	}

	/**
	 * The view is looked up lazily and cached; if the lookup fails, nothing is shown.
	 */
	private void setTimeTotal(String label)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(label);
		}
	}

	/**
	 * Same lazy lookup as setTimeTotal; the cached view survives onStop, unlike the seek bar.
	 */
	final void setTimeCurrent(String label)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(label);
		}
	}

	/**
	 * Builds an empty template playlist with this playlist's name, modes and owner and hands it to
	 * the manager through its static setter. An EXPAND intent then carries the resource array ids
	 * for files, titles, descriptions and track types, the file name, and a save-afterwards
	 * request. The result arrives as PLAYLIST_EXPANDED, and the spinner shows until then. If the
	 * builder returns null, the current playlist is shown instead.
	 */
	final void requestPlaylistExpand()
	{
		Intent expandIntent = new Intent(
			"com.garverex.youssef.Audio150265.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio150265_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist tempPlaylist = builder.setName("Audio150265/playlist_616365_631726_150265").setType(PlaylistType.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName()).build();
		if (tempPlaylist != null)
		{
			Audio150265_PlaylistManager.setPlaylist(tempPlaylist);
			expandIntent
				.putExtra(
					"com.garverex.youssef.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio150265_track_files);
			expandIntent
				.putExtra(
					"com.garverex.youssef.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio150265_track_titles);
			expandIntent
				.putExtra(
					"com.garverex.youssef.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio150265_track_descriptions);
			expandIntent
				.putExtra(
					"com.garverex.youssef.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio150265_track_types);
			expandIntent
				.putExtra(
					"com.garverex.youssef.PlaylistManager.extra.FILENAME",
					"Audio150265_playlist.json");
			expandIntent
				.putExtra(
					"com.garverex.youssef.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(expandIntent);
			showPlaylistProgress();
		}
		else
		{
			Toast.makeText(this,
				R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			applyPlaylistToList(getListView());
		}
	}

	/**
	 * statusText is set before the view check so the title survives recreation even when the view
	 * is absent.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The stored name defaults to "OFF". Enum.valueOf never returns null and throws on an unknown
	 * name, so the fallback to the playlist or service runs only when no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.garverex.youssef.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.garverex.youssef.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = PlaylistMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first visible row and the pixel offset of its top edge. If row 12 is partly
	 * scrolled off by 30 pixels, it stores 12 and -30, and applyPlaylistToList restores this with
	 * setSelectionFromTop. The player state name and current index go into the same file.
	 */
	private void saveListPosition()
	{
		// Remember position of list view
		int index = getListView().getFirstVisiblePosition();
		View listItem = getListView().getChildAt(0);
		int top = listItem == null ? 0 : listItem.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", index);
				prefsEditor.putInt("listTop", top);
				if (playlist != null)
				{
					prefsEditor.putString("playerState", playlist
						.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * True only when both the service and a local playlist exist and the service's playlist has
	 * the same contents; receivers and controls use it to ignore another playlist's playback.
	 */
	final boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	// stops blinking the current time and leaves it visible
	private void stopProgressTimer()
	{
		if (progressTimer != null && timeCurrentView != null)
		{
			ProgressTimer timer = progressTimer;
			// Removing the pending runnable halts the blink, and forcing the view visible keeps
			// the time from staying hidden in its off phase. Nothing happens while timeCurrentView
			// is null.
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneService()
	{
		// Defaults to true, so an unavailable telephony manager still counts as having a phone.
		boolean hasService = true;
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyMgr != null
			&& telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasService = false;
		}
		return hasService;
	}

	/**
	 * Chooses the share text in priority order. First comes the service's now-playing text, unless
	 * it equals the no_track string, followed by the current item's URI when it includes one. Next
	 * comes the label of the local playlist's current item, and last the app title. The intent is
	 * plain text with that string as EXTRA_TEXT.
	 */
	private Intent buildShareIntent()
	{
		Intent result = null;
		String shareText = "";
		if (audioService != null && audioService.hasTrack())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
				&& !title.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				if (item.includesUri())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += item.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			shareText = buildTrackLabel(playlist.getCurrentItem());
		}
		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ShareHelper.getAppTitle(
				this, actionBarTheme));
		}
		result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, shareText);
		return result;
	}

	/**
	 * Swaps the refresh action for an indeterminate progress view. If the options menu has not
	 * been built yet, the request is remembered and carried out in onCreateOptionsMenu.
	 */
	private void showPlaylistProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem
				.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgressWhenReady = false;
		}
		else
		{
			showProgressWhenReady = true;
		}
	}

	/**
	 * Resets both the seek bar and the elapsed-time label to zero, e.g. after a Stopped broadcast.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	/**
	 * Also clears the deferred request, so a menu built later will not show a stale spinner.
	 */
	final void hidePlaylistProgress()
	{
			if (refreshMenuItem != null)
			{
				refreshMenuItem.setActionView(null);
			}
			showProgressWhenReady = false;
	}

	// Without a cache service the context menu falls back to intents that start it.
	final void onCacheServiceLost()
	{
		audioCacheService = null;
	}

	/**
	 * Shows the no_track text only when no service is connected or the service has no track.
	 */
	final void updateNoTrackInfo()
	{
		if (audioService == null || !audioService.hasTrack())
		{
			setTrackTitle(getString(R.string.no_track));
		}
	}

	static void logPlayerState()
	{
		Log.d("Audio150265", "player state requested, playback setting "
			+ playbackSetting);
	}

	static boolean getPlaybackSetting()
	{
		return playbackSetting;
	}

	// if the player is running we want to see seekbar, track info and
	// player state
	final void refreshPlayerControls()
	{
		// refresh seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && this.isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is fetched from the service only after playTrackAt or onStop has
					// dropped the cached view, leaving later text to the NOW_PLAYING_TEXT_CHANGED
					// broadcast.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 from the service means the position is unknown, shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTimeTotal(TimeFormatter.format(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying())
					{
						// Schedules progressRunnable once, one second ahead, on the seek bar's
						// message queue.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar
					.setOnSeekBarChangeListener(new SeekBarListener(
						this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// if the player is stopped or not already running then
				// the seekbar isn't enabled
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts, since the intent carries only the file name.
	 */
	final void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.garverex.youssef.Audio150265.PlaylistManager.action.SAVE", null, this,
			Audio150265_PlaylistManager.class);
		saveIntent.putExtra(
			"com.garverex.youssef.PlaylistManager.extra.FILENAME",
			"Audio150265_playlist.json");
		Audio150265_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	// starts blinking the current time unless it already blinks
	final void startProgressTimer()
	{
		if (progressTimer != null)
		{
			ProgressTimer timer = progressTimer;
			// The running flag keeps a second call from queuing a second copy of the blink
			// runnable.
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.runnable, timer.delay);
				timer.running = true;
			}
		}
	}

	/**
	 * Reads both modes from preferences so the indicators match what was persisted, not only the
	 * in-memory playlist.
	 */
	private void updateModeIndicators()
	{
		// initialize playlist mode display
		PlaylistMode playlistMode = getPlaylistMode();
		updateShuffleIndicator(playlistMode);
		// initialize repeat mode display
		RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and starts its current track, or index 0
	 * without a playlist. Prev and next go to the service only while it plays this playlist;
	 * otherwise they just move the local current index and redraw the list without playing. The
	 * shuffle box toggles between SEQUENTIAL and SHUFFLE. The repeat box cycles OFF to ONE_TRACK
	 * to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.syncState();
					Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
					serviceIntent.putExtra(
						"com.garverex.youssef.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent
						.putExtra(
							"com.garverex.youssef.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null,
						this,
						audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(
						audioService.getStopAction(), null,
						this,
						audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (this.isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)this
						.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter)this
						.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item id holds the list position and the group id chooses the action, so position
	 * plus listOffset is the playlist index. Groups 1 to 3 set a ringtone, notification or alarm
	 * sound, 4 shares, 6 opens track info, and 14 and 15 play. 16 and 17 pause or stop only the
	 * service's current track, 11 and 12 download with or without autoplay, 13 cancels a download,
	 * 18 restarts one and 19 deletes cached audio.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = false;
		if (item.getItemId() != -1)
		{
			// onCreateContextMenu stores info.position as the item id, so the offset is added here
			// only once.
			int position = listOffset + item.getItemId();
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						setRingtoneFromItem(position,
							RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						setRingtoneFromItem(position,
							RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						setRingtoneFromItem(position,
							RingtoneManager.TYPE_ALARM);
					}
					break;
				case 14:
					playTrackAt(position);
					break;
				case 15:
					playTrackAt(position);
					break;
				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist
								.getItem(position);
							if (shareItem != null)
							{
								String shareText = this
									.buildTrackLabel(shareItem);
								if (shareText.length() == 0)
								{
									shareText = this
										.getString(
											R.string.listening_to,
											ShareHelper.getAppTitle(
												this,
												actionBarTheme));
								}
								shareIntent = new Intent(
									Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
									Intent.EXTRA_TEXT,
									shareText);
							}
							else
							{
								Toast
									.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem trackItem = playlist
							.getItem(position);
						if (trackItem != null)
						{
							trackItem.getTrackType().isLiveStream();
							// Dialog 3 is the progress dialog; onPrepareDialog reads
							// pendingTrackItem to decide how to fetch the info.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 16:
					// Pause and stop act only when the chosen row is the service's current track
					// in this same playlist; other rows are ignored.
					if (audioService != null
						&& playlist != null
						&& playlist
							.isSameAs(audioService
								.getPlaylist())
						&& playlist
							.isCurrentIndex(position))
					{
						audioService.syncState();
						audioService
							.setResumeEnabled(false);
						Intent serviceIntent = new Intent(
							audioService
								.getPauseAction(),
							null, this,
							audioService
								.getClass());
						startService(serviceIntent);
					}
					break;
				case 17:
					if (audioService != null
						&& playlist != null
						&& playlist
							.isSameAs(audioService
								.getPlaylist())
						&& playlist
							.isCurrentIndex(position))
					{
						audioService.syncState();
						audioService
							.setResumeEnabled(false);
						Intent serviceIntent = new Intent(
							audioService
								.getStopAction(),
							null, this,
							audioService
								.getClass());
						startService(serviceIntent);
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem downloadItem = playlist
							.getItem(position);
						if (downloadItem != null
							&& downloadItem.isDownloadable()
							&& !downloadItem.getTrackType()
								.isLiveStream())
						{
							// Without a bound cache service, a DOWNLOAD intent carrying the URI
							// and AUTOPLAY starts the service, and the break skips the direct call
							// that would dereference null.
							if (audioCacheService == null)
							{
								Intent intent = new Intent(
									"com.garverex.youssef.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.garverex.youssef.extra.FROM_URI",
									downloadItem.getUri());
								intent.putExtra(
									"com.garverex.youssef.extra.AUTOPLAY",
									true);
								startService(intent);
								break;
							}
							audioCacheService.startDownload(
								downloadItem.getUri(),
								false, true);
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem downloadItem = playlist
							.getItem(position);
						if (downloadItem != null
							&& downloadItem.isDownloadable()
							&& !downloadItem.getTrackType()
								.isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent(
									"com.garverex.youssef.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.garverex.youssef.extra.FROM_URI",
									downloadItem.getUri());
								intent.putExtra(
									"com.garverex.youssef.extra.AUTOPLAY",
									false);
								startService(intent);
								break;
							}
							audioCacheService.startDownload(
								downloadItem.getUri(),
								false, false);
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem downloadItem = playlist
							.getItem(position);
						if (downloadItem != null)
						{
							audioCacheService
								.cancelDownload(downloadItem.getUri());
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						// For the row that is playing now, playback is rewound to 0 and, if the
						// cache service is bound, its download restarts from 0. For any other row
						// only the download restarts, and only with a bound cache service.
						boolean resetProgress = playlist
							.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						boolean updateAdapter = false;
						if (resetProgress)
						{
							audioService.syncState();
							audioService
								.setResumeEnabled(false);
							audioService
								.seekTo(0);
							if (audioCacheService != null)
							{
								String fromUri = playlist
									.getUriAt(position);
								audioCacheService
									.restartDownload(fromUri,
										0);
							}
							updateAdapter = true;
						}
						else if (audioCacheService != null)
						{
							String fromUri = playlist
								.getUriAt(position);
							audioCacheService.restartDownload(
								fromUri,
								0);
							updateAdapter = true;
						}
						if (updateAdapter)
						{
							BaseAdapter adapter = (BaseAdapter)this
								.getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem deleteItem = playlist
							.getItem(position);
						if (deleteItem != null)
						{
							// Delete mirrors the download cases: an intent when the cache service
							// is unbound, a direct call otherwise.
							if (audioCacheService == null)
							{
								Intent intent = new Intent(
									"com.garverex.youssef.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.garverex.youssef.extra.FROM_URI",
									deleteItem.getUri());
								startService(intent);
							}
							else
							{
								audioCacheService
									.deleteCache(deleteItem.getUri());
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly, skipping result =
					// true.
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets up views first: the controls stub, listeners, action bar background, context menu
	 * registration and background image. Saved state is restored next, then the playlist is
	 * obtained. If the manager is idle, an expandable playlist is loaded asynchronously and a
	 * fixed one is built at once. If the manager is already running, only its progress is shown,
	 * since its broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// add music controls
		ViewStub inflatedControls = (ViewStub)findViewById(R.id.music_controls);
		if (inflatedControls != null)
		{
			inflatedControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
			inflatedControls.setInflatedId(View.NO_ID);
			View controlsView = inflatedControls.inflate();
			if (controlsView == null)
			{
				inflatedControls.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView)controlsView
					.findViewById(R.id.track_title);
				if (titleView != null)
				{
					try
					{
						String hexColor;
						// A short form such as "#abc" would have each digit doubled to "#aabbcc".
						// This string has length 7, so the default branch uses it as is.
						if ("#bebebe".charAt(0) == '#')
						{
							int len = "#bebebe".length();
							switch (len)
							{
								// short form: each digit is doubled
								case 4:
								case 5:
									hexColor = "#";
									for (int c = 1; c < "#bebebe"
										.length(); c++)
									{
										char digit = "#bebebe"
											.charAt(c);
										hexColor += digit;
										hexColor += digit;
									}
									break;
								// full form
								default:
									hexColor = "#bebebe";
							}
						}
						else
						{
							hexColor = "#bebebe";
						}
						// parseColor throws IllegalArgumentException for an unparsable string; the
						// catch leaves the layout's color in place.
						titleView.setTextColor(Color
							.parseColor(hexColor));
					}
					catch (IllegalArgumentException e)
					{
						;
					}
				}
			}
		}
		// music controls buttons
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		// indicator boxes
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		// detect current theme
		if (actionBarTheme == -1)
		{
			actionBarTheme = ShareHelper.getTheme(this);
		}
		// action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ShareHelper.setBackground(actionBar,
				themer.getBackground(this, "classic"));
		}
		// Register the ListView for Context menu
		ListView listView = getListView();
		registerForContextMenu(listView);
		// Load background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.setImage(backgroundImage, this.getResources(),
				R.drawable.audio150265_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
		{
			frostingView.setBackgroundColor(2134061875);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
				.getBoolean("ShowingTrackInfo");
			// lastHtml must be restored or onPrepareDialog() will fetch
			// the web page again
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
				.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was under way, which forces the load below to
			// use max age 0.
			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
				.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
				.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			showProgressWhenReady = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
				.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
				.getBoolean("PlaylistIsExpandable");
		}
		// Reset on every create, so restart-time automatic play happens only when another path
		// sets it.
		playlistNeedsSync = false;
		if (!Audio150265_PlaylistManager.isRunning(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable)
			{
				needRefreshAction = true;
				// load immediately while track info is shown or being
				// fetched, otherwise accept a saved playlist up to a day old
				long maxAgeMillis = showingTrackInfo
					|| gettingTrackInfo ? 0 : 24 * 60
					* 60 * 1000;
				startPlaylistManagerLoad(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from resources and shown
				// immediately, so no manager broadcast is awaited.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setName("Audio150265/playlist_616365_631726_150265").setContext(this)
					.setType(PlaylistType.AUTOMATIC).setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName()).build();
				applyPlaylistToList(listView);
				updateModeIndicators();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// With a restored bundle the saved expandable and refresh flags are kept; only a
				// fresh start asks Playlist again.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = this.playlistExpandable;
			}
			if (Audio150265_PlaylistManager.isExpanding(this))
			{
				showPlaylistProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onActivityCreate(
			this,
			(LinearLayout)findViewById(R.id.contentLayout));
		ViewHelper.setup(this);
		// The rotation at creation is stored in lastRotation.
		Display display = ((WindowManager)this
			.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Adds a header with the track title and one entry per enabled action, each with the raw list
	 * position as its item id. The ringtone entry also requires a phone radio. Nothing is added
	 * for positions outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem listItem = playlist.getItem(position);
			if (listItem != null)
			{
				menu.setHeaderTitle(listItem.getTitle());
				menu.add(6,
					info.position, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1,
					info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2,
					info.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3,
					info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4,
					info.position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory, and 3 is the indeterminate progress shown while track
	 * info is fetched, which can be cancelled. Dialog 2 is the info display; its view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(
					this);
				dialog = progressDialog;
				progressDialog
					.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
					.setOnCancelListener(new ProgressCancelAction(
						this));
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new OkAction(this))
					.setOnCancelListener(
						new CancelAction(this)).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share intent is built when the menu is created, so it reflects the track playing at that
	 * moment. The refresh action is kept only when needRefreshAction is set, and a deferred
	 * progress request is applied once refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (!showShareAction)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem
					.getActionProvider();
				if (actionProvider != null)
				{
					// keep list of target apps
					actionProvider
						.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction)
		{
			refreshMenuItem = menu
				.findItem(R.id.refresh);
			if (showProgressWhenReady)
			{
				showPlaylistProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels an unfinished metadata fetch with interruption and drops image drawables so the
	 * activity's views release their bitmaps.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onActivityDestroy(this);
		super.onDestroy();
		// pendingMetadataTask might be running, cancel it
		if (pendingMetadataTask != null)
		{
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative adjusted positions are ignored; others start playback of that playlist index.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int adjusted = listOffset + position;
		if (adjusted >= 0)
		{
			// Play the track the user clicked
			playTrackAt(adjusted);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Shuffle entries leave result false on purpose, so ShareHelper and the superclass still see
	 * the item. Refresh saves the scroll position before expanding so applyPlaylistToList can
	 * restore it afterwards. Go-to-current scrolls to the service's current index minus listOffset
	 * and shows a toast when nothing of this playlist plays.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
			case R.id.refresh:
				saveListPosition();
				this.requestPlaylistExpand();
				result = true;
				break;
			case R.id.share:
				Intent shareIntent = this.buildShareIntent();
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int current = isPlayingCurrentPlaylist() ? audioService
						.getPlaylist().getCurrentIndex() : -1;
					if (current != -1)
					{
						getListView().setSelection(current - listOffset);
						result = true;
						break;
					}
				}
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				result = false;
				break;
		}
		if (result || ShareHelper.handleOptionsItem(this, item)
			|| super.onOptionsItemSelected(item))
		{
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		LifecycleHelper.onActivityPause(this);
		super.onPause();
		// save list position for return visit
		this.saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each of five sections is hidden or shown with its heading and divider,
	 * depending on whether its text is empty. For dialog 3 a fetch is chosen by item type. A live
	 * stream gets MetadataAsyncTask on its URI, unless that URI matches lastHtml. An asset gets
	 * AudioMetadataTask on an opened descriptor, and anything else gets RemoteMetadataTask on its
	 * URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title header used
				TextView titleTextView = (TextView)trackInfoView
					.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle == null
						|| trackInfoTitle.length() <= 0)
					{
						titleTextView
							.setText(this
								.getString(R.string.track_has_no_title));
					}
					else
					{
						titleTextView
							.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
					.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView
					.findViewById(R.id.artist_text);
				if (trackInfoArtist == null
					|| trackInfoArtist.length() <= 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView
							.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView
							.setText(trackInfoArtist);
						artistTextView
							.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView
					.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
					.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView
					.findViewById(R.id.album_text);
				if (trackInfoAlbum == null
					|| trackInfoAlbum.length() <= 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView
							.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView
							.setText(trackInfoAlbum);
						albumTextView
							.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView
					.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
					.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView
					.findViewById(R.id.year_text);
				if (trackInfoYear == null
					|| trackInfoYear.length() <= 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView
							.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView
							.setText(trackInfoYear);
						yearTextView
							.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView
					.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
					|| trackInfoShoutcast.length() <= 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading
							.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine
							.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView
							.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading
							.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine
							.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView
							.setText(trackInfoShoutcast);
						shoutcastTextView
							.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView
					.findViewById(R.id.description_text);
				if (trackInfoDescription == null
					|| trackInfoDescription.length() <= 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading
							.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine
							.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText
							.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading
							.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine
							.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText
							.setText(trackInfoDescription);
						descriptionText
							.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// restoring it earlier would have no height to scroll into.
						ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView
								.post(new ScrollAction(
									this,
									scrollView));
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem targetItem = pendingTrackItem;
			if (targetItem != null)
			{
				// live streams get their info from the stream's status page
				if (targetItem.getTrackType().isLiveStream())
				{
					if (this.isNewHtml(targetItem
						.getUri()))
					{
						pendingTrackItem = targetItem;
						MetadataCallback callback = new MetadataCallback(
							this, targetItem);
						MetadataAsyncTask metadataTask = new MetadataAsyncTask(
							callback);
						pendingMetadataTask = metadataTask;
						metadataTask.execute(targetItem.getUri());
					}
					else
					{
						showTrackInfo(targetItem,
							TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = targetItem;
					TrackInfoCallback callback = new TrackInfoCallback(
						this, targetItem);
					if (targetItem.isAsset())
					{
						AudioMetadataTask assetTask = new AudioMetadataTask(
							callback);
						pendingMetadataTask = assetTask;
						try
						{
							// The asset path joins the playlist folder and the file with a slash,
							// e.g. folder "audio" and "a.mp3" give "audio/a.mp3"; an empty or null
							// folder uses the file name alone.
							String assetFile = targetItem
								.getUri();
							String path = playlist
								.getFolder();
							String name;
							if (path != null && !"".equals(path))
							{
								name = path + "/"
									+ assetFile;
							}
							else
							{
								name = assetFile;
							}
							AssetFileDescriptor fd = getAssets()
								.openFd(name);
							AssetFileDescriptor[] params = new AssetFileDescriptor[1];
							params[0] = fd;
							assetTask
								.execute(params);
						}
						catch (IOException e)
						{
							// A missing asset clears both pending fields and posts
							// AssetErrorAction, so the dialog does not wait for a task that never
							// ran.
							e.printStackTrace();
							pendingMetadataTask = null;
							pendingTrackItem = null;
							if (uiHandler != null)
							{
								uiHandler
									.post(new AssetErrorAction(
										this,
										targetItem));
							}
						}
					}
					else
					{
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(
							callback);
						pendingMetadataTask = remoteTask;
						remoteTask.execute(targetItem.getUri());
					}
				}
			}
			else
			{
				if (uiHandler != null)
				{
					// With no pending item, NoTrackAction is posted instead of starting a fetch.
					uiHandler.post(new NoTrackAction(this));
				}
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the persisted modes each time the menu opens, so the
	 * checks follow changes made from the indicator boxes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set playlist mode item boxes
		MenuItem shuffleModeMenuItem = menu
			.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem
				.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				PlaylistMode playlistMode = getPlaylistMode();
				MenuItem shuffleMenuItem;
				if (playlistMode == PlaylistMode.SEQUENTIAL)
				{
					shuffleMenuItem = shuffleModeSubMenu
						.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					shuffleMenuItem = shuffleModeSubMenu
						.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleMenuItem != null)
				{
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		// Set repeat mode item boxes
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem
				.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				MenuItem repeatMenuItem;
				switch (repeatMode)
				{
					case OFF:
						repeatMenuItem = repeatModeSubMenu
							.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						repeatMenuItem = repeatModeSubMenu
							.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatMenuItem = repeatModeSubMenu
							.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatMenuItem = repeatModeSubMenu
							.findItem(R.id.repeat_mode_off);
						break;
				}
				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists consult the manager's status. An already expanded playlist is
		// expanded again, and a saved one is reloaded with a one-day max age.
		if (playlistExpandable)
		{
			LifecycleHelper.onActivityRestart();
			PlaylistStatus status = Audio150265_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;
				startPlaylistManagerLoad(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Restore list view
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onActivityResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The list state is kept in the field as well as in the bundle.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo",
				pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView
				.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			showProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless bound or binding, and binds the cache
	 * service unless bound. Each receiver is registered only when its field is null; onStop
	 * unregisters and nulls them, so each start and stop pair registers once. bindService connects
	 * asynchronously, so the refresh at the end usually finds no service yet and leaves the seek
	 * bar disabled.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onActivityStart(this);
		sourceType = PodcastPreferences.getSourceType(this);
		// connect to service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent(
				"com.garverex.youssef.audio.action.START", null,
				this, AudioService.class);
			serviceIntent
				.putExtra(
					"com.garverex.youssef.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(
				"com.example.audioapp.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.garverex.youssef.broadcast.STATE_CHANGED");
			intentFilter
				.addAction("com.garverex.youssef.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
				.addAction("com.garverex.youssef.broadcast.POSITION_CHANGED");
			intentFilter
				.addAction("com.garverex.youssef.broadcast.TRACK_CHANGED");
			intentFilter
				.addAction("com.garverex.youssef.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(
				this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.garverex.youssef.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garverex.youssef.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(
				this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
				.addAction("com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
				.addAction("com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
				.addAction("com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
				.addAction("com.garverex.youssef.Audio150265.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(
				this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver,
					intentFilter);
			}
		}
		refreshPlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves an expandable playlist on stop unless the manager is already saving, avoiding two
		// overlapping writes of the same file.
		if (playlistExpandable
			&& !Audio150265_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (songInfoTask != null)
		{
			songInfoTask.cancel(true);
			songInfoTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title view and seek bar are dropped here and looked up again by
		// refreshPlayerControls and setTrackTitle.
		trackTitleView = null;
		seekBar = null;
		hidePlaylistProgress();
		LifecycleHelper.onActivityStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio150265 audio;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives playback broadcasts and ignores all of them while the service plays a playlist
	 * other than this activity's.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Audio150265 audio;

		public AudioServiceReceiver(Audio150265 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (audio.isPlayingCurrentPlaylist())
			{
				if ("com.garverex.youssef.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent
						.getStringExtra("com.garverex.youssef.extra.STATE");
					intent.getIntExtra("com.garverex.youssef.extra.PLAYER_TYPE", 0);
					switch (PlayerState.valueOf(state))
					{
						// Preparing shows the pause button, stops the pause blink and zeroes the
						// position before the new track reports its duration.
						case Preparing:
							if (audio.audioService != null)
							{
								audio.setTrackTitle(audio.audioService
									.getNowPlayingText());
							}
							audio.updatePlayPauseButtons(true);
							audio.stopProgressTimer();
							if (audio.seekBar != null)
							{
								audio.seekBar.setProgress(0);
							}
							audio.setTimeCurrent("0:00");
							break;
						// Stopped clears the title unless it already reads no_track, so the
						// no_track message is kept.
						case Stopped:
							audio.resetSeekBar();
							audio.updatePlayPauseButtons(false);
							audio.stopProgressTimer();
							if (audio.statusText != null
								&& !audio.statusText.equals(audio
									.getString(R.string.no_track)))
							{
								audio.setTrackTitle("");
							}
							break;
						case Playing:
							audio.refreshPlayerControls();
							audio.updatePlayPauseButtons(true);
							audio.stopProgressTimer();
							break;
						// Paused starts blinking the elapsed time; Playing and Preparing stop it.
						case Paused:
							audio.updatePlayPauseButtons(false);
							audio.startProgressTimer();
							break;
						default:
							break;
					}
					// Redrawing the list lets the adapter show the new state on the playing row.
					BaseAdapter adapter = (BaseAdapter)audio
						.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.garverex.youssef.broadcast.POSITION_CHANGED"
					.equals(action))
				{
					if (audio.seekBar != null)
					{
						// The position extra defaults to 0 and is applied to the seek bar and the
						// elapsed-time label.
						int position = intent.getIntExtra(
							"com.garverex.youssef.extra.SEEK_POSITION", 0);
						audio.seekBar.setProgress(position);
						audio.setTimeCurrent(TimeFormatter.format(position));
					}
				}
				else if ("com.garverex.youssef.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
				{
					String text = intent
						.getStringExtra("com.garverex.youssef.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. A non-empty text is blanked while
					// the service is stopped, unless the title already reads no_track, matching
					// what the Stopped case leaves.
					if (text != null && text.length() != 0)
					{
						if (audio.audioService != null
							&& audio.audioService.getPlayerState() == PlayerState.Stopped
							&& audio.statusText != null
							&& !audio.statusText.equals(audio
								.getString(R.string.no_track)))
						{
							text = "";
						}
					}
					else
					{
						text = audio.getString(R.string.no_track);
					}
					audio.setTrackTitle(text);
				}
				else if (!"com.garverex.youssef.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.garverex.youssef.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent
						.getStringExtra("com.garverex.youssef.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						audio.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results to the activity.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio150265 audio;

		public PlaylistManagerReceiver(Audio150265 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Parsed as audioService is null, or the service has a playlist that differs in
				// contents. The service is pushed the new playlist only if it had none or an equal
				// one, and the check uses the old local playlist before it is replaced.
				if (audio.audioService == null
					|| audio.audioService.getPlaylist() != null
					&& !audio.audioService.getPlaylist().isSameAs(audio.playlist))
				{
					updateService = false;
				}
				RepeatMode repeatMode = audio.getRepeatMode();
				PlaylistMode playlistMode = audio.getPlaylistMode();
				Playlist loaded = Audio150265_PlaylistManager.getPlaylist();
				if (loaded != null)
				{
					// The stored modes are applied to the loaded playlist because the saved file
					// may hold different ones.
					audio.playlist = loaded;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlaylistMode(playlistMode);
					audio.syncPlaylistWithService(audio.playlist);
					audio.applyPlaylistToList(audio.getListView());
					audio.updateModeIndicators();
					// Saving right after loading writes back the playlist with the modes just
					// applied.
					audio.savePlaylist();
					if (updateService)
					{
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.syncState();
					}
					audio.refreshPlayerControls();
					if (audio.audioService != null
						&& audio.isPlayingCurrentPlaylist()
						&& audio.audioService.getPlayerState() == PlayerState.Paused)
					{
						// A paused track of this playlist restarts the elapsed-time blink that
						// onStop and the reload left off.
						audio.startProgressTimer();
					}
				}
			}
			else if ("com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No usable saved playlist, so it is rebuilt from resources instead.
				audio.requestPlaylistExpand();
			}
			else if ("com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				if (audio.audioService == null
					|| audio.audioService.getPlaylist() != null
					&& !audio.audioService.getPlaylist().isSameAs(audio.playlist))
				{
					updateService = false;
				}
				RepeatMode repeatMode = audio.getRepeatMode();
				PlaylistMode playlistMode = audio.getPlaylistMode();
				Playlist expanded = Audio150265_PlaylistManager.getPlaylist();
				if (expanded != null)
				{
					audio.playlist = expanded;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlaylistMode(playlistMode);
					audio.syncPlaylistWithService(audio.playlist);
					audio.applyPlaylistToList(audio.getListView());
					audio.updateModeIndicators();
					// No save here, because the EXPAND intent already asked the manager to save
					// after expanding.
					if (updateService)
					{
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.syncState();
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				audio.hidePlaylistProgress();
			}
			else if (!"com.garverex.youssef.Audio150265.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.garverex.youssef.Audio150265.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String status = intent
					.getStringExtra("com.garverex.youssef.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf requires the status extra to hold a PlaylistStatus name; only
					// ERROR_EXPANDING changes the display, by removing the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							audio.hidePlaylistProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Audio150265 audio;

		public SetRingtoneReceiver(Audio150265 audio)
		{
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.garverex.youssef.SetRingtoneService.RINGTONE_SET"
				.equals(action))
			{
				"com.garverex.youssef.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
