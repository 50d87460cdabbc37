/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps the download and play state of each row. The playlist either comes
 * straight from resource arrays or, when those must be expanded, from Audio626371_PlaylistManager,
 * which is started with intents and answers with local broadcasts, handing the playlist over
 * through its static current playlist. Buttons and menu items send action intents to the audio
 * service. Shuffle and repeat modes live in shared preferences, so they override the playlist's
 * own values. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters.
 */
package com.alrebex.songandlyrics.bestapps;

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
import android.content.res.Resources;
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

import com.alrebex.songandlyrics.bestapps.AudioService.PlaybackState;
import com.alrebex.songandlyrics.bestapps.CacheItem.CacheState;
import com.alrebex.songandlyrics.bestapps.Playlist.AdvanceReason;
import com.alrebex.songandlyrics.bestapps.Playlist.CreateMode;
import com.alrebex.songandlyrics.bestapps.Playlist.RepeatMode;
import com.alrebex.songandlyrics.bestapps.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows a playlist of audio tracks and controls their playback.
 */
public class Audio626371 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.OnTrackSelectedListener,
PlaylistAdapter.OnContextMenuListener {

	/**
	 * State of the track info dialog. fillTrackInfo writes these fields, onPrepareDialog reads
	 * them into the dialog views, and onSaveInstanceState and onCreate carry them across
	 * recreation under the "TrackInfo..." keys. trackInfoScrollY restores the description's scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata lookup for pendingItem. It is set in onPrepareDialog, cleared by
	 * showTrackInfo, and cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup reported failure. onPrepareDialog skips a fresh
	 * lookup for that same URI. It is volatile because the stream lookup's result listener writes
	 * it.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. The DIALOG_GETTING_TRACK_INFO branch of
	 * onPrepareDialog reads it. It is saved as "GettingTrackInfo", so a recreated activity knows a
	 * lookup was under way.
	 */
	AudioItem pendingItem;
	private View trackInfoView;

	/**
	 * Request code for the system write-settings screen opened from
	 * requestWriteSettingsPermission. onActivityResult matches on it to retry the pending
	 * set-as-sound action.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * setItemAsSound compares against this to refuse setting a ringtone on a device with no phone
	 * radio.
	 */
	private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;

	/**
	 * The CONTEXT_MENU_* values are group ids: onCreateItemContextMenu puts the playlist index in
	 * the item id, and onContextItemSelected switches on the group. The sound type codes 1, 2 and
	 * 3 passed to startSetAsSound have the same values as these first three ids.
	 */
	private final static int CONTEXT_MENU_SET_RINGTONE = 1;

	private final static int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;

	private final static int CONTEXT_MENU_SET_ALARM_SOUND = 3;

	private final static int CONTEXT_MENU_SHARE = 4;

	private final static int CONTEXT_MENU_TRACK_INFO = 6;

	private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

	private final static int CONTEXT_MENU_DOWNLOAD = 12;

	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

	private final static int CONTEXT_MENU_PLAY = 14;

	private final static int CONTEXT_MENU_RESUME = 15;

	private final static int CONTEXT_MENU_PAUSE = 16;

	private final static int CONTEXT_MENU_STOP = 17;

	private final static int CONTEXT_MENU_RESET = 18;

	private final static int CONTEXT_MENU_UNPIN = 19;

	private static boolean enabled = true;

	/**
	 * Shared by all instances. isParentReachable asks it whether a parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True when the track resource arrays need expanding by the playlist manager. In that case the
	 * playlist is loaded, saved and refreshed through the manager instead of being built directly.
	 * It is saved across recreation as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the next service connection or playlist refresh plays track 0, and the flag is
	 * cleared once acted on. onCreate starts it as false.
	 */
	private boolean resumePending;

	/**
	 * Set when the framework asks for a retained instance during a configuration change; cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 means not yet resolved. onCreate fetches it once from AppInfo, and the share paths pass
	 * it to AppInfo.getAppName.
	 */
	int defaultTint = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item. It stays null until the options menu is built, and also when
	 * needRefreshAction removed the item. showRefreshProgress defers through
	 * startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * paths compare it with R.string.no_track to decide whether to replace or blank the title. It
	 * is saved as "StatusText".
	 */
	private String statusText;

	/**
	 * Records a refresh progress request made before refreshItem existed. onCreateOptionsMenu
	 * honours it once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;

	private int toolbarColor;
	/**
	 * Start values for the tints used on the controls and indicators, until applyToolbarTheme
	 * replaces them from the theme or the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so rapid shuffle or repeat toggles replace its text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Feature switches. The first four gate context menu entries and their handlers, and
	 * shareMenuEnabled gates the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The audio service.
	 */
	private AudioService audioService;

	/**
	 * Set when cacheConnection connects and cleared in onStop. Menu actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;


	/**
	 * Local broadcasts only. onStart registers the receivers here and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receiver for playlist manager results.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Receiver for audio service events.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Registered for the ringtone service's success and error broadcasts between onStart and
	 * onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;


	/**
	 * Indicates whether the audio service has been bound to the activity.
	 */
	private boolean serviceBound = false;


	/**
	 * Set as soon as bindService is called, before any connection. It stops onStart from binding a
	 * second time and lets onStop unbind a binding that never connected.
	 */
	private boolean serviceBindRequested = false;


	/**
	 * Show/hide the song status in the timeline.
	 */
	private boolean statusBlinkOn = false;

	/**
	 * The playlist.
	 */
	private Playlist playlist;

	/**
	 * Seekbar widget that displays song progress.
	 */
	private SeekBar seekBar;

	/**
	 * The current time widget.
	 */
	private TextView currentTimeView;

	/**
	 * The total time widget.
	 */
	private TextView totalTimeView;

	/**
	 * The title widget.
	 */
	private TextView titleView;

	/**
	 * The play button.
	 */
	private ImageButton playButton;

	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread's looper. It is used to swap the track info dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The cache sync task.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The current device rotation, or -1 if unknown.
	 */
	private int displayRotation = -1;

	/**
	 * The track index to resume playing after service startup.
	 */
	private int autoPlayTrack = -1;

	boolean showingTrackInfo;

	/**
	 * Bridges the audio service into the activity. On connect it takes the service instance,
	 * redraws the controls, reconciles which playlist object both sides use, and honours any
	 * pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Get a reference to the service.
			LocalServiceBinder binder = (LocalServiceBinder) service;

			// Set the service instance.
			audioService = (AudioService) binder.serviceRef.get();
			// Set before refreshPlaybackUi, so the refresh already sees the service as bound.
			setServiceBoundFlag(true);

			// If we are showing a track's progress, restore the progress
			// updates.
			refreshPlaybackUi();

			// A service that is already paused when the activity connects gets no Paused
			// broadcast. The blinker is therefore started here, the same way AudioServiceReceiver
			// does it.
			if (audioService != null) {
				// Ensure the status line blinks to notify the user when audio
				// has been paused.
				if (isCurrentPlaylistPlaying()) {
					// A paused service starts the status blinking, as the Paused broadcast does.
					if (audioService.getState() == PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.startBlinking();
						}
					}
				}
			}

			// If the service holds no playlist, or an empty one, it gets this one. If it holds the
			// same playlist, the activity adopts the service's instance, so the rows show its
			// current index and state. A different playlist is left alone.
			if (playlist != null) {
				if (audioService != null) {
					Playlist syncPlaylist = audioService.getPlaylist();
					if (syncPlaylist == null || syncPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
						audioService.setAutoStart(false);
					} else {
						if (playlist.isSamePlaylist(syncPlaylist)) {
							playlist = syncPlaylist;
							audioService.currentIndex = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(syncPlaylist);
							}
						}
					}

					// An "AutoPlayTrack" index from the start intent wins over resumePending. Both
					// are cleared after use, so a later reconnect does not replay the track. For
					// example, AutoPlayTrack 3 plays index 3 once, then autoPlayTrack becomes -1.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);

						autoPlayTrack = -1;
						resumePending = false;

					} else if (resumePending) {
						playTrack(0);
						resumePending = false;
					}
				}
			}

			// Update the shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. serviceBindRequested stays set, so onStop still
			// unbinds.
			setServiceBoundFlag(false);
		}
	};

	/**
	 * The cache service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Connects the cache service, points it at its data file, merges this activity's own cache
		// file into it, and starts a CacheSyncTask to bring row states in line with the files and
		// the player.
		@Override
		public void onServiceConnected(ComponentName className, final IBinder service) {

			// Get a reference to the service.
			LocalServiceBinder binder = (LocalServiceBinder) service;

			// Set the service instance.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			setCacheBoundFlag(true);

			audioCacheService.setCurrentFile("audio_cache.dat");

			// Process any pending cache merges from other activities.
			audioCacheService.mergeAndDelete("Audio626371_cache.dat");

			// Bring the rows' cache states in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			// owner has to be set before execute, because doInBackground reads the playlist and
			// both services through it.
			cacheSyncTask.owner = Audio626371.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			setCacheBoundFlag(false);

			// The disconnect clears the cache bound flag, so onStop will not unbind again. Any
			// pending cache work is dropped along with it.
			pendingTask = null;
		}
	};

	/**
	 * Handles timeline status blinking.
	 */
	private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {

		@Override
		public void run() {
			// Each tick flips the time label. Starting from statusBlinkOn false, the first tick
			// hides the label and the next shows it. resetStatusBlink makes it visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Updates the UI to reflect the position of the currently playing track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service reports it is playing, so
			// pausing or stopping ends the loop by itself. A position of -1 means the service has
			// none, and the label then shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					// Loop to continue updating the timeline.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * True if the main cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * The pending cache processing task.
	 */
	private AudioCacheOperations pendingTask;

	/**
	 * -1 means nothing is pending. startSetAsSound and requestWriteSettingsPermission store the
	 * sound type (1, 2 or 3) and the playlist index here. The permission callbacks and
	 * onActivityResult read and then clear them.
	 */
	private int pendingPermissionType = -1;

	private int pendingTrackIndex = -1;

	/**
	 * SEQUENTIAL resets the icon and uses the secondary tint. SHUFFLE keeps the current icon and
	 * uses the primary tint. Any other value resets to the secondary look and returns early.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = secondaryColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, redraws the
	 * indicator, saves the mode and shows the optional message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The activity playlist was just shuffled. The service's copy is shuffled only
				// when sameTracks says it does not already hold those tracks, and it is always
				// shuffled when there is no activity playlist.
				if (playlist != null ? !servicePlaylist.sameTracks(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Saved under "PLAYLIST_MODE". loadSavedShuffleMode reads it back, so from now on it
		// overrides the playlist's own mode in getShuffleMode.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, and an empty string is skipped too. Only the indicator button
		// shows a toast.
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon, told apart
	 * only by tint. The filter set after the switch decides the final colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = secondaryColor;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service and the playlist, then it is shown and saved under
	 * "REPEAT_MODE". That saved value is what getRepeatMode returns next time.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", no album and year "1999" gives
	 * "Song (A, 1999)", and a shareable item also gets " " plus its URI. With no title, only the
	 * URI is used. The result always goes through R.string.listening_to.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;

			} else {
				if (item.uri != null) {
					if (item.uri.length() > 0) {
						text = item.uri;
					}
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending fields are recorded first, because the dialog listener and
	 * onRequestPermissionsResult read them later. Once storage permission is granted, the sound is
	 * set at once. Otherwise the user either sees a rationale dialog or gets the system request
	 * directly, with the sound type as request code.
	 */
	private void startSetAsSound(int type, final int index) {

		pendingPermissionType = type;

		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from pendingPermissionType when OK is
							// pressed, and onRequestPermissionsResult maps it back to a sound
							// type.
							ActivityCompat.requestPermissions(Audio626371.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or dismissing the rationale drops the pending action, so a
							// later grant from elsewhere sets nothing.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);

			} else {

				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
				// Returns with the pending fields still set. onRequestPermissionsResult uses them
				// and then clears them.
				return;
			}

		} else {

			// Sound type codes map 1 to ringtone, 2 to notification and 3 to alarm. Any other
			// value sets nothing, but the pending fields are still cleared.
			switch (type) {
			case 1:
				setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
			}

			pendingPermissionType = -1;

			pendingTrackIndex = -1;

		}

	}

	@Override
	public void onTrackSelected(int index) {
		// A negative index, for example from a row with no adapter position, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Each entry uses its action as the group id and the playlist index as the item id, which
		// is how onContextItemSelected recovers the row. The track info entry needs a non-null
		// item, and the ringtone entry also needs telephony.
		if (playlist != null) {
			if (playlist.hasItemAt(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (isPhoneCapable()) {
						contextMenu.add(CONTEXT_MENU_SET_RINGTONE, index, 0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					contextMenu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					contextMenu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					contextMenu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio626371_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gets a list of string class names of parents of the current activity.
	 * 
	 * @return A string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a resource array, not from the manifest.
		Resources res = getResources();
		String[] classNames = res.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:

			// Back from the write-settings screen: if writing is now allowed and an action is
			// pending, it goes on to the storage permission step. If not, the pending action is
			// dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1) {
					if (pendingTrackIndex != -1) {
						startSetAsSound(pendingPermissionType, pendingTrackIndex);
					}
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

			break;

		default:
			break;
		}
		// super runs for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist, with player type 0.
			if (view.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TRACK_INDEX", index);
					intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				return;
			} else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
					return;
				}
			} else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
					return;
				}
			} else if (view.getId() == R.id.prev) {

				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only the local current index moves and the rows are redrawn, so the
				// highlight follows without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
				return;
			} else if (view.getId() == R.id.next) {

				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}

				return;
			} else if (view.getId() == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE. Any mode other than
				// SEQUENTIAL counts as on and toggles to SEQUENTIAL.
				ShuffleMode current = getShuffleMode();
				String message = null;
				if (current == ShuffleMode.SEQUENTIAL) {
					current = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					current = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(current, message);
				return;
			} else if (view.getId() == R.id.indicator_repeat) {
				RepeatMode current = getRepeatMode();
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				switch (current) {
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
				return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the playlist position. An id of -1 is not one of this activity's row
		// entries and is passed to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Only the item is stored here. showDialog then triggers onPrepareDialog,
					// which starts the lookup for pendingItem and later swaps in the info dialog.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		// Setting a sound needs two permissions in order: first the system write-settings
		// permission, checked here, and then storage, checked in startSetAsSound. onActivityResult
		// continues the chain after the settings screen.
		case CONTEXT_MENU_SET_RINGTONE: {
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					startSetAsSound(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		}

		case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					startSetAsSound(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		}
		case CONTEXT_MENU_SET_ALARM_SOUND: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					startSetAsSound(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		}
		// Shares the row's description as plain text. A missing playlist or item shows an error
		// toast instead. The empty-text fallback uses the app name.
		case CONTEXT_MENU_SHARE: {
			Intent intent = null;
			if (shareEnabled) {
				String text = null;
				int errorResId = 0;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						text = describeItem(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						errorResId = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorResId = R.string.error_no_playlist;
				}
				if (errorResId != 0) {
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}

		case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(position);
			// Only remote, non-live items can be downloaded. Local files and live streams are
			// ignored but still reported as handled.
			if (audioItem == null || !audioItem.isRemote() || audioItem.source.isLive()) {
				return true;
			}
			// Each PendingIntent gets its own request code from RequestCodes.next().
			// PendingIntents with equal intents and the same code are reused by the system, so a
			// fresh code keeps an older request's extras from being reused for this item.
			int requestCode = RequestCodes.next();
			String title = audioItem.title;
			Intent playIntent = new Intent("com.alrebex.songandlyrics.bestapps.audio.action.PLAY",
					null, this, AudioService.class);
			playIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TRACK_INDEX", position);
			playIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.PLAYER_TYPE", 0);
			if (playlist != null) {
				playIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.PLAYLIST_ID",
						playlist.id);
			}
			playIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.PLAYLIST_MANAGER_PREFIX",
					Audio626371_PlaylistManager.getPrefix());
			if (title != null && !title.isEmpty()) {
				playIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TITLE", title);
			}
			// A PendingIntent that reloads the saved playlist file travels with the play intent,
			// together with the playlist id and manager prefix.
			Intent loadIntent = Audio626371_PlaylistManager.createLoadIntent(this, "Audio626371_playlist.json");
			playIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (autoPlayIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			// The PendingIntent reaches the cache service either by a direct call, when it is
			// bound, or as an AUTOPLAY_INTENT extra on a DOWNLOAD service intent.
			if (audioCacheService != null) {
				audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
			} else {
				Intent downloadIntent = new Intent("com.alrebex.songandlyrics.bestapps.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI",
						audioItem.uri);
				downloadIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY_INTENT",
						autoPlayIntent);
				startService(downloadIntent);
			}
			break;
		}

		case CONTEXT_MENU_DOWNLOAD: {
			Intent intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (!audioItem.source.isLive()) {
							// A plain download without auto-play. Like download-and-play, it skips
							// local files and live streams.
							if (audioCacheService == null) {
								intent = new Intent("com.alrebex.songandlyrics.bestapps.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.requestDownload(audioItem.uri);
							}
						}
					}
				}
			}
			return true;
		}

		case CONTEXT_MENU_PAUSE: {
			Intent intent = null;

			if (audioService != null) {
				if (playlist != null) {
					// Pause, stop and reset act only when the service is playing this same
					// playlist and the position is playable. Otherwise nothing is sent.
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayableAt(position);

					if (isCurrent) {
						audioService.currentIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
					}
				}
			}
			if (intent != null) {
				startService(intent);
			}
			return true;
		}

		case CONTEXT_MENU_STOP: {
			Intent intent = null;

			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayableAt(position);

					if (isCurrent) {
						audioService.currentIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
					}
				}
			}
			if (intent != null) {
				startService(intent);
			}
			return true;
		}

		case CONTEXT_MENU_RESET: {

			boolean updated = false;
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayableAt(position);

					if (isCurrent) {
						audioService.currentIndex = 0;
						audioService.setAutoStart(false);
						// For the current track, reset seeks the player to 0 and clears the stored
						// progress. For any other row, only the cache progress is cleared, which
						// needs the cache service. The rows are redrawn only when something
						// changed.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

			return true;
		}

		case CONTEXT_MENU_UNPIN: {

			Intent intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Removes the item's cached copy, either directly or through a DELETE intent
					// to AudioCacheService.
					if (audioCacheService == null) {
						intent = new Intent("com.alrebex.songandlyrics.bestapps.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCache(audioItem.uri);
					}
				}
			}
			return true;
		}

		case CONTEXT_MENU_CANCEL_DOWNLOAD: {
			if (playlist != null) {
				// Cancelling needs a bound cache service. Without one nothing happens.
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			return true;
		}

		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_RESUME: {
			// Play and resume take the same path. playTrack restarts the service on the chosen
			// index.
			playTrack(position);
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio626371_activity_title);

		// Find the control view and inflate the controls layout if necessary.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout has to be inflated before the button lookups below, or they would
		// find nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own root id. onToolbarSwatchReady
			// later finds it as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Hook up the play and pause event handlers.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Hook up prev and next event handlers.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Get the playlist recycler view and optimize it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Assumes the layout has R.id.recycler. Later calls such as playTrack use recyclerView
		// without a null check.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTint == -1) {
			defaultTint = AppInfo.getDefaultTint(this);
		}

		// Get the saved members, if any.
		boolean wasGettingTrackInfo = false;
		// Restores the dialog fields, title text and refresh flags saved by onSaveInstanceState.
		// wasGettingTrackInfo notes that a lookup was in progress when the activity was torn down.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = state.getParcelable("GettingTrackInfo");
			wasGettingTrackInfo = pendingItem != null;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Get any passed in auto-play track
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no auto-play was requested. The index is used once the service connects or
			// the playlist view refreshes.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

			// Get the optional flag specifying if we started this activity from
			// the Media Player notification.
			startIntent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;
		// While the manager is not loading, an expandable playlist is requested from the saved
		// file. A fixed playlist is built from the resource arrays straight away.
		if (!Audio626371_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626371_track_types,
					R.array.Audio626371_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; a fresh one is expanded if none is
				// available.
				long maxAge = !showingTrackInfo && !wasGettingTrackInfo ? 86400000 : 0;

				loadPlaylist(maxAge);
			} else {
				// Build the playlist from the resources.
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same id is used in expandPlaylist, so isSamePlaylist can match lists built
				// either way.
				builder.id = "Audio626371/playlist_0";

				builder = builder.withResources(this, R.array.Audio626371_track_files,
						R.array.Audio626371_track_titles,
						R.array.Audio626371_track_descriptions,
						R.array.Audio626371_track_types);

				builder.createMode = CreateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start asks for the saved playlist again. A recreated activity keeps the
			// earlier request in flight.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio626371_track_types,
						R.array.Audio626371_track_files);
				needRefreshAction = playlistExpandable;

				// A new start has no load of its own under way, and the status may be one a dead
				// process left behind: ask for the saved playlist, queued after any running work.
				if (playlistExpandable) {
					loadPlaylist(86400000);
				}
			}

			// If there is an expansion in progress, show the refresh progress.
			if (Audio626371_PlaylistManager.isExpanding(this)) {

				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads.
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the current rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no controls colour is known yet, so applyToolbarTheme takes the primary tint
		// from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO: {

			LayoutInflater factory = LayoutInflater.from(Audio626371.this);

			// The view is kept in a field because onPrepareDialog and onSaveInstanceState look
			// into it for the text views and the scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the flag tells onSaveInstanceState and the next
							// onPrepareDialog that the dialog is closed.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the managed
					// dialog, so the next request builds it fresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:

			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Configure the share action
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Configure the refresh action

		if (needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// Stops a lookup still in flight and drops the service reference before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean done = false;

		switch (item.getItemId()) {

		// The list position is saved first, so refreshPlaylistView can scroll back after the
		// expanded playlist arrives.
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			done = true;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			done = true;
			break;
		case R.id.share:
			String text = "";

			// If the audio service has a current item then get its info
			if (audioService != null && audioService.hasTrack()) {
				// Use the title
				String audioServiceTitle = audioService.getTitle();
				if (audioServiceTitle != null) {
					if (audioServiceTitle.length() > 0) {
						if (!audioServiceTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, audioServiceTitle);
						}
					}
				}
				// Get the current audio item from the service
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					// If it's shareable, append the uri
					if (audioItem.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = describeItem(audioItem);
					}

				}
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			done = true;
			break;
		// The shuffle entries leave done false, so super.onOptionsItemSelected also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				done = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;

		default:
			break;
		}

		return done ? done : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so a later refresh can restore it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog current) {

		super.onPrepareDialog(id, current);

		if (id == DIALOG_TRACK_INFO) {

			// Each of artist, album, year, trackInfoShoutcast and description shows its heading,
			// line and text only when it is non-empty, and hides all three otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView
								.setText(trackInfoTitle != null ? trackInfoTitle.length() > 0 ? trackInfoTitle
										: getString(R.string.track_has_no_title)
										: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog is laid out.
								// Scrolling before layout would have no effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}

			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {

			final AudioItem item = pendingItem;
			if (item != null) {

				// Live streams use StreamInfoTask, unless the URI is the last one that failed, in
				// which case empty info is shown. Assets are read through AssetManager, and other
				// items through RemoteTrackTask.
				if (item.source.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask.OnResultListener listener = new StreamInfoTask.OnResultListener() {

							@Override
							public void onResult(StreamInfo info) {
								LoadedTrack track = null;
								if (info != null) {

									if (info.failed) {
										// A failed lookup is remembered, so the next request for
										// the same stream skips the fetch; the user is told once.
										lastBadHtml = item.uri;
										handler.post(new TrackInfoErrorTask(Audio626371.this));
									}
									track = info.getTrackInfo();
								}
								if (track == null) {
									track = LoadedTrack.empty();
								}

								showTrackInfo(item, track);
							}
						};
						trackInfoTask = new StreamInfoTask(listener);
						trackInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTask.OnResultListener listener = new TrackInfoTask.OnResultListener() {

						@Override
						public void onResult(LoadedTrack track) {
							showTrackInfo(item, track);
						}
					};
					if (item.isAsset()) {
						LocalTrackLoader loader = new LocalTrackLoader(listener);
						trackInfoTask = loader;
						try {
							String fileName = item.uri;
							// A non-empty playlist folder prefixes the asset name. For example,
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							if (playlist.folder != null) {
								if (!"".equals(playlist.folder)) {
									fileName = playlist.folder + "/" + fileName;
								}
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);

							loader.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (item != null) {
											showTrackInfo(item, null);
										}
									}
								});
							}
						}
					} else {
						RemoteTrackTask loader = new RemoteTrackTask(listener);
						trackInfoTask = loader;
						loader.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch. The progress dialog is removed
				// in a posted runnable rather than during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null) {
			SubMenu subMenu = modeMenu.getSubMenu();
			if (subMenu != null) {
				// Checks the radio item that matches the effective modes, which come from
				// preferences first.
				MenuItem item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		// The request codes are the sound types passed from startSetAsSound. Each sets the sound
		// only when the first result is a grant.
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending action is cleared on every path, including denial and unrelated codes.
		pendingPermissionType = -1;

		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. After an expansion the playlist is expanded again, and
		// after a save it is reloaded with a 24-hour maximum age, in case another screen changed
		// it.
		if (playlistExpandable) {
			AdManager.resume();

			LoadStatus status = Audio626371_PlaylistManager.readStatus(this);

			if (status == LoadStatus.EXPANDED) {
				// Re-read and re-save the playlist.
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				// If there is a saved playlist, load it again in case it has
				// changed.
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {

		super.onResume();
		// Nothing to do, all restoration is handled in onCreate().
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The pending item is saved only when a lookup is running, so its absence on restore means
		// there was none.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is kept.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// If the audio service is not bound, bind to it.
		if (!isServiceBound() && !isServiceBindRequested()) {
			setServiceBindRequestedFlag(true);
			Intent playIntent = new Intent("com.alrebex.songandlyrics.bestapps.audio.action.START", null, this,
					AudioService.class);

			playIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the audio cache service while the screen is started.
		if (!cacheBound) {
			// Counted as bound from the request on, so onStop unbinds it even before it connects.
			setCacheBoundFlag(bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE));
		}

		// Register the playlist manager broadcast receiver.
		if (playlistReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop nulls the
			// fields, so every start registers them exactly once.
			IntentFilter filter = new IntentFilter(
					"com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Register the audio service broadcast receiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.alrebex.songandlyrics.bestapps.broadcast.STATE_CHANGED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.broadcast.POSITION_CHANGED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.broadcast.TRACK_CHANGED");
			filter.addAction("com.alrebex.songandlyrics.bestapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register the set ringtone broadcast receiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.alrebex.songandlyrics.bestapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alrebex.songandlyrics.bestapps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Start the progress updater if the service had been previously
		// connected.
		refreshPlaybackUi();

	}

	@Override
	public void onStop() {

		super.onStop();

		if (playlistExpandable) {
			// If there is no refresh action in progress, save the playlist.
			if (!Audio626371_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The sync task reads the cache service, which is unbound just below, so the task is
		// cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the audio cache service.
		if (cacheBound) {
			unbindService(cacheConnection);
			setCacheBoundFlag(false);
			audioCacheService = null;
		}

		// Disconnect from the audio service, also when it has not connected yet.
		if (isServiceBound() || isServiceBindRequested()) {
			unbindService(serviceConnection);
			setServiceBoundFlag(false);
			setServiceBindRequestedFlag(false);
		}

		// Unregister the audio service receiver.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager receiver.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so the next refresh looks them up again from the current
		// layout.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat modes. The list position uses this activity's own
		// getPreferences file instead.
		return getSharedPreferences("com.alrebex.songandlyrics.bestapps.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Hides the progress dialog and shows the track info dialog for the item.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack track) {
		// Cleared at once so that onSaveInstanceState and the cancel listener no longer see a
		// running lookup. The dialog swap runs on the handler because this may be called from a
		// task callback.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Readies the filled track info fields for the dialog; a new track starts at the top.
	 */
	void updateTrackInfo(boolean newTrack) {
		// Only a new track resets the scroll position. The same track keeps trackInfoScrollY.
		if (newTrack) {
			trackInfoScrollY = 0;
		}
	}

	/**
	 * Fills the track info fields from the item and its loaded stream info.
	 */
	private void fillTrackInfo(AudioItem item, LoadedTrack track) {
		// A real result adds the stream's song title under the item title and builds the stream
		// status lines: online state, current and unique listeners, peak, maximum and bitrate. An
		// empty or null result keeps only the item title. Artist, album and year are always
		// blanked, and the description comes from the item.
		if (track != null && track != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			String itemTitle = item.title;
			trackInfoTitle = track.getSongTitle().length() > 0 ? itemTitle + lineSeparator
					+ lineSeparator + track.getSongTitle()
					: itemTitle;
			String status = getString(track.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
							track.currentListeners, track.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							track.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners,
							track.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, track.bitrate);
			trackInfoShoutcast = status;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				// The single Toast is created on first use and then reused.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void applyToolbarTheme(int controlsColor) {

		// Apply the primary color.
		if (controlsColor != -1) {
			primaryColor = controlsColor;
		} else {
			int attrValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrValue != 0) {
				int styleId = ThemeUtils.getThemeStyle(this, attrValue);
				primaryColor = ThemeUtils.getStyleColor(styleId);
			}
		}

		// Apply the secondary color.
		secondaryColor = primaryColor;
		int attrValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrValue != 0) {
			int styleId = ThemeUtils.getThemeStyle(this, attrValue);
			secondaryColor = ThemeUtils.getTintedColor(styleId,
					primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView endTimeView = (TextView) findViewById(R.id.time_total);
		if (endTimeView != null) {
			endTimeView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
		// -1 means there is no swatch. The controls bar keeps its background and only the tints
		// are applied.
		if (swatchColor != -1) {

			// Set the color of the controls.
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(controlsColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows the refresh progress, or defers it until the refresh action is
	 * available.
	 */
	private void showRefreshProgress() {
		// Without a refresh item the request is remembered, and onCreateOptionsMenu shows the
		// progress once the item exists.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the refresh progress.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also drops a deferred request, so a later menu build does not show stale progress.
		startProgressWhenReady = false;

	}

	/**
	 * Updates the UI based on whether the current playlist is playing or not.
	 */
	void refreshPlaybackUi() {
		// The seek bar is looked up again on each call, because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// When the service is on this playlist, the bar shows duration and position, seeks
			// follow user drags, and the 1000 ms updater runs while playing. Otherwise everything
			// resets to 0:00 with the no-track title.
			if (audioService != null && isCurrentPlaylistPlaying()) {

				// Enable the seekbar control.
				seekBar.setEnabled(true);

				// If the service has a track loaded, display it.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the status line only when no title view is cached
					// or the line is empty or shows no_track, so an error or stream text set by
					// broadcasts stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}

					// Display the current track time.
					String trackTime = "0:00";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						trackTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(trackTime);

					// Display the total time.
					trackTime = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						trackTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(trackTime);

					// Start seek progress updating if the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the service's. The
						// label follows the drag in either case.
						if (fromUser) {
							if (audioService != null) {
								// Set the service's current seek position.
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								// Display the seek position.
								String currentTimeLabel = TimeFormatter.format(progress);
								setCurrentTimeText(currentTimeLabel);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				// Disable the seek bar controls and clear the current, total,
				// and progress time displays.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				// Display the no track status line.
				setTrackTitle(getString(R.string.no_track));
				resetStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * @param playIndex
	 */
	private void playTrack(int playIndex) {

		if (playlist != null) {
			// The playlist's index is updated before the adapter lookup, so the row highlight
			// follows even when no item or service is there to play.
			playlist.setCurrentIndex(playIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItemAt(playIndex) : null;

		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.currentIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// The play intent carries only the track index. The service already received this
				// playlist through setPlaylist.
				intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TRACK_INDEX", playIndex);
				startService(intent);
				// Cleared so the next setTrackTitle or refresh looks up the title view again.
				titleView = null;

				// When the service is not bound yet, it is bound with the same play intent, and
				// the connection callback then redraws the controls.
				if (!isServiceBound()) {
					setServiceBindRequestedFlag(true);
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Update the UI for the selected track.
					refreshPlaybackUi();
				}
			}
		}

	}


	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist. For example, isPlaying true while the service
		// plays another playlist still shows the play button.
		boolean playing = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}

		}
	}

	private void setCurrentTimeText(String text) {
		// The time views are looked up lazily, because the controls come from an inflated stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is kept even when the view is missing, so it can be saved and compared later.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Save the playlist list position in the shared preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and index 0 is stored
			// instead.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", index);

					if (playlist != null) {
						// The playlist's state name and current index are also stored next to the
						// scroll index.
						prefEditor.putString("playerState", playlist.state.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Saves the playlist using the Playlist Manager.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.action.SAVE", null, this,
				Audio626371_PlaylistManager.class);
		saveIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILENAME", "Audio626371_playlist.json");

		// The manager takes the playlist from its static slot. It must be set before the SAVE
		// intent starts the manager.
		Audio626371_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Loads the saved playlist using the playlist manager.
	 * 
	 * @param maxAgeMillisecs
	 *            Maximum age of the saved file to be accepted.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.action.LOAD", null, this,
				Audio626371_PlaylistManager.class);
		loadIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILENAME", "Audio626371_playlist.json");
		// The manager gets the file name and a maximum age. The manager decides what an older file
		// means.
		loadIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Restores the playlist list position from the shared preferences.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to the top of the list when no position has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}

		}
	}

	private void expandPlaylist() {

		Intent serviceIntent = new Intent("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio626371_PlaylistManager.class);

		// The playlist built here carries only id, modes and owner. The manager fills it from the
		// resource ids passed as extras and saves it afterwards. The progress shown here is hidden
		// on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio626371/playlist_0";
		builder.createMode = CreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();

		Playlist newPlaylist = builder.build();
		Audio626371_PlaylistManager.setCurrentPlaylist(newPlaylist);

		serviceIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio626371_track_files);
		serviceIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio626371_track_titles);
		serviceIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio626371_track_descriptions);
		serviceIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio626371_track_types);
		serviceIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILENAME",
				"Audio626371_playlist.json");
		serviceIntent.putExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshProgress();

	}

	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, and later playlists are swapped into it, which keeps the
		// row views and scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio626371.this, playlist,
					R.layout.audio_list_row_audio626371));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position of the playlist.
		restoreListPosition();

		// Resume the previous track if necessary
		if (playlist != null) {
			if (audioService != null) {

				// && binds tighter than ||, so this reads active || (paused && !sameList). An
				// active service plays the track. A paused service plays it only when it holds a
				// different playlist. A stopped one does nothing.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean active = audioService.isActive();
					boolean paused = audioService.isPaused();
					if (active || paused && !sameList) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (resumePending) {

						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean active = audioService.isActive();
						boolean paused = audioService.isPaused();
						if (active || paused && !sameList) {
							playTrack(0);
						}
					} else {
						// Nothing pending: this return skips the resumePending reset below.
						return;
					}
				}

				resumePending = false;
			}
		}
	}

	/**
	 * Carries the service's current track and state over to a newly loaded
	 * playlist and hands it to the audio service.
	 */
	private void setNewPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service playlist that is a different object and a different playlist is left
				// alone. Otherwise the service's current item is looked up in the new list, first
				// by item and then by URI, and becomes its current index. The service's playback
				// state is then copied to the new list.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service list's index 2 no longer holds the playing item, so the
					// playing item is searched in the new list, say found at 5, and index 5 is set
					// if it exists.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.hasItemAt(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.currentIndex = 0;
		}
	}

	/**
	 * Returns true if the url differs from the last url whose HTML was bad.
	 */
	private boolean isNewBadHtml(String url) {
		// A null URL never counts as new. Any other URL is new unless it equals lastBadHtml.
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	private boolean isServiceBound() {
		return serviceBound;
	}

	/**
	 * Set the bound flag.
	 * 
	 * @param serviceBound
	 *            The new value of the bound flag.
	 */
	private void setServiceBoundFlag(boolean serviceBound) {
		this.serviceBound = serviceBound;

	}

	private boolean isServiceBindRequested() {
		return serviceBindRequested;
	}

	/**
	 * Set the bind requested flag.
	 * 
	 * @param serviceBindRequested
	 *            The new value of the bind requested flag.
	 */
	private void setServiceBindRequestedFlag(boolean serviceBindRequested) {
		this.serviceBindRequested = serviceBindRequested;

	}

	/**
	 * @param cacheBound
	 *            the cacheBound to set
	 */
	void setCacheBoundFlag(boolean cacheBound) {
		this.cacheBound = cacheBound;

	}

	/**
	 * 
	 * @return True if the playlist is the one currently loaded by the audio
	 *         service.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean playing = false;
		// Only compares playlist identity. It is true while paused or stopped as long as the
		// service holds this playlist.
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playing = playlist.isSamePlaylist(servicePlaylist);
			}
		}
		return playing;
	}

	private void resetStatusBlink() {
		if (statusBlinker != null) {
			// Without the time view nothing is changed, including the blinker.
			if (currentTimeView != null) {
				statusBlinker.stopBlinking();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * @return the shuffleMode
	 */
	private ShuffleMode getShuffleMode() {
		// The saved value falls back to SEQUENTIAL when the key is missing, so the playlist and
		// service fallbacks apply only when no preferences object is returned.
		ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * @return the repeatMode
	 */
	private RepeatMode getRepeatMode() {
		// The same lookup order as shuffle: preferences first, with OFF when the key is missing,
		// then the playlist, the service and finally OFF.
		RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}

		}
		return mode;
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode.
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private boolean canWriteSettings() {
		// The system write-settings permission exists only from Android M on. Earlier versions
		// always allow writing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int type, int index) {

		// Save the parameters for later when the permission is granted for
		// writing settings.
		pendingPermissionType = type;
		// The type and index are stored so onActivityResult can continue after the user returns
		// from the settings screen.
		pendingTrackIndex = index;

		// We need permission.
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Ask the user to grant WRITE_SETTINGS permission.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens this app's own page of the write-settings screen for the result
					// matched by WRITE_SETTINGS_REQUEST_CODE.
					intent.setData(Uri.parse("package:com.alrebex.songandlyrics.bestapps"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);

	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. Dismissing
		// the dialog goes to the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Return true if the phone supports voice services. (Is not WiFi only.)
	 * 
	 * @return True if the phone supports voice services. Otherwise, false.
	 */
	private boolean isPhoneCapable() {
		// Defaults to capable when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as
		// not capable.
		boolean capable = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			capable = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return capable;
	}

	/**
	 * @return true if the device has an SD or similar card, false otherwise.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return true if the cached file at the given path exists.
	 */
	private boolean cachedFileExists(String filePath) {
		// A bound cache service and a non-empty path are required.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(filePath).exists();
	}

	private void setItemAsSound(int index, int type) {
		// Checks run in order: storage mounted, playlist present, item present, not live, then
		// phone capable for a ringtone. Each failure shows its own toast. The copy itself is done
		// by SetRingtoneService, started with the item, folder and type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {

				AudioItem audioItem = playlist.hasItemAt(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String text = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();

					} else {
						boolean phoneCapable = isPhoneCapable();
						if (!phoneCapable && type == RINGTONE_TYPE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.alrebex.songandlyrics.bestapps.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.alrebex.songandlyrics.bestapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.alrebex.songandlyrics.bestapps.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {

		int resId = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			// Only the three RingtoneManager types are named. Anything else throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Sync the caches and downloads
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * The activity whose playlist and services are read from the background thread. It must be
		 * set before execute.
		 */
		Audio626371 owner;

		@Override
		protected Object doInBackground(Object... values) {

			boolean changed = false;

			// Returns whether any row's cache state changed. Pinned items without a kept file are
			// marked not downloaded. DOWNLOADED items become downloaded or NONE depending on the
			// file. With a service, queued items may start downloading, stale PLAYING or STREAMING
			// rows become STOPPED, and the current item takes the player's state.
			if (owner.playlist != null && owner.audioCacheService != null) {

				boolean keepCache = CacheSettings.isKeepCache();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (owner.audioService != null) {
					boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService
							.getPlaylist());
					AudioItem playingItem = isCurrent ? owner.audioService.getCurrentItem()
							: AudioItem.empty();

					final int count = owner.playlist.size();
					// isCancelled is checked for each item, so onStop's cancel stops the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {

							String id = item.uri;
							boolean isSame = item.isSameTrack(playingItem);

							if (owner.audioCacheService.containsItem(id)) {
								CacheItem cache = owner.audioCacheService.getCacheItem(id);
								if (cache.pinned) {
									if (!(keepCache && owner.cachedFileExists(cache.filePath))) {
										owner.audioCacheService.setItemDownloaded(id, false);
										changed = true;
									}

								} else if (cache.state == CacheState.DOWNLOADED) {
									if (keepCache && owner.cachedFileExists(cache.filePath)) {
										owner.audioCacheService.setItemDownloaded(id, true);
									} else {
										owner.audioCacheService.setItemStatus(id, CacheState.NONE);
									}

									changed = true;
								}
								CacheState state = cache.state;
								// Queued items are downloaded only when auto-download is on, and
								// only remote, non-live ones.
								if (autoDownload && state == CacheState.QUEUED) {

									// Auto download queued files.
									if (item.isRemote() && !item.source.isLive()) {
										owner.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!isCurrent || !isSame)) {
									owner.audioCacheService.setItemStatus(id, CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing item of this playlist is marked STREAMING, PLAYING or
							// PAUSED from the service. A stopped service leaves it unchanged.
							if (isCurrent && isSame) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(id, CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(id, CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(id, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// Check cached files for deletions.

					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {

							String id = item.uri;

							if (owner.audioCacheService.containsItem(id)) {
								CacheItem cache = owner.audioCacheService.getCacheItem(id);
								if (cache.pinned) {
									if (!(keepCache && owner.cachedFileExists(cache.filePath))) {
										owner.audioCacheService.setItemDownloaded(id, false);
										changed = true;
									}

								} else if (cache.state == CacheState.DOWNLOADED) {
									if (keepCache && owner.cachedFileExists(cache.filePath)) {
										owner.audioCacheService.setItemDownloaded(id, true);
									} else {
										owner.audioCacheService.setItemStatus(id, CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a Boolean, so the cast holds. The rows are redrawn only when
			// something changed and the task was not cancelled.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Receiver for broadcasts intents from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action.
			String action = intent.getAction();

			// Ignore events that are not for the current playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			// If this is a state change broadcast
			if ("com.alrebex.songandlyrics.bestapps.broadcast.STATE_CHANGED".equals(action)) {

				// Get the new state and player type.
				String stateName = intent
						.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.STATE");
				int playerType = intent.getIntExtra("com.alrebex.songandlyrics.bestapps.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetStatusBlink();
					// On stop the title is blanked, unless it already shows no_track, which is
					// kept.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}

					// Preparing already shows the pause button, so the controls look busy before
					// playback starts.
					updatePlayPauseButtons(true);

					resetStatusBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetStatusBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					// Paused starts the blinking time label. Playing, Preparing and Stopped stop
					// it through resetStatusBlink.
					if (statusBlinker != null) {
						statusBlinker.startBlinking();
					}
					break;

				default:
				}

				// Refresh the playlist rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.alrebex.songandlyrics.bestapps.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.alrebex.songandlyrics.bestapps.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					String currentTimeLabel = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTimeLabel);
				}
			} else if ("com.alrebex.songandlyrics.bestapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, text is blanked unless
				// the line already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);

			} else if ("com.alrebex.songandlyrics.bestapps.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.alrebex.songandlyrics.bestapps.broadcast.ERROR".equals(action)) {

				String text = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}

		}

	}

	/**
	 * The audio cache service receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Receiver for broadcasts intents from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action.
			String action = intent.getAction();

			// If this is a playlist loaded broadcast
			if ("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one.
				boolean switchService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(playlist));

				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();

				// The manager hands the loaded playlist over through its static current playlist.
				Playlist newPlaylist = Audio626371_PlaylistManager.getCurrentPlaylist();

				// Replace the current playlist with the loaded one.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved modes override those stored in the loaded file.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					setNewPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved back right away, which includes the current
					// index set by setNewPlaylist.
					savePlaylist();

					if (switchService) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;

					}

					// Use the playlist for view updates
					refreshPlaybackUi();

					// Ensure the status line blinks to notify the user when
					// audio has been paused.
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (statusBlinker != null) {
									statusBlinker.startBlinking();
								}
							}
						}
					}

				}

			} else if ("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so a fresh one is expanded from the resources.
				expandPlaylist();
			} else if ("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean switchService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(playlist));

				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio626371_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					setNewPlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Unlike a load, this branch does not save, because expandPlaylist already
					// asked the manager to save after expanding. The refresh progress is hidden in
					// every case.
					if (switchService) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;

					}
				}
				hideRefreshProgress();
			} else if ("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusName = intent
						.getStringExtra("com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING is acted on, by hiding the refresh progress. A missing
				// status is ignored.
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// LoadStatus.
					LoadStatus status = LoadStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}

				}

			}

		}

	}

	/**
	 * Receiver for broadcasts intents from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action.
			String action = intent.getAction();

			// If this is a success intent
			if ("com.alrebex.songandlyrics.bestapps.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.alrebex.songandlyrics.bestapps.SetRingtoneService.ERROR".equals(action)) {
			}

		}

	}
}
