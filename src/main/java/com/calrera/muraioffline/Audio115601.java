/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads. onCreate either builds the playlist
 * straight from resource arrays or asks Audio115601_PlaylistManager to load or expand it; the
 * manager answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * audio service and registers the receivers, and onServiceConnected reconciles the activity's
 * playlist with the one the service holds; onStop saves, unbinds and unregisters in turn. Shuffle
 * and repeat modes are kept in shared preferences and copied to both the local and the service
 * playlist. Context-menu actions add a permission chain for setting ringtones and a track-info
 * dialog fed by background lookups.
 */
package com.calrera.muraioffline;

import android.Manifest;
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

import com.calrera.muraioffline.AudioService.PlaybackState;
import com.calrera.muraioffline.CacheItem.CacheState;
import com.calrera.muraioffline.Playlist.AdvanceReason;
import com.calrera.muraioffline.Playlist.PlaylistSource;
import com.calrera.muraioffline.Playlist.RepeatMode;
import com.calrera.muraioffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio115601 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds -1 until onCreate picks a default id; the id then names the station in share text when
	 * no track text is available.
	 */
	int stationId = -1;
	/**
	 * Set to true when a non-configuration instance is retained and reset to false in onPause.
	 */
	private boolean retainedInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
	 * the saved bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist must go through the playlist manager service; gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a request to show refresh progress that came before the options menu existed;
	 * onCreateOptionsMenu acts on it once refreshMenuItem is set.
	 */
	private boolean startProgressWhenReady;
	private static boolean firstRun = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) of a context-menu action waiting on a
	 * permission step; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index belonging to pendingRequestCode, carried across the settings screen and the
	 * permission prompt; -1 when nothing is pending.
	 */
	private int pendingItemIndex = -1;
	private AudioService audioService;
	/**
	 * When true and the service is available, track 0 is started by onServiceConnected or
	 * refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play,
	 * and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean cacheBound;
	private CacheClient cacheClient;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Tint for the main controls; applyThemeColors replaces this start value when the toolbar
	 * theme attribute resolves or an icon color is passed.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; isPlaylistActive does
	 * not read it and checks audioService instead.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
	 * before the connection callback arrives.
	 */
	private boolean bindRequested = false;
	private LocalBroadcastManager localBroadcastManager;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * These display flags gate the ringtone, notification, alarm and share entries of the item
	 * context menu and the share action in the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	/**
	 * Blink phase for the current-time label; each BlinkTimer tick applies it and then flips it.
	 */
	private boolean timeLabelVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	private View trackInfoView;

	/**
	 * Scroll offset for the track-info dialog, saved in the bundle and reapplied when the
	 * description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog, filled by setTrackInfoFromMetadata or the tag lookups
	 * and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being looked up; a non-null value saved in the bundle tells
	 * onCreate a lookup was in progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	// Stream address for which no metadata should be fetched again
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is meant to be on screen; showTrackInfoText fills its views
	 * only while this holds.
	 */
	boolean showingTrackInfo;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the last one
	 * rather than stacking a new toast.
	 */
	private Toast toast = null;

	/**
	 * Reconciles the activity's playlist with the service once the binding is up, then runs any
	 * auto-play waiting on the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; the null checks that follow cover the
			// case where it yields no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused track of this playlist resumes the time-label blinking after the activity
			// comes back.
			if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already plays a matching playlist, the activity adopts the service's
			// instance so both share one object; an empty or absent service playlist is replaced
			// by the local one; a non-matching one is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Sharing the service's object keeps the current index the service moves
						// visible in the list once the adapter gets it.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// startPosition 0 and auto-play off mean handing over the list does not by
					// itself start or resume playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track index from the intent wins over the generic auto-play flag;
				// both are cleared so a later reconnection does not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons are redrawn because the effective modes can fall back to the playlist or
			// service that has just become available.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Keeps a direct reference to the cache service so downloads, cancels and deletes can skip the
	 * intent route.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheBound = true;
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Makes audio_cache.dat the active cache and folds the entries of the per-activity
			// file Audio115601_cache.dat into it.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio115601_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Only cacheBound and cacheClient are reset here; cacheService keeps its last value.
			cacheClient = null;
		}
	};

	// Toggles the current time label to make it blink while paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Nothing happens until the current-time view has been looked up by
			// setCurrentTimeText.
			if (currentTimeView != null) {
				TextView view;
				int visibility;
				// Example: with timeLabelVisible true the label is shown and the flag becomes
				// false, so the next tick hides it; two ticks make one blink.
				if (timeLabelVisible) {
					view = currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = currentTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label once a second while the service reports playing; the loop
	 * ends by not reposting once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position yet, so the label shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposting only while playing is what ends the loop; updatePlaybackUi
					// restarts it when playback resumes.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio115601.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is delegated to the shared static helper with
		// the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Lowercases "Audio" and appends "_event", so the result is "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share line for one item, always wrapped in the listening_to string, so even an
	 * item with no title or uri yields non-empty text.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String displayName = audioItem.title;
			// With a title, any artist, album and year go in brackets, in that order and
			// comma-separated; empty parts are left out.
			if (displayName != null && displayName.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
				// 1999)"; title only gives "Song".
				if (hasArtist || hasAlbum || hasYear) {
					String details = displayName + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					displayName = details + ")";
				}
				// URL items also carry their address after a space, so the share shows where the
				// stream is.
				if (audioItem.isUrl()) {
					nowPlaying = (displayName.length() > 0 ? displayName + " " : displayName) + audioItem.uri;
				} else {
					nowPlaying = displayName;
				}
			} else {
				// Without a title the uri alone is used; an empty uri leaves the text empty before
				// formatting.
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Dispatches every control button by view id; all commands go to the service as intents built
	 * from the action names the service provides.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the current playlist to the service first, so pressing play starts
				// this list even when the service held another.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index is the playlist's current index, or 0 when there is no
					// playlist.
					intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous goes to the service;
				// otherwise only the local current index moves and the list is redrawn.
				if (isPlaylistActive()) {
					// audioService is non-null here because isPlaylistActive requires it.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which
				// prefers the saved preference.
				if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode
				// in a toast.
				RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
			}
		}
	}

	/**
	 * Starts the track at itemIndex, binding to the service first if needed; the item must be
	 * found through the adapter.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			// The local current index moves even when the service is missing and nothing plays.
			playlist.setCurrentIndex(itemIndex);
		}
		AudioItem audioItem = null;
		// The adapter must be set, since without it no item is found and nothing starts.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(itemIndex);
		}
		// Playing replaces the service's playlist with this one and asks for a fresh start at the
		// chosen index.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;
			// When not bound, the play intent is also used to bind; the UI update then happens in
			// onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Sets up controls and list, restores saved dialog and refresh state, then gets a playlist
	 * either built directly or through the playlist manager, whose answer arrives later by
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int id;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio115601_activity_title);
		// Inflates the control bar into its stub; a null result hides the stub.
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			controlsViewStub.setInflatedId(View.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if (controlsView == null) {
				controlsViewStub.setVisibility(ViewStub.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The station id is picked once and kept for the life of this instance.
		if (stationId == -1) {
			// Only the first onCreate of this instance picks the default; a set id is kept.
			id = NowPlayingNames.getDefaultId(this);
		} else {
			id = stationId;
		}
		stationId = id;
		boolean gettingTrackInfo;
		// The bundle keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a lookup was running, which counts as getting track info even if
			// the flag was false.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored status is also written into the title view, not just the field.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		// Only the track-index extra drives auto-play here; autoPlayPending is set false
		// regardless of the intent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is neither loading nor expanding, an expandable playlist is loaded from
		// its saved file. Otherwise the list is built straight from the resource arrays. The
		// maximum age is one day, or 0 while track info is being restored.
		if (!Audio115601_PlaylistManager.isLoadingOrExpanding(this)) {
			// Recomputed from the track types and files, so a freshly created activity decides
			// again whether the manager is needed.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio115601_track_types, R.array.Audio115601_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long loadMaxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(loadMaxAge);
			} else {
				// A non-expandable list is built at once with the saved shuffle and repeat modes,
				// using the same playlist key as expandPlaylist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Audio115601/playlist_3";
				Playlist.PlaylistExpander trackBuilder = builder.loadResources(this, R.array.Audio115601_track_files, R.array.Audio115601_track_titles, R.array.Audio115601_track_descriptions, R.array.Audio115601_track_types);
				trackBuilder.source = PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getEffectiveShuffleMode();
				trackBuilder.repeatMode = getEffectiveRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start recomputes both flags; a recreated activity
			// keeps the restored ones.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio115601_track_types, R.array.Audio115601_track_files);
			}
			// An expansion already in progress shows the refresh progress right away; the result
			// arrives via PlaylistManagerReceiver.
			if (Audio115601_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Keeps the refresh item only when the playlist can be refreshed, and stores it so
	 * showRefreshAction and hideRefreshAction can drive its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When the share item is kept it is shown as an always-visible action with the share icon;
		// otherwise it is removed.
		if (showShareMenuItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A progress request made before the menu existed is carried out now that refreshMenuItem
		// is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the radio entries that match the effective shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle_mode_parent = menu.findItem(R.id.shuffle_mode);
		if (shuffle_mode_parent != null) {
			SubMenu shuffle_mode = shuffle_mode_parent.getSubMenu();
			if (shuffle_mode != null) {
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffle_mode.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeat_mode_parent = menu.findItem(R.id.repeat_mode);
		if (repeat_mode_parent != null) {
			SubMenu repeat_mode = repeat_mode_parent.getSubMenu();
			if (repeat_mode != null) {
				int itemId;
				RepeatMode repeatMode = getEffectiveRepeatMode();
				// Starts from the off entry, so any repeat mode other than the two named cases
				// checks "off".
				itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeat_mode.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu actions; entries that leave result false, such as the shuffle entries, are
	 * also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// Scrolls to the current track only when the index is valid; -1 or a stale index shows
			// a toast instead.
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					this.layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			// The scroll position is saved first so the rebuilt list can return to it through
			// restoreListPosition.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				// Share text comes from the service when it has a track, otherwise from the
				// playlist's current item, and falls back to the station name.
				String text = "";
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							text = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				} else {
					String currentTitle = audioService.getNowPlayingText();
					// Skips empty text and the no_track placeholder so the share does not say it
					// is listening to nothing.
					if (!(currentTitle == null || currentTitle.length() <= 0 || currentTitle.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// For URL items the address is appended after a space, or stands alone when
					// there is no title text.
					if (audioItem != null && audioItem.isUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, NowPlayingNames.getName(this, stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			default:
				break;
		}
		if (result) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * SHUFFLE only changes the tint to the primary color and keeps the current drawable; every
	 * other mode resets the drawable and uses the secondary tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the icon,
	 * saves the mode and shows an optional toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist is updated too, so the next track the service picks follows the
		// new mode.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder reports it differs from
				// the local one, so a shared instance is not shuffled twice.
				boolean shuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE, which getSavedShuffleMode reads back; commit writes
				// synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu choices pass null, so only the indicator button produces a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain one, both in the primary
	 * tint; OFF and other modes use the plain drawable in the secondary tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// The later SRC_IN filter replaces the one set just before it, so ALL_TRACKS ends
				// with the primary tint.
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * The service, the local playlist and the preference all get the new mode, so the next track
	 * the service picks and the icon agree.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both modes live in one private preferences file whose name is not tied to this activity.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.calrera.muraioffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; getSavedRepeatMode supplies OFF when the key is absent, so the
	 * playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private RepeatMode getEffectiveRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getEffectiveRepeatMode: preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getEffectiveShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Reads the player type, binds to the service once, registers the three local receivers once
	 * each, then redraws the playback controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so a bind already requested by playTrackAt is not repeated.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.calrera.muraioffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created only when the field is null; onStop unregisters it and clears
		// the field, so they pair up across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calrera.muraioffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calrera.muraioffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calrera.muraioffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calrera.muraioffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calrera.muraioffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs before the connection callback on a first start, so the controls show the idle
		// state until onServiceConnected redraws them.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * True only when the service is present, the activity has a playlist, and that playlist
	 * matches the service's; gates all controls and broadcasts.
	 */
	private boolean isPlaylistActive() {
		return (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) ? false : true;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service when it plays this playlist,
	 * otherwise resets everything to the idle state.
	 */
	private void updatePlaybackUi() {
		// Looked up again on each call because onStop clears the field.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlaylistActive()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is rewritten when the view was reset, or no real status is shown
					// yet; otherwise a text from a broadcast is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					String timeText;
					// -1 from the service shows 0:00 with progress 0; a known position is shown in
					// the TimeFormat format.
					int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					// Restarts the once-a-second updater when playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each call.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so progress set by code does not feed back into
						// seekTo; seeking also needs this playlist to be the active one.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// Idle state: disabled bar, both times 0:00, no_track title, no blinking, and a list
			// redraw so rows drop their playing marks.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Pause is shown and play hidden only while playing and this playlist is active; otherwise the
	 * reverse.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean active = playing && isPlaylistActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (active) {
				this.playButton.setVisibility(ImageButton.GONE);
			} else {
				this.playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (active) {
				this.pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				this.pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * Looks up and caches the current-time view on first use; does nothing if the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it is saved and restored
	 * with the instance.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Puts the seek bar and current time back to zero, looking the bar up again if onStop cleared
	 * it.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/**
	 * Stops only once the time view is known, and forces it visible so a blink never leaves it
	 * hidden.
	 */
	private void stopBlinking() {
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Redraws both indicators from the effective modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	/**
	 * Saves the playlist if needed, cancels the cache task, unbinds, unregisters the receivers and
	 * drops cached views in turn; onStart redoes the binding and receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skips saving while the manager is already saving or expanding, so two writes to the same
		// file are not started.
		if (this.playlistExpandable && !Audio115601_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheRefreshTask != null) {
			this.cacheRefreshTask.cancel(true);
			this.cacheRefreshTask = null;
		}
		// Unbinds even when the connection has not arrived yet, since bindService was already
		// called.
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clearing the title view makes the next updatePlaybackUi rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio115601_activity_title);
	}

	/**
	 * Sets the primary tint from iconColor or, for -1, from the toolbar theme, derives the
	 * secondary tint, and applies them: primary on transport controls and time and title labels,
	 * secondary on the mode indicators.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbarTheme));
				primaryColor = iconColor;
			}
		} else {
			primaryColor = iconColor;
		}
		// Secondary starts equal to primary and changes only when the toolbar theme attribute
		// resolves.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Colors the control bar with the toolbar swatch when one is given (-1 means none), then
	 * retints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchBackgroundColor, int iconColor) {
		if (toolbarSwatchBackgroundColor != -1) {
			toolbarColor = toolbarSwatchBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For a manager-backed playlist, rereads the manager's status: an expanded list is expanded
	 * again, a saved one is reloaded if under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio115601_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Writes the same keys onCreate reads; the pending lookup item is saved only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's current scroll offset is captured only while it is showing and inflated.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the scroll position and current track on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * Cancels any running track-info lookup and drops the service reference before the superclass
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Request 50 returns from the system write-settings screen; with the right granted, a pending
	 * action moves on to the storage step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					ensureStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 match the context-menu groups; a granted storage permission runs the pending
	 * ringtone action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after any result, including denial and other codes.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Each entry's item id is the track index, which onContextItemSelected reads back; the group
	 * id picks the action.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = this.playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track-info dialog, and is added only when the playlist yields
				// an item.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs the ringtone option and a device with telephony.
			if (this.showRingtoneOption) {
				if (hasTelephony()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.showNotificationOption) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmOption) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareOption) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the track index from the item id and dispatches on the group id; every handled case
	 * returns true, even when its checks lead to no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 carries no track index and goes to the superclass.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			Intent intent;
			int groupId = item.getGroupId();
			// Groups 1 to 3 go through the write-settings check first, then the storage
			// permission.
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (this.showRingtoneOption) {
							if (canWriteSettings()) {
								ensureStoragePermission(1, itemIndex);
							} else {
								requestWriteSettingsPermission(1, itemIndex);
							}
						}
						break;
					case 2:
						if (this.showNotificationOption) {
							if (canWriteSettings()) {
								ensureStoragePermission(2, itemIndex);
							} else {
								requestWriteSettingsPermission(2, itemIndex);
							}
						}
						break;
					case 3:
						if (this.showAlarmOption) {
							if (canWriteSettings()) {
								ensureStoragePermission(3, itemIndex);
							} else {
								requestWriteSettingsPermission(3, itemIndex);
							}
						}
						break;
					// Share builds text from the chosen item, or shows a toast when the item or
					// playlist is missing.
					case 4:
						if (this.showShareOption) {
							intent = null;
							if (this.playlist != null) {
								AudioItem curItem = this.playlist.getItem(itemIndex);
								if (curItem != null) {
									String sharedText = buildNowPlayingText(curItem);
									if (sharedText.length() == 0) {
										sharedText = getString(R.string.listening_to, NowPlayingNames.getName(this, this.stationId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, sharedText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					default:
						switch (groupId) {
							// Group 12 queues a download for a cacheable, non-live item: directly
							// when the cache service is bound, else by starting it with a download
							// intent.
							case 12:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemIndex);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										if (this.cacheService == null) {
											intent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", false);
											startService(intent);
										} else {
											this.cacheService.downloadIfAbsent(audioItem.uri);
										}
									}
								}
								break;
							// Group 13 cancels a download, but only through a bound cache service.
							case 13:
								if (this.playlist != null && this.cacheService != null) {
									AudioItem audioItem = this.playlist.getItem(itemIndex);
									if (audioItem != null) {
										this.cacheService.cancelDownload(audioItem.uri);
									}
								}
								break;
							// Groups 14 and 15 both play the chosen track.
							case 14:
							case 15:
								playTrackAt(itemIndex);
								buildEventName();
								getActivityTitleForAnalytics();
								break;
							default:
								switch (groupId) {
									// Group 11 downloads the item and then plays it by passing the
									// cache service a prepared play intent.
									case 11:
										if (this.playlist != null) {
											AudioItem audioItem = this.playlist.getItem(itemIndex);
											if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
												// Fresh request codes keep these PendingIntents
												// apart, since intents differing only in extras
												// would otherwise resolve to one PendingIntent.
												int requestCode = IdGenerator.next();
												Playlist playlist = this.playlist;
												String title = audioItem.title;
												Intent audioIntent = new Intent("com.calrera.muraioffline.audio.action.PLAY", null, this, AudioService.class);
												audioIntent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", itemIndex);
												audioIntent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
												if (playlist != null) {
													audioIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_ID", playlist.id);
												}
												audioIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio115601_PlaylistManager.getActionPrefix());
												if (title != null && !title.isEmpty()) {
													audioIntent.putExtra("com.calrera.muraioffline.extra.TITLE", title);
												}
												// Also passes a PendingIntent that reloads the
												// playlist file, sent with the play intent.
												Intent loadIntent = Audio115601_PlaylistManager.createLoadIntent(this, "Audio115601_playlist.json");
												audioIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
												// The PendingIntent is checked for null; without it
												// a toast reports the service could not be started.
												PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
												if (autoPlayIntent != null) {
													if (this.cacheService == null) {
														Intent downloadIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
														downloadIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
														downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", true);
														downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
														startService(downloadIntent);
													} else {
														this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
													}
													buildEventName();
													getActivityTitleForAnalytics();
												} else {
													Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
												}
											}
										}
										break;
									// Group 16 pauses, and group 17 stops, only when the chosen
									// row is the current track of the playlist the service is
									// playing.
									case 16:
										if (this.audioService != null && this.playlist != null
												&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
											this.audioService.startPosition = 0;
											this.audioService.setAutoPlay(false);
											intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
											startService(intent);
										}
										break;
									case 17:
										if (this.audioService != null && this.playlist != null
												&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
											this.audioService.startPosition = 0;
											this.audioService.setAutoPlay(false);
											intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
											startService(intent);
										}
										break;
									// Group 18 rewinds the current track of the active playlist to
									// 0 and clears the cached size; for other tracks it clears the
									// size only when the cache service is bound.
									case 18:
										if (this.audioService != null && this.playlist != null) {
											boolean changed = false;
											if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
												this.audioService.startPosition = 0;
												this.audioService.setAutoPlay(false);
												this.audioService.seekTo(0);
												if (this.cacheService != null) {
													this.cacheService.setItemSize(this.playlist.getUri(itemIndex), 0);
												}
												changed = true;
											} else if (this.cacheService != null) {
												this.cacheService.setItemSize(this.playlist.getUri(itemIndex), 0);
												changed = true;
											}
											if (changed) {
												RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
												if (adapter != null) {
													adapter.notifyDataSetChanged();
												}
											}
										}
										break;
									// Group 19 deletes the item's cached file, by intent when the
									// cache service is not bound.
									case 19:
										if (this.playlist != null) {
											AudioItem audioItem = this.playlist.getItem(itemIndex);
											if (audioItem != null) {
												if (this.cacheService == null) {
													intent = new Intent("com.calrera.muraioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
													intent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
													startService(intent);
												} else {
													this.cacheService.deleteCache(audioItem.uri);
												}
											}
										}
										break;
									default:
										return super.onContextItemSelected(item);
								}
								break;
						}
						break;
				}
			} else if (this.playlist != null) {
				// Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog
				// starts the lookup.
				AudioItem audioItem = this.playlist.getItem(itemIndex);
				if (audioItem != null) {
					this.trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * A device with no TelephonyManager counts as having telephony; otherwise any phone type but
	 * NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending action, then asks whether to open the system write-settings page; the
	 * answer comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// The settings screen returns to onActivityResult with request code 50.
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.calrera.muraioffline"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Records the pending action, then runs it at once if storage writing is allowed, or requests
	 * the permission using the action's code so onRequestPermissionsResult can match it back.
	 */
	private void ensureStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Without the permission, an explanatory dialog comes first when the system says a
		// rationale should be shown.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
							// The permission request reuses the pending code.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio115601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With the permission granted, the request code picks the ringtone type and the
			// pending state is cleared.
			switch (requestCode) {
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog uses the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Checks storage, playlist, index, stream type and telephony in that order, each failure
	 * ending with a toast; on success it starts SetRingtoneService with the item, folder and type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem curItem = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					curItem = this.playlist.getItem(itemIndex);
				}
				if (curItem != null) {
					// Live streams cannot be set; the toast names the type through
					// getRingtoneTypeLabel.
					boolean isLiveStream = curItem.type.isLiveStream();
					if (isLiveStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM", curItem);
						intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelRes);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * False for a null url or for the stream recorded in lastBadHtml, so a known-bad stream is not
	 * queried again.
	 */
	private boolean shouldFetchMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog fields from stream metadata; artist, album and year are cleared so those
	 * sections are hidden.
	 */
	private void setTrackInfoFromMetadata(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcastText;
		// Compares by reference with the shared empty instance, so only that object, or null,
		// counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
			// then "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the finished lookup, then on the handler's thread closes the progress dialog, fills
	 * the fields and opens dialog 2 scrolled to the top.
	 */
	void showTrackInfoResult(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posted to the handler created with the activity, so the dialog work runs on that
			// thread rather than the lookup's callback thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfoFromMetadata(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchMetadata(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Mirrors playback broadcasts into the controls, and ignores all of them while this playlist
	 * is not the one the service is playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another activity's playlist must not touch these controls.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.calrera.muraioffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.calrera.muraioffline.extra.STATE");
				intent.getIntExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
				// A missing or unknown state extra makes valueOf throw.
				switch (PlaybackState.valueOf(stateExtra)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and blanks a real title, leaving the no_track
					// placeholder as it is.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after each state change so their play marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.calrera.muraioffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.calrera.muraioffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				return;
			}
			// An empty text becomes no_track; while stopped, a non-empty text is blanked if a real
			// title is shown, so it stays blank like the Stopped case.
			if ("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.calrera.muraioffline.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED takes no action here; ERROR shows the message as the title.
			if (!"com.calrera.muraioffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.calrera.muraioffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Must be set before execute; all work reads the activity's playlist and services through
		 * it.
		 */
		Audio115601 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns true when any cache entry changed, so onPostExecute redraws the list; each loop
		 * stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				// Whether the cache can be used and whether downloads may start are read once per
				// run.
				boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
				boolean canQueue = NetworkPolicy.canDownload();
				if (this.activity.audioService != null) {
					boolean playlistsMatch = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the playlists differ, a placeholder item is compared instead of the
					// service's track, so no row counts as current.
					AudioItem curItem = playlistsMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurItem = audioItem.isSameAs(curItem);
							// A downloaded flag is cleared when its file is gone or the cache is
							// unusable; a DOWNLOADED state without the flag either sets the flag
							// or drops back to NONE.
							if (this.activity.cacheService.hasItem(fromUri)) {
								CacheItem curCacheItem = this.activity.cacheService.getCacheItem(fromUri);
								if (curCacheItem.downloaded) {
									if (!(cacheAvailable && this.activity.isCachedFileAvailable(curCacheItem.fileName))) {
										this.activity.cacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (curCacheItem.state == CacheState.DOWNLOADED) {
									if (cacheAvailable && this.activity.isCachedFileAvailable(curCacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(fromUri, true);
									} else {
										this.activity.cacheService.setItemStatus(fromUri, CacheState.NONE);
									}
									changed = true;
								}
								// The state read earlier is reused, so queued items may be started
								// and stale PLAYING or STREAMING marks set to STOPPED.
								CacheState state = curCacheItem.state;
								if (canQueue && state == CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.downloadIfAbsent(audioItem.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistsMatch || !isCurItem)) {
									this.activity.cacheService.setItemStatus(fromUri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// a stopped current item is skipped without counting as a change.
							if (playlistsMatch && isCurItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(fromUri, CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(fromUri, CacheState.PLAYING);
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.cacheService.setItemStatus(fromUri, CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the downloaded flags are checked against the files.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (this.activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(url, true);
									} else {
										this.activity.cacheService.setItemStatus(url, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for a finished, uncancelled run that changed something and
			// while the view exists.
			Boolean cacheUpdated = (Boolean) result;
			if (!isCancelled() && cacheUpdated && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calrera.muraioffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Asks the manager to load Audio115601_playlist.json if it is not older than maxAgeMillis; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.calrera.muraioffline.Audio115601.PlaylistManager.action.LOAD", null, this, Audio115601_PlaylistManager.class);
		loadIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115601_playlist.json");
		loadIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Saves the current playlist to Audio115601_playlist.json through the manager service.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.calrera.muraioffline.Audio115601.PlaylistManager.action.SAVE", null, this, Audio115601_PlaylistManager.class);
		saveIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115601_playlist.json");
		// The playlist is handed to the manager's static slot before the service starts, so the
		// save finds it.
		Audio115601_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	// Hands the new playlist to the service, keeping the track it is currently on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service with no playlist just
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Both callers set the activity's playlist to newPlaylist first, so this compares
				// the service's list with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing an unrelated list keeps it.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it points at the item the service is
					// playing; otherwise that item is searched for in the new list, first as an
					// item, then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service plays an item while its index is -1; found at position
					// 5 of the new list, the new list's current index becomes 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the player state so rows show the right playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies playlists delivered by the manager and ends the refresh progress on expansion or an
	 * expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playPlaylist = true;
			Playlist loadedPlaylist;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			if ("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playPlaylist turns false when there is no service, or when the service holds a
				// playlist not matching the current one; the check runs before the playlist is
				// replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playPlaylist = false;
				}
				repeatMode = getEffectiveRepeatMode();
				shuffleMode = getEffectiveShuffleMode();
				// The loaded list gets the effective modes, is synced to the service, shown and
				// saved again.
				loadedPlaylist = Audio115601_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					// playPlaylist is true only with a service present, so this handover does not
					// hit a null service.
					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A failed load falls back to expanding the playlist from the resource arrays.
			if ("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Expansion mirrors the load path without the save.
			if ("com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					playPlaylist = false;
				}
				repeatMode = getEffectiveRepeatMode();
				shuffleMode = getEffectiveShuffleMode();
				loadedPlaylist = Audio115601_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// PLAYLIST_SAVED takes no action; an ERROR with status ERROR_EXPANDING hides the
			// refresh progress.
			if (!"com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.calrera.muraioffline.Audio115601.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view, or remembers the request when the menu is not
	 * created yet.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
			return;
		}
		this.startProgressWhenReady = true;
	}

	/**
	 * Collapses the refresh action view and drops any remembered request.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it to
	 * Audio115601_playlist.json, showing progress until PLAYLIST_EXPANDED or an error arrives.
	 */
	private void expandPlaylist() {
		Intent newIntent = new Intent("com.calrera.muraioffline.Audio115601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio115601_PlaylistManager.class);
		// The manager's slot is seeded with a playlist carrying the key, source, modes and owner
		// class that the expansion starts from.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistKey = "Audio115601/playlist_3";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio115601_PlaylistManager.setCurrentPlaylist(builder.build());
		newIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio115601_track_files);
		newIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio115601_track_titles);
		newIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio115601_track_descriptions);
		newIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio115601_track_types);
		newIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115601_playlist.json");
		newIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(newIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the scroll
	 * position, then runs any auto-play that was waiting for a playlist.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				// The activity serves as the item-click, context-menu and adapter context
				// arguments.
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio115601));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			restoreListPosition();
			if (this.playlist != null) {
				if (this.audioService != null) {
					boolean current;
					// Example: autoPlayTrack 3 with the service stopped plays track 3; with the
					// service paused on this same playlist nothing starts, and the request is
					// dropped either way.
					if (this.autoPlayTrack >= 0) {
						current = this.playlist.matches(this.audioService.getPlaylist());
						// Plays when the service is stopped, or when it is paused on a different
						// playlist.
						if (this.audioService.isStopped() || this.audioService.isPaused() && !current) {
							playTrackAt(this.autoPlayTrack);
						}
						this.autoPlayTrack = -1;
					} else if (this.autoPlayPending) {
						current = this.playlist.matches(this.audioService.getPlaylist());
						if (this.audioService.isStopped() || this.audioService.isPaused() && !current) {
							playTrackAt(0);
						}
					} else {
						// With no auto-play pending the method ends here.
						return;
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Scrolls to the index saved by saveListPosition in this activity's own preferences,
	 * defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible or the list is empty,
	 * plus the playlist's player state and current track.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefEdit = preferences.edit();
				if (prefEdit != null) {
					prefEdit.putInt("listIndex", position);
					if (this.playlist != null) {
						prefEdit.putString("playerState", this.playlist.playerState.name());
						prefEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefEdit.commit();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Dialog 2 is the track-info display and dialog 3 the lookup progress; the inflated info view
	 * is kept for showTrackInfoText and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			// Cancelling the progress dialog cancels the lookup and removes the dialog so the next
			// lookup builds a new one.
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 gets its text filled; preparing dialog 3 starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			showTrackInfoText();
		} else if (id == 3) {
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				// Live streams query stream metadata unless the stream is known bad, in which case
				// the empty result is shown right away.
				if (audioItem.type.isLiveStream()) {
					if (shouldFetchMetadata(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						MetadataTask.LookupListener metadataListener = new Audio115601TrackInfoLookupListener(this, audioItem);
						MetadataTask metadataTask = new MetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfoResult(audioItem, StreamMetadata.empty());
					return;
				}
				this.trackInfoItem = audioItem;
				TagInfoCallback tagListener = new Audio115601TrackInfoTagCallback(this, audioItem);
				// Assets are opened from the playlist folder; example: folder "audio" and uri
				// "a.mp3" give "audio/a.mp3", while an empty folder gives "a.mp3".
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the lookup is cleared and a fallback
						// runnable is posted instead.
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio115601TrackInfoFallback(this, audioItem));
						}
						return;
					}
				}
				// Other items are read through FileTrackInfoTask using their uri.
				FileTrackInfoTask remoteTask = new FileTrackInfoTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, an error runnable is posted.
			if (handler != null) {
				handler.post(new Audio115601TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ends a track-info lookup: forgets the finished task and its pending item.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Makes dialog 2 open scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills dialog 2's views from the track-info fields, hiding the empty sections.
	 */
	void showTrackInfoText() {
		// Nothing is filled unless the dialog is meant to be showing and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown together when its field is
			// non-empty, or all hidden.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The saved scroll offset is reapplied only when the description section is
					// shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting lets the scroll happen after the new text is laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					return;
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			return;
		}
	}
}
