/*
 * Drives a playlist screen for audio tracks: it builds or loads the playlist, binds to
 * AudioService for playback, and keeps the seek bar, title, time labels, play/pause buttons and
 * shuffle/repeat indicators in step with the service's local broadcasts. Loading, expanding and
 * saving the playlist go to Audio115603_PlaylistManager as startService intents, and the results
 * come back as broadcasts handled by PlaylistManagerReceiver. The activity's playlist and the
 * service's playlist are compared with matches() throughout, and most controls act on the service
 * only when the two match. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both playlists. Long-press actions cover track info dialogs, ringtone assignment behind storage
 * and write-settings permissions, sharing and cache downloads.
 */
package com.calrera.muraioffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrera.muraioffline.CacheItem.CacheState;
import com.calrera.muraioffline.Playlist.AdvanceReason;
import com.calrera.muraioffline.Playlist.PlaylistExpander;
import com.calrera.muraioffline.Playlist.PlaylistSource;
import com.calrera.muraioffline.Playlist.RepeatMode;
import com.calrera.muraioffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for every player control, and the PlaylistAdapter calls onItemClick and
 * onCreateItemContextMenu with row positions, so positions in the adapter and indices in the
 * playlist are treated as the same numbers.
 */
public class Audio115603 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Intent extra read in onCreate; a non-negative value is the playlist index to start once both
	 * the playlist and the bound service exist, and -1 means nothing to start.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Playlist file name passed to the playlist manager for loading, saving and expanding, and to
	 * the load intent carried by the download-and-play PendingIntent.
	 */
	private static final String FILENAME_PLAYLIST = "Audio115603_playlist.json";
	/**
	 * Cache file selected on the cache service right after the shared audio_cache.dat has been
	 * merged in and deleted.
	 */
	private static final String FILENAME_CACHE = "Audio115603_cache.dat";

	/**
	 * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back after a
	 * configuration change.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_ACTION_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Preference file for the shuffle and repeat modes, each stored as its enum name.
	 */
	private static final String PREFS_NAME = "com.calrera.muraioffline.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The stored key string differs from the constant's name; changing it would make previously
	 * saved shuffle modes unreadable and fall back to the default.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs created by onCreateDialog and refreshed by onPrepareDialog on
	 * each showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
    // Activity request codes
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * These codes serve both as the runtime-permission request code and as the type argument of
     * setRingtoneWithPermission, so onRequestPermissionsResult can map a request code straight
     * back to a RingtoneManager type.
     */
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; it differs from 1 to 3 so
     * onActivityResult can tell it apart from the storage-permission codes.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MNU_RINGTONE = 1;
	/**
	 * Context-menu group ids. Each menu item's id is the playlist position of the long-pressed
	 * row, so onContextItemSelected switches on the group and reads the position from the item id.
	 */
	private static final int MNU_NOTIFICATION = 2;
	private static final int MNU_ALARM = 3;
	private static final int MNU_SHARE = 4;
	private static final int MNU_TRACK_INFO = 6;
	private static final int MNU_DOWNLOAD_AND_PLAY_OFFLINE = 11;
	private static final int MNU_DOWNLOAD = 12;
	private static final int MNU_STOP_DOWNLOAD = 13;
	private static final int MNU_PLAY = 14;
	private static final int MNU_PLAY_OFFLINE = 15;
	private static final int MNU_PAUSE = 16;
	private static final int MNU_STOP_PLAYING = 17;
	private static final int MNU_CLEAR_STATUS_FROM_LIST = 18;
	private static final int MNU_DELETE_FROM_CACHE = 19;

	private static boolean firstLaunch = true;
	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set when cacheConnection connects. While it is null, cache actions fall back to startService
	 * intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistSyncTask playlistSyncTask;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog, filled by fillTrackInfo or the tag callbacks and written
	 * to the bundle so the dialog can be refilled after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while the progress dialog is up, and it is
	 * parcelled on save so the lookup runs again after rotation.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Saved and restored through the bundle; hasTrackInfoChanged treats a stream URI equal to this
	 * value as already looked up and skips the metadata fetch.
	 */
	volatile String lastInfoHtml;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * updateTrackInfoViews fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the track resources must be expanded by the playlist manager; then the playlist is
	 * loaded or expanded in the background instead of being built inside onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu shows the progress once refreshMenuItem has been found.
	 */
	private boolean progressWanted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across rotation together
	 * with progressWanted and playlistExpandable.
	 */
	private boolean needRefreshAction;

	private int toolbarColor;
	/**
	 * Index passed to NowPlayingNames for the fallback share text; it is -1 until onCreate
	 * replaces it with the default.
	 */
	int stationId = -1;
    /**
     * A ringtone request held across the permission round trips: the type is one of the
     * PERMISSION_READ_EXTERNAL_STORAGE codes and the item a playlist index; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
	private CacheClient cacheClient;
	/**
	 * One Toast reused by showToast so that quick taps replace the message rather than queue new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Masks the alpha byte of opaque white down to 0xDF, leaving the RGB part full white;
	 * applyThemeColors replaces both colors once a theme color is known.
	 */
	private int accentColor = Color.WHITE & 0xdfffffff;
	private int tintColor = Color.WHITE & 0xdfffffff;

	/**
	 * bindRequested stops onStart from binding a second time while a bind is outstanding;
	 * serviceBound turns true only in onServiceConnected. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches for the long-press menu and the share action; onCreateItemContextMenu and
	 * onContextItemSelected both check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * State for the next blink tick: true means the next tick shows the current-time label.
	 */
	private boolean timeLabelVisible = false;

	/**
	 * Created by a field initializer on the main thread, so runnables posted to it run on the UI
	 * thread; track info results are routed through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured in onCreate, -1 when no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index to autoplay, copied from the intent extra; reset to -1 as soon as it has been
	 * acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text put in the title view; saved across rotation and compared with the no_track string
	 * to decide whether a title may be overwritten.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The activity's own playlist; the service may hold the same instance, a matching copy or an
	 * unrelated list.
	 */
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;

	/**
	 * Receives the AudioService binding requested in onStart and playTrack.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs on the main thread once the bind succeeds; the service is unwrapped through the
		// binder's serviceReference, and from here on the activity calls it directly.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// this gets called when the audio service is connected, so grab audio service instance
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			// Flag service as bound
			serviceBound = true;

			// The UI is refreshed first so the seek bar and buttons show whatever the service was
			// already doing, and blinking resumes when this list is paused.
			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
				startTextBlink();
			// Reconciles the two playlists: if the service already holds a non-empty list that
			// matches ours, ours is replaced by the service's instance so both share one current
			// index and state; an empty or missing service list is replaced by ours. Either way
			// autoplay on the service is switched off.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// Playlist has been set already, so use the service's copy
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// Update adapter with new playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// No playlist has been set yet, or it's empty, so set ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An index from the intent takes priority over the generic autoplay of track 0;
				// both requests are cleared here so a later reconnection does not start playback
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
            // set repeat and shuffle indicators
            updateModeIndicators();
		}

		// The system calls this when the connection is lost unexpectedly, not on unbindService;
		// audioService is left as it was.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * Requests playback of track 0 once playlist and service are both ready; consumed by
	 * onServiceConnected or refreshAdapter.
	 */
	private boolean autoPlayPending;

	/**
	 * Receives the AudioCacheService binding; onServiceDisconnected also drops the cache client.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
		// The service is unwrapped through the binder's serviceReference, just like the audio
		// service connection.
		@Override
    	public final void onServiceConnected(ComponentName className, IBinder binder)
    	{
		    // this gets called when the audio cache service is connected, so grab audio cache service instance
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

			cacheBound = true;

			// The shared audio_cache.dat is merged into the service and deleted before this
			// screen's own cache file is selected.
			audioCacheService.mergeAndDeleteCache("audio_cache.dat");
			audioCacheService.selectCache(FILENAME_CACHE);
    	}

		@Override
    	public final void onServiceDisconnected(ComponentName className)
    	{
			cacheBound = false;
			// The cache client is dropped together with the connection.
			cacheClient = null;
    	}
    };

	/**
	 * Each tick flips the current-time text between shown and hidden. timeLabelVisible holds the
	 * state for the next tick, and stopTextBlink forces the text back to visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
        public final void run()
        {
			if (currentTimeView != null)
			{
				// Example: with timeLabelVisible false this tick hides the label and sets the flag
				// to true, so the next tick shows it again.
				currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
        }
    });

	/**
	 * Polls the service once a second: copies the position into the seek bar and the current-time
	 * label, then reschedules itself only while the service reports isPlaying, so the loop ends by
	 * itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report; the label then falls
					// back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// postDelayed on the seek bar runs the next tick on the UI thread one second
					// later.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;

	/**
	 * Row tap from the adapter. Negative positions are ignored; otherwise the row becomes the
	 * current track and playTrack starts it.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu; every entry uses the row position as its item id, which
	 * onContextItemSelected reads back. Track info is offered only when the row has an item, and
	 * ringtone only when the switch is on and hasPhone finds telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        if (playlist != null && playlist.isValidIndex(position))
        {
	        AudioItem item = playlist.getItem(position);

            // Create context menu - menu item IDs are position in playlist of selected item
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MNU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhone())
                menu.add(MNU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MNU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MNU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MNU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
	}

	/*=======================================
	 AndromoActivity Implementation
	 =======================================*/

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio115603_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static helper with the material key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Return from the system write-settings screen. If access was granted, the ringtone request
	 * saved by requestWriteSettingsPermission resumes with the storage-permission step; if not, it
	 * is dropped. Every result is also passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Now 'write settings' permission has been granted, so try again to set ringtone
                if (pendingRequestType != -1 && pendingRequestItem != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingRequestItem);
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the player controls by view id. Play, pause and stop reach the service as
	 * startService intents built from the service's own action strings, rather than as direct
	 * method calls.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play first hands our playlist to the service, so pressing it switches the
				// service to this list and starts at this list's current index, or index 0 without
				// a playlist.
				if (audioService != null)
				{
					// Update the service with our current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Start playback
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio115603.this, audioService.getClass());
					intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause playback
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio115603.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// Stop playback
					Intent intent = new Intent(audioService.getStopAction(), null, Audio115603.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service only while it plays this list;
				// otherwise they just move this list's current index and redraw the rows, without
				// starting playback.
				if (isPlayingCurrentPlaylist())
				{
					// Play previous track on playlist
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio115603.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					// Play next track on playlist
					Intent intent = new Intent(audioService.getNextAction(), null, Audio115603.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle indicator is displayed as part of main activity now, not in options menu
				// and here's where we make it work when tapped

				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat indicator is displayed as part of main activity now, not in options menu
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
				// new mode each time.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist position set in onCreateItemContextMenu; -1 marks items this
	 * activity did not create, and those go to the superclass, as do unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		Intent intent = null;
		switch (group)
		{
			// Ringtone, notification and alarm share one flow: with write-settings access they go
			// straight to the storage-permission step, otherwise they ask for write-settings first
			// and resume from onActivityResult.
			case MNU_RINGTONE:
				if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_READ_EXTERNAL_STORAGE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_READ_EXTERNAL_STORAGE_RINGTONE, position);
                }
				break;
			case MNU_NOTIFICATION:
				if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_READ_EXTERNAL_STORAGE_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_READ_EXTERNAL_STORAGE_NOTIFICATION, position);
                }
				break;
			case MNU_ALARM:
				if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_READ_EXTERNAL_STORAGE_ALARM, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_READ_EXTERNAL_STORAGE_ALARM, position);
                }
				break;
			case MNU_SHARE:
				if (shareEnabled)
				{
					// Build now playing message
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
	                        // Share text for the long-pressed item, with the station name as
	                        // fallback when the text comes out empty.
	                        String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to,
									NowPlayingNames.getName(this, stationId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// The lookup starts indirectly: showDialog creates the progress dialog, and
			// onPrepareDialog then launches the background task for pendingInfoItem.
			case MNU_TRACK_INFO:
				// Show Track Info dialog
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						// Get track info in a background thread, then show it in a dialog
						pendingInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MNU_PLAY:
			case MNU_PLAY_OFFLINE:
				// Play selected item
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Downloads a cacheable, non-live item and plays it when done. The completion action
			// is a PendingIntent for a PLAY intent at this position, carrying the playlist id, the
			// manager's action prefix, the title when present, and a second PendingIntent that
			// starts the playlist manager's load of the playlist file.
			case MNU_DOWNLOAD_AND_PLAY_OFFLINE:
				// Download selected item to the cache and autoplay when downloaded
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						// Each PendingIntent takes a fresh request code, because PendingIntents
						// whose intents differ only in extras and share a request code resolve to
						// the same PendingIntent.
						int requestCode = IdGenerator.next();
						// Make the callback a playable intent
                        Playlist activePlaylist = playlist;
                        String title = selectedItem.title;
						Intent playIntent = new Intent("com.calrera.muraioffline.audio.action.PLAY", null, Audio115603.this, AudioService.class);
						playIntent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null)
                            playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_ID", activePlaylist.id);
						playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_MANAGER_PREFIX",
										Audio115603_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						    playIntent.putExtra("com.calrera.muraioffline.extra.TITLE", title);
						Intent playlistLoaderIntent = Audio115603_PlaylistManager.createLoadIntent(this,
                                        FILENAME_PLAYLIST);
		                playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_LOAD_INTENT",
		                                PendingIntent.getService(this, IdGenerator.next(),
		                                playlistLoaderIntent, 0));
						PendingIntent playback = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);

					    // With the cache service bound the download is requested directly;
					    // otherwise a DOWNLOAD intent carries the same URI, the autoplay flag and
					    // the PendingIntent.
					    if (playback != null)
					    {
						    if (audioCacheService != null)
						    {
							    // Download it now
							    audioCacheService.download(selectedItem.uri, false, true, playback);
						    }
						    else
						    {
							    // Download it when the service starts
							    Intent downloadIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    downloadIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", selectedItem.uri);
							    downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", true);
							    downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT", playback);
							    startService(downloadIntent);
						    }
						    getEventName();
						    getActivityTitleForAnalytics();
					    }
					    else
					    {
						    // Couldn't start playback service
						    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					    }
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the request is ignored.
			case MNU_STOP_DOWNLOAD:
				// Stop downloading selected item
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Plain download with no autoplay, again either by direct call or by a DOWNLOAD intent
			// with AUTOPLAY false.
			case MNU_DOWNLOAD:
				// Download selected item to the cache
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadIfAbsent(selectedItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Pause and stop act only when the long-pressed row is the current track of the list
			// the service is playing; on other rows they do nothing.
			case MNU_PAUSE:
				// Pause playing selected item
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, Audio115603.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MNU_STOP_PLAYING:
				// Stop playing selected item
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, Audio115603.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// If the row is the playing track, it is first rewound to 0; in either case its
			// recorded size in the cache service is reset to 0, and the rows redraw only when
			// something changed.
			case MNU_CLEAR_STATUS_FROM_LIST:
				boolean update = false;
				// Clear status from selected item
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						// Without a bound cache service the playing row is still rewound, but its
						// size is not touched.
						if (audioCacheService != null)
							audioCacheService.setItemSize(
											playlist.getUri(position), 0);
						update = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(
											playlist.getUri(position), 0);
						update = true;
					}
					if (update)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletion goes to the bound service, or as a DELETE intent when the service is not
			// bound.
			case MNU_DELETE_FROM_CACHE:
				// Remove selected item from cache
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(selectedItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Setup order matters: the controls stub is inflated before buttons are looked up, the
	 * recycler view exists before any adapter is set, and saved state is restored before the
	 * playlist code reads showingTrackInfo and playlistExpandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager is needed by onStart to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio115603_activity_title);

		// Inflate the music controls panel
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// Inflating first matters because findViewById cannot reach views still inside an
		// uninflated ViewStub; the panel is hidden if inflation returns nothing.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated panel keeps the id from its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		// Add handler for play button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip relaying out itself
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station index is set only when it has not been set yet.
		if (stationId == -1)
		{
			stationId = NowPlayingNames.getDefaultId(this);
		}

		// Whether the track info dialog is (or is about to be) showing
		boolean trackInfoActive;
        // A non-null bundle means the activity is being recreated, for example after rotation, and
        // its state comes back from onSaveInstanceState.
        if (savedInstanceState != null)
		{
			// Screen has been rotated
			trackInfoActive = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
			// The dialog counts as active both when it was showing and when a lookup was in
			// progress; a lookup restarts through the restored pendingInfoItem.
			showingTrackInfo = trackInfoActive;
			lastInfoHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingInfoItem != null)
				trackInfoActive = true;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// A saved title is shown again at once, before the service connects.
			if (statusText != null)
				setTrackTitleText(statusText);

			progressWanted = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_ACTION_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
			trackInfoActive = false;

		// Get the track to autoplay after creating the activity
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent has no autoplay extra.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending starts false on every creation. Below, if the playlist manager is
		// already loading, the activity waits for its broadcast instead of starting a second load.
		autoPlayPending = false;

		// Load playlist if it's needed and isn't in midst of expanding already
		if (!Audio115603_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
		                    R.array.Audio115603_track_types,
		                    R.array.Audio115603_track_files);
			// An expandable playlist is loaded from file; a load that returns nothing triggers an
			// expand through PLAYLIST_NOT_LOADED.
			if (playlistExpandable)
			{
				// needRefreshAction keeps the refresh item in the options menu.
				needRefreshAction = true;
				// Load the playlist - unless track info is involved, accept one up to 24 hours old
			    loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist, then display it in the list view
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A fixed playlist is built inline from the four resource arrays with the saved
				// shuffle and repeat modes, then bound to the list; refreshAdapter also runs any
				// pending autoplay.
				expander.playlistKey = "Audio115603/playlist_4";
				expander = expander.loadResources(this,
		                    R.array.Audio115603_track_files,
		                    R.array.Audio115603_track_titles,
		                    R.array.Audio115603_track_descriptions,
		                    R.array.Audio115603_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// After rotation the expandable flags come from the bundle; only a first start
			// computes them here.
			if (savedInstanceState == null)
			{
				// First time in
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
			                    R.array.Audio115603_track_types,
			                    R.array.Audio115603_track_files);
			}
			// While the manager is expanding, the refresh item shows progress until
			// PLAYLIST_EXPANDED or an ERROR arrives.
			if (Audio115603_PlaylistManager.isExpanding(this))
			{
				// The playlist is expanding
				showRefreshMenu();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ad banner to activity
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Save rotation so we can know how it changes (such as away from landscape)
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when no default display is returned.
        if (display != null)
	        rotation = display.getRotation();

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused afterwards, so the changing content is
	 * filled in onPrepareDialog rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
				// reach its fields and its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog clears the flag so it is not reopened after
								// rotation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Show progress dialog while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, because the lookup reports no progress.
				progressDialog.setIndeterminate(true);
				// Allow the dialog to be canceled
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts the lookup task and removes the dialog so the next
						// lookup builds a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set; progress requested before the menu existed is shown
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null)
	        {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null)
	            {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        }
        else
            menu.removeItem(R.id.share);

		// refreshMenuItem is nulled when the refresh item is removed so showRefreshMenu falls back
		// to recording progressWanted.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted)
				showRefreshMenu();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Add ad banner to activity
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the pending item and the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false and so also reach the superclass; repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Scrolls to the current track only when its index is valid; otherwise a toast says
			// there is none.
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track,
																	  Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first so refreshAdapter can restore it when the
			// expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Prefers the service's now-playing text, unless it is empty or the no_track
			// placeholder, followed by a space and the URI of a URL item. Without a service track
			// it describes this list's current item; the station name is the last fallback.
			case R.id.share:
				String nowPlayingText = "";
				AudioItem selectedItem = null;
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingTitle = audioService.getNowPlayingText();
					// The placeholder text is excluded so a share never reports no_track as a
					// song.
					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
									!nowPlayingTitle.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
					selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.isUrl())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += selectedItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to,
						NowPlayingNames.getName(this, stationId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				handled = true;
				break;
			// Stop from the options menu, sent the same way as the stop button.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio115603.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Items this method did not handle go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position so refreshAdapter can restore it later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		// Assume not retaining anything unless changing orientation
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it refreshes the fields; for the progress
	 * dialog it starts the lookup, using stream metadata for live streams and tag reading from the
	 * asset or file otherwise. Results return through listener and callback objects given this
	 * activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				updateTrackInfoViews();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingInfoItem != null)
				{
					final AudioItem item = pendingInfoItem;
					// For a live stream whose URI equals lastInfoHtml, the fetch is skipped and
					// the dialog opens with empty metadata, which fillTrackInfo turns into the
					// plain title and no stream statistics.
					if (item.type.isLiveStream())
					{
						// Fetch stream metadata, unless it is already known to be unavailable
						if (hasTrackInfoChanged(item.uri))
						{
							pendingInfoItem = item;
							MetadataTask metadataTask = new MetadataTask(new Audio115603TrackInfoLookupListener(this, item));
							infoTask = metadataTask;
							metadataTask.execute(new String[] {item.uri});
						}
						else
							showTrackInfo(item, StreamMetadata.empty());
					}
					else
					{
						pendingInfoItem = item;
						TagInfoCallback tagCallback = new Audio115603TrackInfoTagCallback(this, item);

						// Assets are read through a file descriptor; other URIs go to the file
						// task as strings.
						if (item.isAsset())
						{
							// Use asset file info task
							AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
							infoTask = assetTask;
							try
							{
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets sit under the playlist folder when one is set: folder
								// music and URI a.mp3 open music/a.mp3.
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								// openFd throws IOException when the asset is missing or stored
								// compressed.
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException ex)
							{
								// On failure the pending lookup is cleared and a fallback runnable
								// is posted to the main thread.
								ex.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (mainHandler != null)
									mainHandler.post(new Audio115603TrackInfoFallback(this, item));
							}
						}
						else
						{
							// Use local file info task
							FileTrackInfoTask fileTask = new FileTrackInfoTask(tagCallback);
							infoTask = fileTask;
							fileTask.execute(new String[] {item.uri});
						}
					}
				}
				else if (mainHandler != null)
				{
					mainHandler.post(new Audio115603TrackInfoErrorRunnable(this));
				}
				break;
			default:
				break;
		}
	}

	// A track-info lookup has ended: no task or item is pending any more.
	void resetTrackInfo()
	{
		infoTask = null;
		pendingInfoItem = null;
	}

	// Dialog 2 opens at the top.
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	// Fills dialog 2 from the track-info fields.
	void updateTrackInfoViews()
	{
		// Show the track info in the dialog
		if (showingTrackInfo && trackInfoView != null)
		{
			// The title always shows, using track_has_no_title when empty. Each optional field
			// after it follows one rule: a non-empty value shows its heading, rule and text; an
			// empty or null one hides all three with GONE so no blank section remains.
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
					? trackInfoTitle : getString(R.string.track_has_no_title));

			// Artist section, first of the optional fields.
			View trackInfoHeader = trackInfoView.findViewById(R.id.artist_heading);
			View trackInfoRule = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.VISIBLE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.GONE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			trackInfoHeader = trackInfoView.findViewById(R.id.album_heading);
			trackInfoRule = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.VISIBLE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.GONE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			trackInfoHeader = trackInfoView.findViewById(R.id.year_heading);
			trackInfoRule = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.VISIBLE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.GONE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			trackInfoHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			trackInfoRule = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.VISIBLE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.GONE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			trackInfoHeader = trackInfoView.findViewById(R.id.description_heading);
			trackInfoRule = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.VISIBLE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is restored through post so it runs after layout, when the new
					// text has a height; scrolling earlier would be clamped to 0.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (trackInfoHeader != null)
					trackInfoHeader.setVisibility(View.GONE);
				if (trackInfoRule != null)
					trackInfoRule.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ticks the radio item matching the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check shuffle and repeat modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL ticks On.
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS ticks Off.
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * requestCode is the ringtone code given to requestPermissions, so each case replays the saved
	 * item with the matching RingtoneManager type when the first result is granted.
	 */
	@Override
    public void onRequestPermissionsResult(
                    int requestCode, String permissions[],
                    int[] grantResults)
    {
        // An empty result array comes back when the request was interrupted, and is treated as a
        // denial.
        switch (requestCode)
        {
            case PERMISSION_READ_EXTERNAL_STORAGE_RINGTONE:
                // Make ringtone if permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_READ_EXTERNAL_STORAGE_NOTIFICATION:
                // Make notification sound if permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_READ_EXTERNAL_STORAGE_ALARM:
                // Make alarm sound if permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

	/**
	 * When coming back from the stopped state, an expandable playlist is refreshed according to
	 * the manager's last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// EXPANDED expands again, SAVED reloads a file no older than one day, and any other
			// status changes nothing.
			PlaylistStatus status = Audio115603_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything onCreate reads back is written here, including the lookup item and the dialog's
	 * field values.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Parcelled only during a lookup; onCreate reads null otherwise.
		if (pendingInfoItem != null)
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
		savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastInfoHtml);
		savedInstanceState.putBoolean(KEY_TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressWanted);
		savedInstanceState.putBoolean(KEY_NEED_ACTION_REFRESH, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to the service once per start and registers three local receivers; onStop undoes all
	 * of it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Determine which player is to be used
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to audio service, starting if necessary
		if (!serviceBound)
		{
			// bindRequested stops a second bind while the first is still pending.
			if (!bindRequested)
			{
				bindRequested = true;

				// BIND_AUTO_CREATE creates the service if needed; the START action and player type
				// travel in the bind intent.
				Intent intent = new Intent("com.calrera.muraioffline.audio.action.START", null, Audio115603.this, AudioService.class);
				intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Add receiver for updates to service state
		if (audioServiceReceiver == null)
		{
			// Local broadcasts only reach receivers in this process, and the filter's actions are
			// those AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.calrera.muraioffline.broadcast.STATE_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calrera.muraioffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			    broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			    broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs before the service is bound, so it shows the idle state until onServiceConnected
		// calls it again.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync task,
	 * unbinds and unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The save also hands the playlist to the manager through its static current playlist.
		if (playlistExpandable && !Audio115603_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancel tasks
		if (playlistSyncTask != null)
		{
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}

		// Disconnect from audio service
		if (serviceBound || bindRequested)
		{
			// Unbinding also covers a bind that was requested but has not connected yet.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		// Progress is hidden so a restart does not show a stale spinner.
		hideRefreshMenu();
	}

	/**
	 * Called with toolbar colors once they are known.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarVariantColor)
	{
		// -1 means no toolbar color: the panel keeps its background, but the variant color still
		// goes to applyThemeColors.
		if (toolbarColor != -1)
		{
			// Use the toolbar color for the music controls panel
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(toolbarVariantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.calrera.muraioffline.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	/**
	 * Handles results from the playlist manager for this screen's actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The manager's loaded playlist replaces ours, takes the saved modes, is synced with
			// the service, bound to the list and saved again.
			if ("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the loaded playlist to the service if it isn't playing another list
				boolean updateService = true;
				// Decided before ours is replaced: the service gets the new list only if it has
				// none or its list matches the old one. If the service plays list B and ours is
				// list A, matches fails and the service keeps B.
				if (audioService == null || (audioService.getPlaylist() != null &&
								!audioService.getPlaylist().matches(playlist)))
					updateService = false;
				// The loaded list takes the user's saved modes, not the ones stored with it.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio115603_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current track and state into the new list.
					syncServicePlaylist(playlist);

					refreshAdapter();
					// Update repeat and shuffle indicators
					updateModeIndicators();
					// Save the loaded or generated playlist to make sure the cache info is okay
					savePlaylist();

					// startPosition is reset together with the new list.
					if (updateService)
					{
						// Update the service with our loaded playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
									audioService.getState() == AudioService.PlaybackState.Paused)
						startTextBlink();
				}
			}
			else if ("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing loaded, so expand the playlist instead
				expandPlaylist();
			}
			else if ("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Only hand the expanded playlist to the service if it isn't playing another list
				boolean updateService = true;
				// Same gate as for a loaded playlist; an expanded one is not saved here, since the
				// expand intent asks the manager to save it.
				if (audioService == null || (audioService.getPlaylist() != null &&
								!audioService.getPlaylist().matches(playlist)))
					updateService = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio115603_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					// Update repeat and shuffle indicators
					updateModeIndicators();

					if (updateService)
					{
						// Update the service with our loaded playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion is over, so the refresh progress ends.
				hideRefreshMenu();
			}
			else if ("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status carries the name of a PlaylistStatus constant.
				String status = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a constant;
					// only ERROR_EXPANDING has an effect here.
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result)
					{
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts into the player UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another list, so that playback never
			// changes this screen.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.calrera.muraioffline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.calrera.muraioffline.extra.STATE");
				intent.getIntExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title, the pause button and a zeroed position.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTextBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped clears the title unless it already shows the no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTextBlink();
						// The title is blanked rather than reset to the placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTextBlink();
						break;
					// Paused shows play and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startTextBlink();
						break;
					default:
						break;
				}
				// Notify adapter of state change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.calrera.muraioffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Missing position extras count as 0.
					int position = intent.getIntExtra("com.calrera.muraioffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Format text for display
				String nowPlayingText = intent.getStringExtra("com.calrera.muraioffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped with a real title on screen, the
				// title is cleared instead, as in the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null &&
				                audioService.getState() == AudioService.PlaybackState.Stopped &&
				                statusText != null && !statusText.equals(getString(R.string.no_track)))
				    nowPlayingText = "";
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.calrera.muraioffline.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.calrera.muraioffline.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title text.
				String errorMessage = intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}

	/**
	 * Walks the playlist in the background and corrects each item's cache record against the files
	 * on disk and the service state. It returns whether anything changed so onPostExecute redraws
	 * the rows, and it checks isCancelled between items so cancelling ends the walk early.
	 */
	final class PlaylistSyncTask extends AsyncTask
    {
	    Audio115603 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean hasUpdatedAdapter = false;

			// Make sure all the cache items are synchronized so correct cache status can be reported
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Network policy is read once before the loop.
				boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
				boolean downloadAllowed = NetworkPolicy.canDownload();
				if (owner.audioService != null)
				{
					// Get current item from service, if it's our playlist
					boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
					// AudioItem.empty() as the current item when the lists differ makes isSameAs
					// false for every row.
					AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// Correct cache state, based upon current service state
					int count = owner.playlist.size();
					for (int which = 0; which < count && !isCancelled(); which++)
					{
						AudioItem item = owner.playlist.getItem(which);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						// Rows without a cache record skip the cache checks, but the current row
						// still mirrors the service state.
						if (owner.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							// Flagged items are ready for playing
							if (cacheItem.downloaded)
							{
								// hasCachedFile requires available cache storage, a non-empty file
								// name and the file existing; short-circuiting keeps getCachedPath
								// from being called with an empty name.
								boolean hasCachedFile = (cacheAvailable && owner.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
									new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (!hasCachedFile)
								{
									// Clear the flag, since the cached file can't be found
									owner.audioCacheService.setItemFlag(uri, false);
									hasUpdatedAdapter = true;
								}
							}
							// Downloaded items are ready for playing
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item without the flag gets the flag if its file
								// exists; otherwise its state drops to NONE.
								boolean hasCachedFile = (cacheAvailable && owner.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
									new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (hasCachedFile)
								{
									// Set the flagged state, since this item _is_ ready
									owner.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									// The cached file went missing
									owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
								hasUpdatedAdapter = true;
							}
							// state is read from the record fetched before the flag changes above.
							CacheState state = cacheItem.state;
							// Check items queued for download
							if (downloadAllowed && state == CacheState.QUEUED)
							{
								// Queued items resume only when the policy allows downloads and
								// the item is cacheable and not live.
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									owner.audioCacheService.downloadIfAbsent(item.uri);
								}
							}
							// Stop items marked as playing/streaming that aren't the current item
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
											(!sameList || !isCurrent))
							{
								// Any row other than the service's current one that is still
								// marked playing or streaming becomes STOPPED.
								owner.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
								hasUpdatedAdapter = true;
							}
						}
						// Mirror the service state on the current item
						if (sameList && isCurrent)
						{
							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other state the row is left
							// alone and continue skips the change flag.
							if (owner.audioService.isPlaying())
								owner.audioCacheService.setItemStatus(uri,
												owner.audioService.isStreaming() ?
												CacheState.STREAMING : CacheState.PLAYING);
							else if (owner.audioService.isPaused())
								owner.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
							else
								continue;
							hasUpdatedAdapter = true;
						}
					}
				}
				else
				{
					// Correct cache state, in case file was deleted
					int count = owner.playlist.size();
					// Without the audio service only the file checks run.
					for (int which = 0; which < count && !isCancelled(); which++)
					{
						AudioItem item = owner.playlist.getItem(which);
						if (item == null)
							continue;
						String uri = item.uri;
						// A flagged item whose file exists, and any state other than the two
						// download states, hit continue and leave the change flag alone.
						if (owner.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							// Flagged items are ready for playing
							if (cacheItem.downloaded)
							{
								boolean hasCachedFile = (cacheAvailable && owner.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
									new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (hasCachedFile)
									continue;
								// Clear the flag, since the cached file can't be found
								owner.audioCacheService.setItemFlag(uri, false);
							}
							// Downloaded items are ready for playing
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								boolean hasCachedFile = (cacheAvailable && owner.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
									new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
								if (hasCachedFile)
								{
									// Set the flagged state, since this item _is_ ready
									owner.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									// The cached file went missing
									owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
							}
							else
								continue;
							hasUpdatedAdapter = true;
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return hasUpdatedAdapter;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object results)
		{
			// The Boolean comes from doInBackground.
			final boolean hasUpdatedAdapter = (Boolean)results;
			if (isCancelled())
				return;

			// Rows redraw only when a record changed and the list view still exists.
			if (hasUpdatedAdapter && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				// Notify adapter of state change
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Lower-cases the type name, giving audio_event.
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

	/**
	 * Maps the three RingtoneManager types to display names for toasts.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				// Any other value throws, so callers must pass one of the three types.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeResId);
	}

	/**
	 * Second step of the ringtone flow: it needs WRITE_EXTERNAL_STORAGE. The request is stored
	 * first so the permission callback can finish it. With the permission granted, the code maps
	 * to a RingtoneManager type and the work starts at once.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex)
	{
		pendingRequestType = type;
		pendingRequestItem = itemIndex;
    	// Without the permission it asks, showing a rationale dialog first when the system reports
    	// one is due; type becomes the request code.
    	if (ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	                    PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why we need this permission before asking for it
				showPermissionDialog(
	                    getString(R.string.file_save_permission_request),
	                    new DialogInterface.OnClickListener()
	                            {
		                            @Override
		                            public final void onClick(DialogInterface dialog, int which)
		                            {
		                                // Only OK goes on to the system prompt; Cancel or any
		                                // other button drops the pending request.
		                                switch (which)
		                                {
			                                case DialogInterface.BUTTON_NEGATIVE:
				                            pendingRequestType = -1;
				                            pendingRequestItem = -1;
			                                break;
			                                case DialogInterface.BUTTON_POSITIVE:
				                            ActivityCompat.requestPermissions(Audio115603.this,
				                                            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                            pendingRequestType);
			                                break;
		                                    default:
				                            pendingRequestType = -1;
				                            pendingRequestItem = -1;
		                                    break;
		                                }
		                            }
	                            },
	                    new DialogInterface.OnCancelListener()
	                    {
		                    @Override
		                    public final void onCancel(DialogInterface dialog)
		                    {
				                pendingRequestType = -1;
				                pendingRequestItem = -1;
		                    }
	                    });
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Maps the storage-permission code to the ringtone type; unknown codes do nothing.
			switch (type)
			{
				case PERMISSION_READ_EXTERNAL_STORAGE_RINGTONE:
					setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_READ_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_READ_EXTERNAL_STORAGE_ALARM:
					setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is finished, so nothing stays pending.
			pendingRequestType = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * The manager reads the playlist file, accepting data no older than maxAgeInMillisecs; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillisecs)
	{
		// Load playlist information in background thread, in case there's a lot of it
		Intent intent = new Intent("com.calrera.muraioffline.Audio115603.PlaylistManager.action.LOAD", null, Audio115603.this, Audio115603_PlaylistManager.class);
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		// onCreate passes one day, or 0 when track info is involved; onRestart always passes one
		// day.
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastText;
		// Identity comparison: only the exact empty() instance counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// With a current song the title becomes the station title, two line separators, then
			// the song: Radio X with song Tune shows Radio X, a blank line, then Tune.
			trackInfoTitle = metadata.getSongTitle().length() > 0
							? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Stream details: status, listeners with unique listeners, peak, maximum and bitrate,
			// one per line.
			shoutcastText = new StringBuilder()
							.append(getString(metadata.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
							.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
							.toString();
		}
		else
		{
			// Without metadata only the title and description are filled.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so values from an earlier track do not show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a lookup. The pending state is cleared at once, and the dialog work is posted to
	 * mainHandler so it runs on the main thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog opens, with the scroll
					// reset to the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from lastInfoHtml; a null URI counts as unchanged.
	 */
	private boolean hasTrackInfoChanged(String uri)
	{
		return uri != null && !uri.equals(lastInfoHtml);
	}

    /**
     * Builds the share line. Title Song with artist Band and album Live gives Song (Band, Live);
     * album alone gives Song (Live). URL items add a space and the URI; an item with no title uses
     * its URI, and a null item an empty string. The result goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem selectedItem)
    {
        String title = "";
        if (selectedItem != null)
        {
            if (selectedItem.title != null && selectedItem.title.length() > 0)
            {
                String artist = selectedItem.artist;
	            String album = selectedItem.album;
	            String year = selectedItem.year;
	            boolean hasAuthor = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
                title = selectedItem.title;
                // The brackets are added only when at least one of artist, album or year is
                // present.
                if (hasAuthor || hasAlbum || hasYear)
                {
                    // Include available author, album and year
                    title += " (";
	                if (hasAuthor)
	                {
		                title += artist;
		                if (hasAlbum)
		                    title += ", " + album;
		                if (hasYear)
			                title += ", " + year;
	                }
	                else if (hasAlbum)
	                {
		                title += album;
		                if (hasYear)
			                title += ", " + year;
	                }
	                else if (hasYear)
		                title += year;
                    title += ")";
                }
                // Only URL items add their URI after the title.
                if (selectedItem.isUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += selectedItem.uri;
                }
            }
            else if (selectedItem.uri != null && selectedItem.uri.length() > 0)
                title = selectedItem.uri;
        }
        // The text is always wrapped in the listening_to format, even when title is empty.
        return getString(R.string.listening_to, title);
    }

	/**
	 * With -1 the accent comes from the toolbar theme's primary color when the theme attribute
	 * resolves; otherwise the current accent stays.
	 */
	private void applyThemeColors(int variantColor)
	{
		if (variantColor == -1)
		{
			// A styleId of 0 means the attribute did not resolve.
			int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				variantColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, styleId));
				accentColor = variantColor;
			}
		}
		else
			accentColor = variantColor;
        // The indicator tint defaults to the accent, and the theme's secondary color replaces it
        // when the theme resolves.
        tintColor = accentColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
	        tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, styleId), accentColor);
		}
        // Play, pause, previous, next, title and both time labels take the accent; the shuffle and
        // repeat indicators take the tint.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Final ringtone step. Each failed check shows a toast and returns: no mounted external
	 * storage, no playlist, an invalid index, a live stream, or a ringtone on a device without
	 * telephony.
	 */
	private void setRingtoneForItem(int itemIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
			                Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		// An invalid index is reported as missing, just like a null item.
		if (playlist.isValidIndex(itemIndex))
			selectedItem = playlist.getItem(itemIndex);
		if (selectedItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams cannot be set as a sound.
		if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony; notification and alarm sounds pass.
		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// SetRingtoneService does the work with the item, playlist folder and type; its broadcasts
		// return to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * First step when the app may not write system settings: it explains, then opens the system
	 * screen for this package with startActivityForResult so onActivityResult can resume.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingRequestType = type;
		pendingRequestItem = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener()
		    {
		        @Override
		        public final void onClick(DialogInterface dialog, int which)
		        {
		            // Cancel, back and dismiss all clear the pending request.
		            switch (which)
		            {
		                case DialogInterface.BUTTON_POSITIVE:
		                // Let the user grant the 'write settings' permission
		                Intent intent = new Intent(
		                	Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                    intent.setData(Uri.parse(
		                    	"package:com.calrera.muraioffline"));
		                startActivityForResult(intent,
		                    PERMISSION_WRITE_SETTINGS);
		                break;
		                // BUTTON_NEGATIVE falls through into default and shares its clearing code.
		                case DialogInterface.BUTTON_NEGATIVE:
			            default:
			            pendingRequestType = -1;
			            pendingRequestItem = -1;
			            break;
		            }
		        }
		    },
		    new DialogInterface.OnCancelListener()
		    {
			    @Override
			    public final void onCancel(DialogInterface dialog)
			    {
				    pendingRequestType = -1;
				    pendingRequestItem = -1;
			    }
		    });
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
					DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share the click listener, which tells them apart by button
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
						.create().show();
	}

	private static void syncServicePlaylistStub()
	{
	}

	/**
	 * Carries the service's position into a newly loaded list and installs it in the service. It
	 * returns early, leaving the service alone, when the service's list differs from ours and does
	 * not match the new list.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// If the service is playing this list, keep its current track and state in the new list
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// Reached only when the service's list is not equal to our old list.
					if (!servicePlaylist.matches(loadedPlaylist))
						return;
					// The service's index is kept only if it still points at the service's current
					// item. If not, the item is found in the new list by identity, then by URI:
					// with the index at 3 but the current item now at 5, index 5 is used.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
									!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
									                audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = loadedPlaylist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = loadedPlaylist.indexOfUri(item.uri);
						}
						else
							currentIndex = -1;
					}
					// An index of -1 or out of range is not applied.
					if (loadedPlaylist.isValidIndex(currentIndex))
						loadedPlaylist.setCurrentIndex(currentIndex);
				}
				// Copied whenever the service has a list, so the rows show the service's state.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the service has no list or the early return was not taken.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

    /**
     * From API 23 writing system settings needs the user-granted toggle; older versions treat it
     * as granted.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        Settings.System.canWrite(this) : true);
    }

	/**
	 * The text is kept in statusText even when the view is missing, so it survives rotation and
	 * feeds the no_track checks.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		// The title view is looked up lazily and again after onStop or playTrack null it.
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Resets the bar and label together.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Sets the current index on our list. If the adapter has an item at that index and the service
	 * is bound, the service gets our list and a PLAY intent for the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is read from the adapter, so a row without an item starts nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// Update the service with our current playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// Start playback
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio115603.this, audioService.getClass());
			intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;

			// titleView is nulled so the title is looked up again. If the connection was lost, the
			// same intent binds again and the UI update waits for onServiceConnected.
			if (!serviceBound)
			{
				// Bind to service
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * Expands the refresh action view to show progress when the item exists; otherwise records
	 * progressWanted for onCreateOptionsMenu.
	 */
	private void showRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
		else
			progressWanted = true;
	}

	/**
	 * Collapses the progress and cancels any recorded request.
	 */
	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWanted = false;
	}

	/**
	 * Sets the mode on both lists. Ours reshuffles on SHUFFLE; the service's list reshuffles only
	 * if it is not already in the same order as ours, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// Service list is null when no service is bound.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		// Update display
		updateShuffleIndicator(mode);

		// Save mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				// commit writes synchronously, and getShuffleMode reads this preference back on
				// every call.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Preference file for the modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * With preferences present it never returns null, since the default is SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{                  
			String name = prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if a stored name matches no constant.
			mode = ShuffleMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Preferences win; the playlist, the service and finally SEQUENTIAL are used only when
	 * loadShuffleMode returns null.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as shuffle, defaulting to OFF.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Fallback chain as in getShuffleMode, ending with OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Sets the mode on the service and our list, updates the indicator, persists it and toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// The service gets the mode through its setter, our list through its field.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		// Update display
		updateRepeatIndicator(mode);

		// Save mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Skips empty messages and reuses one Toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reads both modes through the preference-first getters.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Off shows the plain drawable in the tint color; On keeps the drawable and switches it to the
	 * accent color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable and
	 * differ in color, tint for off and accent for all.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so ALL_TRACKS ends up in
					// the accent color.
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor,	PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the service
	 * plays this list.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing this list; otherwise play shows.
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the seek bar again; without it nothing happens. With the service missing or on
	 * another list it shows the idle state and returns; otherwise it copies the duration, position
	 * and title from the service and starts the progress loop while playing.
	 */
	private void updatePlayerUi()
	{
		// Update text and progress
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Idle state: disabled bar at zero, 0:00 times, the no_track title, the play button
			// and no blinking.
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				// Service hasn't picked up the playlist yet
				// or is playing a different list, so disable seekbar (reset to zero)
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTextBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// Enable the seekbar
			seekBar.setEnabled(true);
			// Without a track the bar stays enabled at zero.
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service's title is used only when no title is shown yet or it is the
				// placeholder, so texts set by broadcasts are not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					// Set track title text in the player info view
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int progress = audioService.getCurrentPosition();
				String time;
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					time = TimeFormat.format(progress);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);
				progress = audioService.getDuration();
				// A duration of -1 shows 0:00.
				final String totalTime = progress != -1 ? TimeFormat.format(progress) : "0:00";
				setTotalTimeText(totalTime);

				// Update position progress
				if (audioService.isPlaying())
				{
					// Set up a Runnable to run every second while we're playing
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Seek when the user drags the bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
				// Only user drags seek; setProgress calls from the progress loop have fromUser
				// false and do not reach the service.
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					// The label follows the drag even when the service plays another list.
					if (fromUser && audioService != null)
					{
						// If service is playing our list, seek
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						// Put the time text in the display too
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}
			});

			// Play/pause follow the service's playing state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True only with a bound service whose playlist matches ours.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	private void startTextBlink()
	{
		if (blinkHelper != null)
			blinkHelper.start();
	}

	private void stopTextBlink()
	{
		// Stopping also forces the label visible, since the timer may have left it hidden.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent goes out.
	 */
	private void savePlaylist()
	{
		// Save playlist information in background thread, in case there's a lot of it
		Intent intent = new Intent("com.calrera.muraioffline.Audio115603.PlaylistManager.action.SAVE", null, Audio115603.this, Audio115603_PlaylistManager.class);
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The save reads this shared object, so it must be set before startService.
        Audio115603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist with this screen's key, source, modes and owner class and sets it as the
	 * manager's current playlist. The manager then expands from the resource arrays and saves the
	 * result.
	 */
	private void expandPlaylist()
	{
		// Generate playlist in a background thread, in case there's a lot of it
		Intent intent = new Intent("com.calrera.muraioffline.Audio115603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio115603_PlaylistManager.class);
		// Initialize playlist expander
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.playlistKey = "Audio115603/playlist_4";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
        Audio115603_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// Resource ids travel in the intent; the manager reads the arrays itself.
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio115603_track_files);
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Audio115603_track_titles);
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio115603_track_descriptions);
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio115603_track_types);
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		// Asks the manager to save after expanding; the outcome returns as PLAYLIST_EXPANDED or
		// ERROR.
		intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show "is expanding" in the refresh menu item
		showRefreshMenu();
	}

	/**
	 * Creates the adapter on first use, else swaps in the current playlist, then restores the
	 * saved scroll position.
	 */
	private void refreshAdapter()
	{
        if (recyclerView == null)
		    return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio115603));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Any autoplay runs next: the requested track, or track 0 when autoPlayPending is set.
		// Without a playlist or service the requests wait for onServiceConnected.
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Auto-play track
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another list, so
				// it does not interrupt playback already running.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				// Cleared even when nothing was played.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				// Autoplay using track 0
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the index saved by saveListPosition; 0 when none is stored.
	 */
	private void restoreListPosition()
	{
		// Scroll the list to the last visible position the user saw
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex lives in this activity's private preferences.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row and the playlist state.
	 */
	private void saveListPosition()
	{
		// Save the current first visible item position for later
		if (layoutManager != null)
		{
			// -1 means no row is fully visible; it is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// playerState and currentTrack are written with the list index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Decides whether ringtone actions apply to this device.
	 */
	private boolean hasPhone()
	{
		// Get the telephony manager
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as having
		// one.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		else
			return true;
	}
}
