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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

public class Audio115605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;

	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means no station has been chosen yet; onCreate then replaces it with
	 * NowPlayingNames.getDefaultId, and the share actions use that station's name as text when no
	 * track text is available.
	 */
	int stationId = -1;

	/**
	 * Set to true when cacheConnection connects and to false when it disconnects.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean instanceRetained;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
	 * playlist can be expanded from resources and survives restarts through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, refreshPlaylistView and the audio service connection start track 0 once both a
	 * playlist and a service exist, then clear the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the playlist is built from the embedded track arrays; onStop saves the playlist and
	 * onRestart reloads or re-expands it only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a request to show refresh progress made before refreshMenuItem existed;
	 * onCreateOptionsMenu honours it, and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Null until cacheConnection connects; the cache actions in the context menu fall back to
	 * starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set by audioConnection and cleared in onDestroy; almost every playback path checks it for
	 * null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The activity's own playlist. It can be a different object from the service's playlist, so
	 * code compares the two with matches() rather than with ==.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * Holds the menu's refresh item only while needRefreshAction is true; it is null when the menu
	 * has not been built yet or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	/**
	 * Cancelled and dropped in onStop so no sync result arrives after the activity stops.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheClient cacheClient;
	/**
	 * The three text views and seekBar are looked up lazily with findViewById; onStop drops
	 * trackTitleView and seekBar so that they are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The sound request code (1 ringtone, 2 notification, 3 alarm) kept while the permission
	 * dialog or the settings screen is open; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist position that goes with pendingRequestCode; it is cleared with it when the
	 * request is denied, cancelled or completed.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once by showToast and then reused, so quick repeated changes replace the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * applyThemeColors replaces this starting value in onCreate and in onToolbarSwatchReady; the
	 * play controls and the active mode indicators use it.
	 */
	private int primaryColor = -536870913;
	/**
	 * The color of an inactive shuffle or repeat indicator; applyThemeColors derives it from
	 * primaryColor.
	 */
	private int secondaryColor = -536870913;
	/**
	 * The last toolbar swatch color, used as the background of the music controls.
	 */
	private int toolbarColor;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/** On connection, retrieve an AudioCacheService from the ServiceBinder. */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder has to be a ServiceBinder; the service comes from its serviceReference,
			// and any other binder type would make this cast throw.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			// Both cache file names are fixed strings: the shared file is selected first, and the
			// activity's own file is then passed to mergeAndDeleteCache.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio115605_cache.dat");
			isCacheEnabled();
		}

		/** On disconnection, drop the cache client. */
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag and the client are dropped; cacheService keeps its last reference.
			cacheServiceBound = false;
			// The cache client is dropped with the service.
			cacheClient = null;
			isCacheEnabled();
		}
	};

	/**
	 * A task that updates the cache status of the current playlist so that files on disk match what is in the cache.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(): doInBackground and onPostExecute read the activity's
		 * playlist, services and list through it without a null check.
		 */
		Audio115605 activity;

		/**
		 * Walks the playlist on a worker thread and brings each item's cache record into line with
		 * the files on disk and, when the audio service is connected, with its playback state. It
		 * returns whether any record changed, and onPostExecute uses that to decide whether to
		 * redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;

			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// Both network policy flags are read once per run, so a policy change during the
				// loop takes effect only on the next run.
				boolean keepCacheEnabled = NetworkPolicy.isCacheAvailable();
				boolean autoDownloadEnabled = NetworkPolicy.canDownload();

				// if there is an audio service connection
				if (activity.audioService != null)
				{
					// When the service plays some other playlist, isCurrentItem is tested against
					// an empty item instead of the service's track, and the current-item branch
					// below is skipped in any case.
					boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					modified = false;
					// The loop stops at the next item once the task is cancelled; any changes made
					// so far stay in the cache.
					for (int i = 0; (i < n) && (! isCancelled()); i ++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String mediaId = item.uri;
							boolean isCurrentItem = item.isSameAs(audioItem);

							if (activity.cacheService.hasItem(mediaId))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(mediaId);

								// Reconciliation: a record flagged as downloaded whose file is
								// missing, or whose cache is unavailable, loses the flag; an
								// unflagged record in state DOWNLOADED gets the flag if its file
								// exists and is reset to NONE if not. For example, a DOWNLOADED
								// record whose file was deleted becomes NONE.
								if (cacheItem.downloaded)
								{
									// if the cached file is gone
									if (! (keepCacheEnabled && activity.hasCachedFile(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(mediaId, false);

										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCacheEnabled && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(mediaId, true);
									}
									else
									{
										activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								// if it's in the queue to download and auto-download is enabled
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued item is downloaded only when the network policy allows
								// downloads, the item can be cached and it is not a live stream;
								// downloadIfAbsent leaves alone an item that is already present.
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// if the item can be cached and is not a live stream
									if (item.isCacheable() && ! item.type.isLiveStream())
									{
										activity.cacheService.downloadIfAbsent(item.uri);
									}
								}

								// if the item is marked as playing but no longer plays
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										 && (! playlistIsCurrent || ! isCurrentItem))
								{
									// A record still marked PLAYING or STREAMING when the service
									// has moved to another item or another playlist is marked
									// STOPPED so the row no longer looks active.
									activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);

									modified = true;
								}
							}

							// if this is the current service playlist and current item
							if (playlistIsCurrent && isCurrentItem)
							{
								// The current item's state comes from the service: playing while
								// streaming gives STREAMING, playing from a file gives PLAYING,
								// and paused gives PAUSED.
								CacheItem.CacheState playState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (! activity.audioService.isPaused())
									{
										// Neither playing nor paused, for example stopped or
										// preparing: the record is left as it is and is not
										// counted as a change.
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setItemStatus(mediaId, playState);

								modified = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded flag is checked against the
					// disk, and play states are not touched.
					int n = activity.playlist.size();
					modified = false;
					for (int i = 0; (i < n) && (! isCancelled()); i ++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String mediaId = item.uri;

							if (activity.cacheService.hasItem(mediaId))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(mediaId);

								if (cacheItem.downloaded)
								{
									if (keepCacheEnabled && activity.hasCachedFile(cacheItem.fileName))
									{
										// A flagged record whose file still exists is already
										// correct, so it is skipped without counting as a change.
										continue;
									}
									activity.cacheService.setItemFlag(mediaId, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										// Records that are neither flagged nor in state DOWNLOADED
										// need no disk check here.
										continue;
									}
									if (keepCacheEnabled && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(mediaId, true);
									}
									else
									{
										activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
									}
								}

								// Each repair counts as a change, so even one fixed record makes
								// onPostExecute redraw the list.
								modified = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			// doInBackground returns a boolean in each path, so onPostExecute's Boolean cast never
			// receives null.
			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread, and redraws the whole list only when the run was not cancelled
		 * and changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;

			// if there are changes, refresh the view
			if (! isCancelled() && modified && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.calrera.muraioffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service receives the new playlist unless the checks below turn this off.
			boolean updateService = true;

			// if the playlist was loaded
			if ("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service only gets the new playlist if it has none or already plays this one
				if ((audioService == null) || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().matches(playlist)))
				{
					// This check uses the old playlist, before it is replaced below. Example: the
					// service plays playlist B while the activity held A, so updateService turns
					// false and the service keeps B. If audioService is null, the flag also turns
					// false, so whenever it stays true audioService is non-null.
					updateService = false;
				}

				// The modes are read before the playlist is replaced so the loaded playlist takes
				// the saved modes; if no modes were saved, it takes those of the playlist it
				// replaces.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist manager passes the loaded playlist through its static current
				// playlist rather than through the intent.
				Playlist newPlaylist = Audio115605_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// restore state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is brought in line before the list is redrawn, so the row states
					// drawn next come from the playlist the service now holds.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// always update the playlist
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// After loading, the controls are redrawn so the seek bar and times fit a
					// service that may already be playing this playlist.
					isPlaybackLoggingEnabled();
					updatePlaybackUi();
					isProgressLoggingEnabled();

					// if the service is paused on this playlist, blink the time
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startTimeBlink();
					}

					isCacheEnabled();
				}
			}

			// if there is no previous playlist to load
			else if ("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from the embedded
				// resources; that answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}

			// if the playlist was expanded
			else if ("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as for a loaded playlist: it is checked against the old playlist
				// before the replacement.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().matches(playlist)))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio115605_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// restore state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					isCacheEnabled();
				}

				// Hides the progress that expandPlaylist showed, even when the manager returned no
				// playlist.
				hideRefreshAction();
			}

			// if the playlist was saved
			else if ("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			// if there was an error
			else if ("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws if the extra holds a name that PlaylistStatus does not
					// define; of the statuses, only ERROR_EXPANDING has an effect here, which is
					// to stop the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING :
							hideRefreshAction();
							break;

						default :
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			int position;

			// if the service doesn't play the current playlist, don't update the UI
			if (! isPlayingCurrentPlaylist())
			{
				// This also returns when the service or the playlist is null, so a broadcast about
				// another playlist never touches this screen.
				return;
			}

			// if the audio service player state changed
			if ("com.calrera.muraioffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.calrera.muraioffline.extra.STATE");
				intent.getIntExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.PlaybackState; a missing or unknown
				// name makes valueOf throw.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
				switch (playerState)
				{
					case Preparing :
						if (audioService != null)
						{
							// While a track is being prepared, the title shows the service's text,
							// the pause button shows, any blinking stops and progress restarts at
							// 0:00.
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped :
						// On stop, the progress and the buttons go back to idle; the title is
						// cleared only if it holds text other than the no-track message.
						resetProgress();

						updatePlayPauseButtons(false);

						stopTimeBlink();
						// if the track title is not the no-track text, clear it
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;

					case Playing :
						// On play, updatePlaybackUi sets the seek bar's maximum to the track's
						// duration and starts the one-second progress updater.
						isPlaybackLoggingEnabled();
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopTimeBlink();
						break;

					case Paused :
						// On pause, the play button comes back and the elapsed time blinks until
						// the state changes again.
						updatePlayPauseButtons(false);

						startTimeBlink();
						break;

					default :
						break;
				}

				// Row icons depend on the playback state, so the whole list is redrawn after each
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			// if the audio service player position changed
			else if ("com.calrera.muraioffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position goes to the seek bar and, formatted as milliseconds, to the
					// elapsed-time view; without a seek bar the broadcast changes nothing.
					position = intent.getIntExtra("com.calrera.muraioffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else
				{
					isProgressLoggingEnabled();
				}
			}

			// if the now playing text changed
			else if ("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingLoggingEnabled();

				String nowPlaying = intent.getStringExtra("com.calrera.muraioffline.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					// An empty or missing text shows the no-track message instead of a blank
					// title.
					nowPlaying = getString(R.string.no_track);
				}
				// if the service is stopped, keep the title that was set when it stopped
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						 && (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
				{
					// Example: the service is stopped and the title still shows a track name, so
					// the incoming text becomes empty and the title is blanked instead of updated.
					nowPlaying = "";
				}

				setTrackTitleText(nowPlaying);
			}

			// if the audio service player track has changed
			else if ("com.calrera.muraioffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			// if there was an error
			else if ("com.calrera.muraioffline.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// An error message takes the place of the track title until the next title
					// update.
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Managed dialog id of the track info dialog that onCreateDialog builds and onPrepareDialog
	 * fills.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;

	/**
	 * Managed dialog id of the progress dialog; preparing it starts the lookup, and cancelling it
	 * stops the lookup.
	 */
	private static final int DIALOG_GET_TRACK_INFO_ID = 3;

	/**
	 * Inflated in onCreateDialog for dialog 2; updateTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The vertical scroll of the info dialog, saved and restored across restarts and applied after
	 * layout in updateTrackInfoViews.
	 */
	int trackInfoScrollY;

	/**
	 * Compared against a stream address by hasNewBadHtml and carried across restarts in the
	 * instance state; as a volatile field, a write on one thread is seen by reads on any other.
	 */
	volatile String lastBadHtml;

	/**
	 * These track info strings are filled by setTrackInfo, kept across restarts and shown by
	 * updateTrackInfoViews, where a null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being looked up; a non-null value saved in the instance state marks a
	 * lookup as pending after a restart.
	 */
	AudioItem trackInfoItem;

	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; it is saved so that
	 * a restart keeps the dialog's content.
	 */
	boolean showingTrackInfo;

	/**
	 * The running info lookup; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Runs in UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * serviceBound becomes true once audioConnection connects; bindRequested becomes true as soon
	 * as a bind is made, so onStart does not bind twice while a connection is pending, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * These switches decide which entries onCreateItemContextMenu adds and whether the menu shows
	 * the share action; all are true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * The visibility the next blink tick applies; it flips on each tick.
	 */
	private boolean currentTimeBlink = false;

	/**
	 * The last text given to setTrackTitleText, stored even when the view is missing; checks
	 * compare it with the no-track message, and it survives restarts in the instance state.
	 */
	private String statusText;

	/**
	 * A pending request to play a track, taken from the launching intent.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Both mode keys live in the named file returned by getPrefs and store enum names; the next
	 * three keys live in this activity's own getPreferences file.
	 */
	private static final String REPEAT_ALL_PREF_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";

	private static final String SAVED_PLAYLIST_INDEX = "listIndex";
	private static final String PLAYER_STATE_PREFERENCE = "playerState";
	private static final String CURRENT_TRACK_POSITION_PREFERENCE = "currentTrack";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the largest age of a saved playlist that
	 * onCreate and onRestart ask the manager to accept.
	 */
	private static final long AUTO_LOAD_FREQUENCY_MILLISECONDS = 24 * 60 * 60 * 1000;

	/**
	 * Get text for the now playing information.
	 *
	 * @param audioItem The currently playing file.
	 * @return The text label.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		// The text built here goes into the listening_to string, so even an item without title or
		// file name gives that string with an empty track part.
		String trackTitle = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			// if there's an item title
			if ((title != null) && (title.length() > 0))
			{
				String albumTitle = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Extras are added in brackets in the order album, artist, year, skipping empty
				// ones. Example: title "Song", album "A", artist "", year "1999" gives "Song (A,
				// 1999)".
				if (hasAlbumTitle || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbumTitle)
					{
						title += albumTitle;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// if the item has a link, append it
				if (audioItem.isUrl())
				{
					// For an item with a link, its address follows the title after a space, for
					// example "Song (A) " followed by the address.
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}

				trackTitle = title;
			}
			else
			{
				// With no title, the item's uri stands in as the name; with neither, the track
				// part stays empty.
				String fileName = audioItem.uri;
				// if there's a file name
				if ((fileName != null) && (fileName.length() > 0))
				{
					trackTitle = audioItem.uri;
				}
			}
		}

		String nowPlaying = getString(R.string.listening_to, trackTitle);

		return nowPlaying;
	}

	/** Show a toast, reusing the same one. */
	private void showToast(String toastText)
	{
		// Null or empty text shows nothing, and the shared toast is left as it is.
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				// The toast is created once with empty text; later calls only change the text and
				// show it again.
				toast = Toast.makeText(Audio115605.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Resolution order: the saved preference first, then the local playlist, then the service,
		// then SEQUENTIAL. loadShuffleModePref already falls back to SEQUENTIAL when nothing was
		// saved, so the later fallbacks apply only when it returns null.
		Playlist.ShuffleMode playlistMode = loadShuffleModePref();

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Build the context menu for a playlist item.
	 *
	 * @param menu The context menu.
	 * @param position The position of the item in the playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the playlist position, which onContextItemSelected
		// decodes; an invalid position adds no entries.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on a device with a phone radio, the same check
			// startSetRingtoneService makes.
			if (ringtoneEnabled && hasPhoneRadio())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Set a ringtone, notification or alarm sound once storage permission is granted.
	 *
	 * @param requestCode The sound request code.
	 * @param position The position of the track.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		// The request is stored before any dialog opens, because the dialog callbacks and
		// onRequestPermissionsResult know only these fields.
		pendingRequestCode = requestCode;

		pendingTrackIndex = position;

		int permitted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// if storage writing is not permitted yet
		if (permitted != PackageManager.PERMISSION_GRANTED)
		{
			// if a rationale should be shown first
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String messageText = getString(R.string.file_save_permission_request);
				showConfirmDialog(messageText, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Audio115605.this, new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;
							default :
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Without an explanation the system request starts at once; its answer reaches
				// onRequestPermissionsResult under the same code, 1, 2 or 3.
				ActivityCompat.requestPermissions(this, new String[]
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		}
		else
		{
			// With the permission already granted, the sound is set at once: code 1 maps to a
			// ringtone, 2 to a notification sound and 3 to an alarm sound, and any other code does
			// nothing.
			switch (requestCode)
			{
				case 1 :
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}

			// The pending request is cleared whether or not a sound type matched.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ask the user to allow changing the system settings.
	 *
	 * @param requestCode The sound request code.
	 * @param position The position of the track.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		// Stored so that onActivityResult can retry through setSoundWithPermission after the user
		// returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE :
						// Opens the system write-settings screen for this package under request
						// code 50, the code that onActivityResult checks.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calrera.muraioffline"));
						startActivityForResult(intent, 50);
						break;
					default :
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Show a dialog with OK and Cancel buttons.
	 *
	 * @param message The message to display.
	 * @param listener The listener for button clicks.
	 * @param cancelListener The listener for cancellations.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		// The same listener handles OK and Cancel, so callers tell them apart by the button code:
		// BUTTON_POSITIVE for OK and the negative code for Cancel.
		builder
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);

		builder
		.create()
		.show();
	}

	/**
	 * Tell the SetRingtoneService to set the track as a ringtone, notification or alarm sound.
	 *
	 * @param position The position of the track.
	 * @param type The ringtone type.
	 */
	private void startSetRingtoneService(int position, int type)
	{
		// Checks run in order and each failure ends with a long toast: storage mounted, playlist
		// present, valid item, not a live stream, and a phone radio for ringtones.
		if (! isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem;
		// An out-of-range position is treated like a missing item, giving the could-not-get-item
		// toast.
		if (playlist.isValidIndex(position))
		{
			audioItem = playlist.getItem(position);
		}
		else
		{
			audioItem = null;
		}

		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// a live stream can't be used as a sound
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// a ringtone needs a phone
		if (! hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the RingtoneManager type all travel to
		// SetRingtoneService in the intent, so the service needs no access to this activity.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Get the display name of a ringtone type.
	 *
	 * @param type The ringtone type.
	 * @return The display name.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;

		// Only the three RingtoneManager types have names; any other type throws, for example type
		// 99 gives "Invalid type: 99".
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE :
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION :
					nameId = R.string.notification_sound;
					break;
				default :
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same resolution as getShuffleMode: preference, local playlist, service, then OFF.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Get the shared audio preferences.
	 *
	 * @return The preferences.
	 */
	private SharedPreferences getPrefs()
	{
		// A named file rather than getPreferences, which is tied to this activity class;
		// getPreferences holds the list position and player state instead.
		SharedPreferences prefs = getSharedPreferences("com.calrera.muraioffline.AudioActivity", MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Scroll the list to the saved position.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// With no saved index the list scrolls to position 0.
			int index = preferences.getInt(SAVED_PLAYLIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode mode;

		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			// Nothing saved gives OFF; a saved name that RepeatMode does not define makes valueOf
			// throw.
			String modeName = pref.getString(REPEAT_ALL_PREF_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		else
		{
			mode = null;
		}

		return mode;
	}

	/**
	 * Save the list position and the playlist state.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION, for example in an empty list, is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(SAVED_PLAYLIST_INDEX, index);

					if (playlist != null)
					{
						// The playlist's player state and current index are stored alongside the
						// scroll position.
						editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_POSITION_PREFERENCE, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Fill the track info fields from an item and its stream metadata.
	 *
	 * @param audioItem The item.
	 * @param streamMetadata The stream metadata, if any.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata)
	{
		String shoutcastInfo;

		// Compares references, so only the instance returned by StreamMetadata.empty() counts as
		// no metadata.
		if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty()))
		{
			String newline = System.getProperty("line.separator");

			if (streamMetadata.getSongTitle().length() > 0)
			{
				// Example: item title "Radio X" with song title "Tune" gives "Radio X", two line
				// breaks, then "Tune".
				trackInfoTitle = audioItem.title + newline + newline + streamMetadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners and bitrate.
			shoutcastInfo = getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							newline + getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) +
							newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + newline +
							getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + newline +
							getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are blanked on each call, so the info dialog hides those sections
		// and shows only title, stream status and description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Show the track info dialog.
	 *
	 * @param audioItem The item.
	 * @param streamMetadata The stream metadata.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
	{
		// The lookup is finished once this runs, so no task or item is pending any more.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog opens, so the two
					// never show together; the scroll starts at the top.
					removeDialog(DIALOG_GET_TRACK_INFO_ID);
					setTrackInfo(audioItem, streamMetadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);

					hasNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 *
	 * @param reLoadIntervalMilliseconds The maximum age of the saved playlist.
	 */
	private void loadPlaylist(long reLoadIntervalMilliseconds)
	{
		// The playlist manager rejects a saved playlist older than the given age; onCreate passes
		// 0 while track info is showing or pending, otherwise one day.
		Intent loadService = new Intent("com.calrera.muraioffline.Audio115605.PlaylistManager.action.LOAD", null, Audio115605.this, Audio115605_PlaylistManager.class);
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115605_playlist.json");
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", reLoadIntervalMilliseconds);
		startService(loadService);
	}

	/**
	 * Get the saved shuffle mode, if any.
	 *
	 * @return The saved shuffle mode.
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode mode;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			String modeName = pref.getString(PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		else
		{
			mode = null;
		}

		return mode;
	}

	/**
	 * Check whether the system settings may be written.
	 *
	 * @return True if there is permission to write the settings, otherwise false.
	 */
	private boolean canWriteSettings()
	{
		boolean writeable = false;

		// From API 23 the system decides whether settings may be written; below that, writing is
		// always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this))
			{
				writeable = true;
			}
		}
		else
		{
			writeable = true;
		}

		return writeable;
	}

	/**
	 * Check the telephone service.
	 *
	 * @return True if there is a phone radio, otherwise false.
	 */
	private boolean hasPhoneRadio()
	{
		boolean hasRadio = false;

		// A missing telephony service counts as having a radio; otherwise any phone type other
		// than NONE does.
		TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();

			if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
			{
				hasRadio = true;
			}
		}
		else
		{
			hasRadio = true;
		}

		return hasRadio;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Update the shuffle icon and color.
	 *
	 * @param mode The shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int iconColor;

			// SEQUENTIAL puts back the plain icon in the secondary color; SHUFFLE keeps the
			// current icon and turns it primary; any other value also shows the plain icon in the
			// secondary color.
			switch (mode)
			{
				case SEQUENTIAL :
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = secondaryColor;
					break;
				case SHUFFLE :
					iconColor = primaryColor;
					break;
				default :
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Update the repeat icon and color.
	 *
	 * @param mode The repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int iconColor;

			// OFF gives the plain repeat icon in the secondary color, ONE_TRACK the repeat-one
			// icon in the primary color, and ALL_TRACKS the plain icon in the primary color.
			switch (mode)
			{
				case OFF :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = secondaryColor;
					break;
				case ONE_TRACK :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = primaryColor;
					break;
				case ALL_TRACKS :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = primaryColor;
					break;
				default :
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set shuffle mode.
	 *
	 * @param shuffle The shuffle mode.
	 * @param textToast The text to display onscreen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String textToast)
	{
		if (playlist != null)
		{
			// The local playlist changes first; choosing SHUFFLE makes a new order each time, even
			// if shuffle was already on.
			playlist.shuffleMode = shuffle;

			// regenerate the order, if shuffled
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the local playlist was just shuffled and the service's copy already reports
				// the same order, the service's copy is left alone so it is not shuffled twice;
				// otherwise it gets its own shuffle.
				if ((playlist == null) || ! servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffle);

		// update the shared preferences
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				// Saved as the enum name so that loadShuffleModePref can turn it back with
				// valueOf.
				editor.putString(PLAYLIST_MODE_PREF_KEY, shuffle.name());
				editor.commit();
			}
		}

		// if there is a message to show
		if ((textToast != null) && (textToast.length() > 0))
		{
			showToast(textToast);
		}
	}

	/**
	 * Set repeat mode.
	 *
	 * @param repeat The repeat mode.
	 * @param textToast The text to display onscreen.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String textToast)
	{
		if (audioService != null)
		{
			// The service takes the mode through its setter, while the local playlist's field is
			// set directly.
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		// update the shared preferences
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_ALL_PREF_KEY, repeat.name());
				editor.commit();
			}
		}

		// if there is a message to show
		if ((textToast != null) && (textToast.length() > 0))
		{
			showToast(textToast);
		}
	}

	private static String getAudioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isPlaybackLoggingEnabled()
	{
		return true;
	}

	private static boolean isProgressLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingLoggingEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	private static String formatTime(int milliseconds)
	{
		// Takes a position in milliseconds and returns it as displayed time text.
		return TimeFormat.format(milliseconds);
	}

	/**
	 * Check whether a cached file exists on disk.
	 *
	 * @param fileName The cached file name.
	 * @return True if the file exists.
	 */
	private boolean hasCachedFile(String fileName)
	{
		// False for no cache service or a null or empty file name; otherwise the file at the
		// cache's resolved path must exist.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachedPath(fileName)).exists();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing is true and the service plays this playlist.
		// Example: the service plays another playlist, so the play button shows here even though
		// audio is playing.
		boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();

		// find the buttons if not already there
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrentPlaylist)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tick flips the elapsed time between visible and invisible; stopTimeBlink makes it
	 * visible again afterwards.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// blink the view
				currentTimeView.setVisibility(currentTimeBlink ? View.VISIBLE : View.INVISIBLE);

				currentTimeBlink = ! currentTimeBlink;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none, and the view shows 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// It schedules itself again every 1000 ms only while the service plays, so a
					// pause or stop ends the chain.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				isProgressLoggingEnabled();
			}
		}
	};

	/**
	 * Ask the playlist manager to expand the playlist from the embedded resources.
	 */
	private void expandPlaylist()
	{
		// Before the service starts, a playlist built from the expander settings is placed as the
		// manager's current playlist, with the current modes and this class as owner.
		Intent loadService = new Intent("com.calrera.muraioffline.Audio115605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio115605_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio115605.this);
		playlistExpander.playlistKey = "Audio115605/playlist_6";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio115605_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// The manager rebuilds the playlist from these four resource arrays, then saves it to the
		// JSON file because SAVE_AFTER_EXPANDING is true.
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio115605_track_files);
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio115605_track_titles);
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio115605_track_descriptions);
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio115605_track_types);
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115605_playlist.json");
		loadService.putExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadService);

		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Refresh the view of the playlist.
	 */
	private void refreshPlaylistView()
	{
		// if the recycler view is unavailable, do nothing
		if (recyclerView == null)
		{
			return;
		}

		// if there is no adapter yet, create one
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once with this activity as its click and context-menu
			// listener; later calls only give it the new playlist.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio115605);
			recyclerView.setAdapter(adapter);
		}

		// if there is an existing adapter, update it
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			// if there is a pending auto play track
			if (pendingAutoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				// Read as stopped, or else paused on another playlist. Example:
				// pendingAutoPlayTrack 3 with the service stopped plays track 3, while a service
				// already playing leaves playback alone.
				if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist)
				{
					playTrackAt(pendingAutoPlayTrack);
				}
				// The launch request is used once, even when the service's state stopped it from
				// playing.
				pendingAutoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist)
				{
					playTrackAt(0);
				}
			}
			else
			{
				// Nothing was pending, so there is no flag to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Start playing a track in the playlist.
	 *
	 * @param position The position in the playlist to start playing.
	 */
	private void playTrackAt(int position)
	{
		// if there is a playlist, point it to this position
		if (playlist != null)
		{
			// The playlist's current index moves before playback starts, so the list highlights
			// the chosen row.
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, so recyclerView must exist and the adapter must hold
		// this playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

		if ((audioItem != null) && (audioService != null))
		{
			// set the audio service to play from the current list
			audioService.setPlaylist(playlist);
			// The service gets this playlist and starts from position 0; the play intent names the
			// track by its index.
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", position);

			startService(serviceIntent);

			// clear the title view so that it will later be found again
			trackTitleView = null;

			// if the service is not bound yet, bind it
			if (! serviceBound)
			{
				// With the service not yet bound, it is bound with the same intent and the UI is
				// updated later by audioConnection instead of here.
				bindRequested = true;

				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Return whether the audio service plays the current playlist.
	 *
	 * @return true if the current playlist is playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// False when the service or the playlist is null.
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Update the elapsed time view.
	 *
	 * @param currentTime The current playback time.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			// The view is looked up only while the cached reference is null, so after a layout
			// change it is found again on the next call.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Update the total time view.
	 *
	 * @param totalTime The length of the current track.
	 */
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Update the track name displayed in the media panel.
	 *
	 * @param titleText The track name.
	 */
	private void setTrackTitleText(String titleText)
	{
		// Stored before the view lookup, so later checks and the saved instance state see the text
		// even when there is no title view.
		statusText = titleText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Reset the seek bar and the elapsed time.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Update the playback controls.
	 */
	private void updatePlaybackUi()
	{
		// Always looked up again because onStop drops the reference; a layout without a seek bar
		// leaves the controls untouched.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// if the audio service plays this playlist
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);

			// if there is a current track
			if (audioService.hasTrack())
			{
				// The seek bar's range is the track's length as the service reports it, so
				// progress values are positions in the same unit.
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when no title view is cached or it shows the no-track
				// message, so text already shown, such as an error message, stays.
				if (trackTitleView == null)
				{
					setTrackTitleText(audioService.getNowPlayingText());
				}
				else if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int progress = audioService.getCurrentPosition();
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int maxProgress = audioService.getDuration();
				// A duration of -1 means none is known yet, and the total shows 0:00.
				if (maxProgress != -1)
				{
					setTotalTimeText(TimeFormat.format(maxProgress));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				// if playing, keep the progress updated
				if (audioService.isPlaying())
				{
					// Starts the self-rescheduling progressUpdater; it stops on its own when
					// playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user seek; progress set by code also calls this listener
					// and is ignored here.
					if (fromUser)
					{
						if (audioService != null)
						{
							// seek only if the service plays this playlist
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(formatTime(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			};
			seekBar.setOnSeekBarChangeListener(listener);

			updatePlayPauseButtons(audioService.isPlaying());
		}

		// if there's no service for this playlist, show the idle state
		else
		{
			// Idle state for a service that plays another playlist or none: seek bar disabled and
			// zeroed, play button shown, times 0:00, title set to no track, and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));

			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Ask the playlist manager to save the playlist. */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.calrera.muraioffline.Audio115605.PlaylistManager.action.SAVE", null, Audio115605.this, Audio115605_PlaylistManager.class);
		saveIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115605_playlist.json");

		// The playlist manager takes the playlist to save from its static current playlist, so it
		// is set before the save intent starts.
		Audio115605_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Point the audio service at the given playlist, keeping its current track and state if it plays the same one.
	 *
	 * @param newPlaylist The playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null)
			{
				// The sync step runs only when the service already holds a playlist.
				Playlist.sync();

				if (! audioServicePlaylist.isEqualTo(playlist))
				{
					// The service plays an unrelated playlist, so it keeps that playlist and the
					// new one is not handed over.
					if (! audioServicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// When the service's own index no longer points at the item it plays, the item
					// is looked up in the new playlist, first as the same item and then by uri.
					// Example: the service plays a.mp3 at index 4 and the reloaded list has it at
					// 2, so the new index is 2.
					if ((currentIndex == -1) || ! AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							// first look for the same item, then for the same file
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes over the service's state, so rows drawn from it show the
				// right playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}

			// The service holds the new playlist and restarts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Show the refresh progress, or remember to show it once the menu item exists.
	 */
	private void showRefreshAction()
	{
		boolean needWorkaround;

		if (refreshMenuItem != null)
		{
			// Expanding the action view shows refresh progress; when the menu item does not exist
			// yet, the flag below tells onCreateOptionsMenu to show it later.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needWorkaround = false;
		}
		else
		{
			needWorkaround = true;
		}

		startProgressWhenReady = needWorkaround;
	}

	/**
	 * Stop showing the refresh progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			// The flag is cleared even when there is no menu item, so a later menu build shows no
			// progress.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Start blinking the playback time.
	 */
	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	/**
	 * Stop blinking the playback time.
	 */
	private void stopTimeBlink()
	{
		// Needs the time view, because blinking may have left it invisible; it is made visible
		// again.
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators come from the resolved modes, which lets a mode saved in the preferences
		// win over the playlist's own.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio115605_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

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
		// Uses the shared helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Apply the media control colors.
	 *
	 * @param swatchColor The primary color, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int swatchColor)
	{
		View view;

		// -1 means take the primary color from the toolbar theme; when that theme attribute is 0,
		// primaryColor keeps its earlier value.
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = swatchColor;
		}

		// The secondary color starts equal to the primary color and is derived from it when a
		// toolbar theme exists.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, previous, next, title and times take the primary color; the two mode
		// indicators take the secondary color.
		view = findViewById(R.id.play);
		if (view != null)
		{
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null)
		{
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.track_title);
		if (view != null)
		{
			TextView trackTitle = (TextView) view;
			trackTitle.setTextColor(primaryColor);
		}
		view = findViewById(R.id.time_current);
		if (view != null)
		{
			TextView currentTime = (TextView) view;
			currentTime.setTextColor(primaryColor);
		}
		view = findViewById(R.id.prev);
		if (view != null)
		{
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.next);
		if (view != null)
		{
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.time_total);
		if (view != null)
		{
			TextView totalTime = (TextView) view;
			totalTime.setTextColor(primaryColor);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/** On connection, retrieve the AudioService from the ServiceBinder. */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The connection hands over the service itself, and serviceBound tells onStart and
			// onStop a bind is in place.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			// always update the play buttons and time bar
			updatePlaybackUi();
			isProgressLoggingEnabled();

			// if the service is paused on this playlist, blink the time
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startTimeBlink();
			}

			// When the service holds a non-empty playlist that matches ours, the activity adopts
			// the service's instance, so index and mode changes are shared by both; when the
			// service has no playlist or an empty one, it receives ours.
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
				{
					// if the service plays the same playlist, use its instance
					if (playlist.matches(currentPlaylist))
					{
						playlist = currentPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// if there is a pending auto play track
				if (pendingAutoPlayTrack >= 0)
				{
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the write settings screen
		if (requestCode == 50)
		{
			// Request code 50 is the write-settings screen opened by requestWriteSettings; when
			// writing is now allowed, the stored sound request is retried through the storage
			// permission step.
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// The superclass receives every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and starts at its current index, or 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the list is redrawn, without playing
			// anything.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so the button always turns shuffle off
			// or on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast for each.
			switch (getRepeatMode())
			{
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default :
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio115605_activity_title);

		// The music controls are inflated from the stub; the stub is hidden if inflation returns
		// nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each control has this activity as click listener, and onClick tells them apart by view
		// id.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The list is not null-checked: the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A station is chosen only once per instance.
		if (stationId == -1)
		{
			stationId = NowPlayingNames.getDefaultId(this);
		}

		// whether track info is showing or being fetched
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// Track info is pending when the dialog was showing or a lookup item was saved; this
			// decides the maximum age passed to loadPlaylist below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			// The refresh and expandable flags come back from the saved state, so the menu matches
			// what it showed before the restart.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the launching intent asked for no auto-play track.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not busy, an expandable playlist is loaded from its saved file and
		// any other playlist is built at once from the resource arrays. When the manager is busy,
		// its result arrives by broadcast, and only the flags and the refresh progress are set
		// here.
		if (! Audio115605_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio115605_track_types, R.array.Audio115605_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a first start gets one day as the maximum age, while a restart with
				// track info showing passes 0.
				loadPlaylist(! showingTrackInfo && ! trackInfoPending ? AUTO_LOAD_FREQUENCY_MILLISECONDS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistKey = "Audio115605/playlist_6";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.loadResources(this, R.array.Audio115605_track_files,
						R.array.Audio115605_track_titles, R.array.Audio115605_track_descriptions, R.array.Audio115605_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Without saved state the flags are worked out again; with saved state they were
				// restored above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio115605_track_types, R.array.Audio115605_track_files);
			}
			if (Audio115605_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// if track info was being fetched, fetch it again after the restart
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog shows and its view exists;
		// otherwise the stored value is the one kept in the field.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh flags and the title text are saved so onCreate can restore the menu and the
		// title.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// if there is a share option
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// if there is a need to refresh
		if (needRefreshAction)
		{
			// The refresh item is kept only when the playlist is expandable; if progress was
			// requested before the menu existed, it is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// if the progress should show immediately
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The ad is loaded into the content ad layout, as in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the On item.
				int checkedItemResourceId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(checkedItemResourceId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// OFF and any mode that is not matched below check the Off item.
				int checkedItemResourceId = R.id.repeat_mode_off;

				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case ONE_TRACK :
						checkedItemResourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						checkedItemResourceId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedItemResourceId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem selectedItem)
	{
		boolean handled = false;

		switch (selectedItem.getItemId())
		{
			case R.id.goto_current_track :
				// Only a valid current index scrolls the list; otherwise a toast says there is no
				// current track.
				if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.refresh :
				// save the list position
				saveListPosition();
				expandPlaylist();

				getAudioEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all :
				// Without a playlist the repeat items fall through to the superclass unhandled.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share :
				String playing = "";
				String title;
				// if there is a current track in the audio service
				if ((audioService != null) && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track)))
					{
						playing = getString(R.string.listening_to, title);
					}

					// if the current item has a link, append it
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isUrl())
					{
						if (playing.length() > 0)
						{
							playing += " ";
						}
						playing += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					playing = getNowPlayingText(playlist.getCurrentItem());
				}

				// if there is no track info
				if (playing.length() == 0)
				{
					playing = getString(R.string.listening_to, NowPlayingNames.getName(Audio115605.this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(intent);

				handled = true;
				break;

			case R.id.shuffle_mode_off :
				// handled stays false for the shuffle items, so they also reach
				// super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop :
				// Stop is sent only when the service exists, but the item counts as handled either
				// way.
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio115605.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			default :
				break;
		}

		return handled || super.onOptionsItemSelected(selectedItem);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int contextId = item.getItemId();
		// An item id of -1 carries no playlist position, so the superclass handles it.
		if (contextId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// track info
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(contextId);
				if (audioItem != null)
				{
					trackInfoItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO_ID);
				}
			}
			return true;
		}

		Intent cacheIntent;
		Intent serviceIntent;

		switch (groupId)
		{
			case 1 :
				// Each sound type first needs permission to write system settings and then
				// permission to write storage; the group number doubles as the request code.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, contextId);
					}
					else
					{
						requestWriteSettings(1, contextId);
					}
				}
				break;

			case 2 :
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, contextId);
					}
					else
					{
						requestWriteSettings(2, contextId);
					}
				}
				break;

			case 3 :
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, contextId);
					}
					else
					{
						requestWriteSettings(3, contextId);
					}
				}
				break;

			case 4 :
				if (shareEnabled)
				{
					// The share text is the item's now-playing text, or the station name when that
					// text is empty.
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextId);
						if (audioItem != null)
						{
							String nowPlaying = getNowPlayingText(audioItem);
							String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, NowPlayingNames.getName(this, stationId)) : nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// download the item and play it when done
			case 11 :
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextId);
					if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.next(), so
						// the play intent and the load intent do not replace each other.
						int autoPlayId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.calrera.muraioffline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", contextId);
						playIntent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio115605_PlaylistManager.getActionPrefix());
						if ((title != null) && ! title.isEmpty())
						{
							playIntent.putExtra("com.calrera.muraioffline.extra.TITLE", title);
						}
						// The load intent lets whoever starts playback reload this playlist from
						// its JSON file before playing the track.
						Intent loadIntent = Audio115605_PlaylistManager.createLoadIntent(this, "Audio115605_playlist.json");
						playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, autoPlayId, playIntent, 0);
						if (playPendingIntent != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent carries the same uri and the play PendingIntent.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								cacheIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}

							getAudioEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// download the item
			case 12 :
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextId);
					if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
					{
						// Unbound, the download is requested by intent with auto-play off; bound,
						// downloadIfAbsent leaves alone an item that is already present.
						if (cacheService == null)
						{
							cacheIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
						{
							cacheService.downloadIfAbsent(audioItem.uri);
						}
					}
				}
				break;

			// cancel the download
			case 13 :
				// A download can be cancelled only while the cache service is bound.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(contextId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// play
			case 14 :
			case 15 :
				playTrackAt(contextId);

				getAudioEventName();
				getActivityTitleForAnalytics();
				break;

			// pause
			case 16 :
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service plays.
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			// stop
			case 17 :
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			// rewind to the start
			case 18 :
				if ((audioService != null) && (playlist != null))
				{
					boolean hasChanged = false;

					// For the current track the service seeks to 0 as well; for any other track
					// only its stored size in the cache is reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(contextId), 0);
						}
						hasChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(contextId), 0);
						hasChanged = true;
					}

					// The list is redrawn only when something was reset.
					if (hasChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// delete the cached file
			case 19 :
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextId);
					if (audioItem != null)
					{
						// Unbound, deletion goes through a DELETE intent; bound, the cache service
						// deletes at once.
						if (cacheService == null)
						{
							cacheIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else
						{
							cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;

			default :
				return super.onContextItemSelected(item);
		}

		// Each handled group reports the selection as consumed.
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID)
		{
			// The info dialog is refilled from the fields each time it is shown, since managed
			// dialogs are built only once.
			updateTrackInfoViews();
		}
		else if (id == DIALOG_GET_TRACK_INFO_ID)
		{
			final AudioItem requestedItem = trackInfoItem;

			if (requestedItem != null)
			{
				// a live stream gets its info from the server's status page
				if (requestedItem.type.isLiveStream())
				{
					// A live stream gets a metadata lookup unless its address equals lastBadHtml;
					// in that case, or for a null address, the dialog opens at once with empty
					// metadata.
					if (hasNewBadHtml(requestedItem.uri))
					{
						trackInfoItem = requestedItem;

						MetadataTask streamTrackInfoTask = new MetadataTask(new TrackLookupListener(this, requestedItem));
						trackInfoTask = streamTrackInfoTask;

						streamTrackInfoTask.execute(new String[]
						{
							requestedItem.uri
						});
						return;
					}

					showTrackInfo(requestedItem, StreamMetadata.empty());
					return;
				}

				trackInfoItem = requestedItem;

				TagInfoCallback trackInfoListener = new TrackInfoLoadedCallback(this, requestedItem);

				if (requestedItem.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetInfoTask;

					try
					{
						String fileName = requestedItem.uri;
						String subdir = playlist != null ? playlist.folder : null;
						// Assets are opened under the playlist's folder when it has one. Example:
						// folder "tracks" and file "a.mp3" give "tracks/a.mp3".
						String assetPath = (subdir != null) && ! "".equals(subdir) ? subdir + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]
						{
							getAssets().openFd(assetPath)
						});
					}
					catch (IOException exception)
					{
						// When the asset cannot be opened, the lookup state is cleared and a
						// runnable posted to the UI thread shows the dialog without tags.
						exception.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new TrackInfoEmptyRunnable(this, requestedItem));
						}
					}
					return;
				}

				// Items that are neither live streams nor assets are read as files, looked up by
				// their uri.
				FileTrackInfoTask fileAudioInfoTask = new FileTrackInfoTask(trackInfoListener);
				trackInfoTask = fileAudioInfoTask;

				fileAudioInfoTask.execute(new String[]
				{
					requestedItem.uri
				});
				return;
			}

			// if there is no item, close the progress dialog
			if (handler != null)
			{
				// With no item to look up, a failure runnable posted to the handler closes the
				// progress dialog.
				handler.post(new TrackInfoFailureRunnable(this));
			}
		}
	}

	// A track-info lookup has ended: no task or item is pending any more.
	void clearTrackInfoProgress()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// Dialog 2 opens at the top.
	void resetTrackInfoState()
	{
		trackInfoScrollY = 0;
	}

	// Fills dialog 2 from the track-info fields.
	void updateTrackInfoViews()
	{
		if (showingTrackInfo && (trackInfoView != null))
		{
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
					getString(R.string.track_has_no_title));
			}

			View textView = trackInfoView.findViewById(R.id.artist_heading);
			View textLine = trackInfoView.findViewById(R.id.artist_line);
			TextView textContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// if there's artist info
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (textView != null)
				{
					textView.setVisibility(View.VISIBLE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.VISIBLE);
				}
				if (textContent != null)
				{
					textContent.setText(trackInfoArtist);
					textContent.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.GONE);
				}
				if (textContent != null)
				{
					textContent.setVisibility(View.GONE);
				}
			}

			textView = trackInfoView.findViewById(R.id.album_heading);
			textLine = trackInfoView.findViewById(R.id.album_line);
			textContent = (TextView) trackInfoView.findViewById(R.id.album_text);
			// if there's album info
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (textView != null)
				{
					textView.setVisibility(View.VISIBLE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.VISIBLE);
				}
				if (textContent != null)
				{
					textContent.setText(trackInfoAlbum);
					textContent.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.GONE);
				}
				if (textContent != null)
				{
					textContent.setVisibility(View.GONE);
				}
			}

			textView = trackInfoView.findViewById(R.id.year_heading);
			textLine = trackInfoView.findViewById(R.id.year_line);
			textContent = (TextView) trackInfoView.findViewById(R.id.year_text);
			// if there's year info
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (textView != null)
				{
					textView.setVisibility(View.VISIBLE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.VISIBLE);
				}
				if (textContent != null)
				{
					textContent.setText(trackInfoYear);
					textContent.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.GONE);
				}
				if (textContent != null)
				{
					textContent.setVisibility(View.GONE);
				}
			}

			textView = trackInfoView.findViewById(R.id.shoutcast_heading);
			textLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			// if there's shoutcast info
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (textView != null)
				{
					textView.setVisibility(View.VISIBLE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.VISIBLE);
				}
				if (textContent != null)
				{
					textContent.setText(trackInfoShoutcast);
					textContent.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.GONE);
				}
				if (textContent != null)
				{
					textContent.setVisibility(View.GONE);
				}
			}

			textView = trackInfoView.findViewById(R.id.description_heading);
			textLine = trackInfoView.findViewById(R.id.description_line);
			textContent = (TextView) trackInfoView.findViewById(R.id.description_text);
			// if there's description info
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (textView != null)
				{
					textView.setVisibility(View.VISIBLE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.VISIBLE);
				}
				if (textContent != null)
				{
					textContent.setText(trackInfoDescription);
					textContent.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// restore the scroll position after layout
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								// trackInfoScrollY is read when the runnable runs, so a value
								// saved before a restart is applied after layout.
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
				if (textLine != null)
				{
					textLine.setVisibility(View.GONE);
				}
				if (textContent != null)
				{
					textContent.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO_ID :
			{
				// The view is kept in trackInfoView so that updateTrackInfoViews and
				// onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						// OK and cancel both end the showing state, so a later restart does not
						// restore the dialog's content.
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
			}

			case DIALOG_GET_TRACK_INFO_ID :
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// if there is a track info task, stop it
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO_ID);
						}
					}
				});
				break;
			}

			default :
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Whether the stream differs from the last one whose status page could not be read.
	 *
	 * @return True if the address isn't the last bad one.
	 */
	private boolean hasNewBadHtml(String html)
	{
		// A null address counts as not new.
		return ((html != null) && ! html.equals(lastBadHtml));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position and player state are saved each time the activity leaves the
		// foreground.
		saveListPosition();
		instanceRetained = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from setSoundWithPermission; the sound is set only if the first result
		// grants the permission.
		switch (requestCode)
		{
			case 1 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// pendingTrackIndex holds the track position stored by
					// setSoundWithPermission.
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed: after an expansion it is expanded again, and
		// after a save it is reloaded with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio115605_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(AUTO_LOAD_FREQUENCY_MILLISECONDS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity instance is being kept across a configuration change; onPause
		// resets the mark.
		instanceRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending.
		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.calrera.muraioffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so no receiver is ever registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calrera.muraioffline.broadcast.STATE_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.calrera.muraioffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calrera.muraioffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calrera.muraioffline.Audio115605.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The controls are drawn from whatever state the service has before any broadcast arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && ! Audio115605_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind is in place or was requested, so a connection still pending is
		// released as well.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlColor)
	{
		// A swatch of -1 leaves the background alone; controlColor still goes to applyThemeColors,
		// which treats -1 as taking the colors from the toolbar theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The activity's content comes from the audio_main layout, which holds the list and the
		// music controls stub.
		setContentView(R.layout.audio_main);
	}
}
