/*
 * Shows a list of audio tracks with transport controls and keeps them in step with a bound
 * playback service and a bound cache service. The playlist is either built from resource arrays at
 * once or, when it can be expanded, loaded and expanded by a separate playlist manager service
 * that answers with local broadcasts. PlaylistManagerReceiver installs each new list, reconciles
 * it with the service's list and redraws the rows. AudioServiceReceiver and a one-second polling
 * runnable drive the seek bar, times, title and play/pause buttons, but only while the service's
 * list matches this one. Track context menus offer info dialogs, sharing, cache actions, and
 * setting a track as ringtone, notification or alarm sound through write-settings and storage
 * permission steps linked by two fields; services and receivers are bound in onStart and released
 * in onStop.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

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
import android.media.MediaMetadataRetriever;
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

public class Audio452837 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Track list. Its adapter is the PlaylistAdapter created by refreshAdapter, and it is cast
     * back wherever rows must be redrawn or the playlist swapped.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical layout manager. Its first completely visible row is stored under KEY_LIST_INDEX in
     * onPause, and refreshAdapter scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    // preferences/bundle tags
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Holds the parcelable item whose details are being fetched. Finding it on restore makes
     * onCreate treat the info dialog as showing.
     */
    private static final String KEY_LOADING_INFO = "GettingTrackInfo";
    /**
     * Stores lastBadHtml, so a stream whose details could not be read is not fetched again after
     * recreation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_INFO = "ShowingTrackInfo";
    private static final String KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the info dialog. It is read from the dialog's scroll view at save time and
     * reapplied when the dialog is prepared.
     */
    private static final String KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Stores refreshInProgress: a refresh spinner request that could not be shown yet because the
     * menu item did not exist.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * These two keys live in the shared audio preferences file from getAudioPreferences. The list
     * index and player state go to the activity's own preferences instead.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    // context menu groups for cached tracks:
    private static final int MENU_GROUP_ID_SAVE = 11;
    /**
     * onContextItemSelected checks these groups alongside the context groups below, so the two
     * value ranges must stay apart. It reads every item id as a track position.
     */
    private static final int MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_RESUME = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_REWIND = 18;
    private static final int MENU_GROUP_ID_DELETE = 19;

    // context menu groups and IDs:
    private static final int CONTEXT_GROUP_ID_RING = 1;
    /**
     * The ringtone, notification and alarm values 1, 2 and 3 equal the literal type codes passed
     * to requestSetAsTypeWithPermission, which are also used as permission request codes.
     */
    private static final int CONTEXT_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_GROUP_ID_INFO = 6;

    // dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. It differs from the permission request
     * codes 1 to 3 handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // 24 hours
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // manifest permissions
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Resolved once in onCreate from ResourceNames, with -1 meaning not yet resolved. The share
     * text falls back to the app name found through it.
     */
    int appNameRes = -1;
    static private boolean defaultEnabled = true;
    /**
     * Shared by every instance; only isParentReachable calls it.
     */
    static private AppChecker appChecker = new AppChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether incoming titles
     * may overwrite it.
     */
    private String statusText;
    /**
     * Carry the ringtone type code (1, 2 or 3) and the track row across the write-settings screen,
     * the rationale dialog and the permission result. -1 means no request is pending, and each
     * finished outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    private Playlist	playlist;

    /**
     * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up. The dialog's OK and cancel listeners clear it, and it is
     * saved under KEY_SHOWING_INFO.
     */
    boolean showingTrackInfo;
    /**
     * When this is true and no autoPlayTrack is set, track 0 is started once, either on service
     * connection or in refreshAdapter; both places clear the flag after one try.
     */
    private boolean autoPlayPending;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the track arrays
     * describe an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshProgress runs before refreshMenuItem exists, so that onCreateOptionsMenu
     * can expand the item once it is created.
     */
    private boolean refreshInProgress;

    private PlayerType		playerType = PlayerType.STREAM;

    /**
     * ARGB colours with alpha 0xdf. applyToolbarColors replaces both with theme-derived values:
     * accentColor for active controls and iconColor for inactive indicators.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Contents of the info dialog. The metadata callbacks and showTrackInfo write them,
     * onPrepareDialog reads them, and onSaveInstanceState saves them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info was requested. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
     * onPrepareDialog knows what to load, and cleared once a result is shown or the load is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata load; non-null means its result is still wanted. Each callback checks it,
     * so clearing it on cancel or destroy makes late results be ignored.
     */
    MetadataTask trackInfoLoader;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start, with
     * -1 meaning none. The service connection or refreshAdapter consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Id of the last live stream whose details were empty or failed with an HTML or parse error;
     * hasNewTrackInfo uses it to skip fetching that stream again. Being volatile, a write from
     * another thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Views are looked up lazily. onStop and playTrack set some of these to null so the next
     * access finds them again.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton, pauseButton;

    /**
     * serviceBound is set on connection and serviceBinding once bindService has been called.
     * onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * while it is true.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi cacheApi;
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Gate the track context menu entries. showShareAction decides whether the options menu keeps
     * its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; the current-time view is shown or hidden according to its value
     * before the flip.
     */
    private boolean titleVisible = false;
    /**
     * A single Toast, created on first use and reused for every message by changing its text.
     */
    private Toast toast = null;
    /**
     * Created with the looper of the thread constructing the activity, so runnables posted by
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Refresh action item, or null when the menu has none. showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each tick shows or hides the current-time label, which makes the time blink while paused;
     * stopTitleBlink stops the timer and leaves the label visible. Starting from titleVisible
     * false, the ticks hide, show, hide, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * On connection the controls are refreshed first, then the two playlists are reconciled. The
     * service gets this list when it has none, or this activity adopts the service's list when the
     * two match, so both sides share one object. Pending auto-play runs after that, once a list is
     * in place.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be this app's ServiceBinder. Whatever its reference yields is
            // null-checked before use.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            refreshPlaybackControls();
            // A service paused on this list brings back the blinking time after recreation.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this list with startPosition 0
                // and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // On a match the service's own object replaces this one, keeping its current
                    // index and state, and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track index wins over the generic pending flag. Both are cleared, so
                // auto-play happens at most once here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the modes of the service's list.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is first told its current file, and only then is
     * mergeAndDeleteCache called with the activity-specific file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio452837_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets onStart bind again.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Refreshes the seek bar and time label from the service, then reposts itself every 1000 ms
     * only while the service reports playing, so polling ends by itself after a pause or stop. A
     * position of -1 is written to the bar unchanged but shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                String formatted = "0:00";
                if (position == -1) {
                    seekBar.setProgress(position);
                } else {
                    seekBar.setProgress(position);
                    formatted = TimeFormat.format(position);
                }
                setCurrentTimeText(formatted);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Every action is ignored unless the service's playlist matches this activity's, so playback
     * of another list does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.STATE");
                intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // A full refresh picks up the duration, position and title and starts
                        // position polling.
                        refreshPlaybackControls();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    // A new track is being prepared: the bar and time reset to zero before a
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // After onStop seekBar is null, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked unless it already shows the no_track text, in which
                        // case that text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // A pause shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playback state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. While the service is stopped,
                // non-empty text is replaced by "" unless the title currently shows no_track. For
                // example, a stopped service sending "Track A" while the title shows "Track B"
                // yields an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // stopped: don't show the now playing text
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a missing message leaves the title
                // alone.
                String message = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results of the playlist manager service, which hands lists over through its static
     * getPlaylist. LOADED and EXPANDED install the new list, NOT_LOADED falls back to expanding
     * from resources, and an expanding error only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or its
                // list matches the list shown so far. A bound service without a list therefore
                // counts as playing this one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio452837_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat preferences override whatever modes the loaded
                    // list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's list is reconciled and updated first; the rows, icons and the
                    // saved copy follow.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // A service that was on the old list is pointed at the new one with
                    // startPosition reset to 0.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackControls();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, except that savePlaylist is not called here;
                // expandPlaylist already passes the save-after-expanding extra to the manager.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio452837_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no list came back, so the spinner does not stay up after an
                // expansion answer.
                hideRefreshProgress();
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player's state, off
     * the UI thread, and returns whether anything changed. The activity field must be set before
     * execute, because doInBackground dereferences it immediately. Cancellation is checked between
     * tracks.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Boolean> {
        Audio452837 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(final String... params) {
            boolean modified = false;

            // Without both a playlist and a bound cache service nothing is checked, and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCachingAllowed();
                boolean autoDownload = CachePreferences.isAutoDownloadAllowed();
                boolean changed = false;

                // With a player bound, play states are synced as well. Without one, only the saved
                // and downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item is used only while the service plays this list;
                    // otherwise the empty item is compared.
                    AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.url;
                        boolean playing = item.isSameAs(current);
                        if (activity.audioCacheService.isItemAvailable(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            // A record marked saved keeps that mark only if caching is allowed and
                            // its file exists; otherwise it goes back to being cached on playback.
                            if (cacheItem.saved) {
                                boolean exists = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    // file doesn't exist. reset to cache on playback
                                    activity.audioCacheService.setItemSaved(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // downloaded but not marked as saved: mark it saved if the file exists, otherwise reset it
                                boolean exists = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemSaved(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // When auto-download is allowed, downloadItem is called on queued
                            // entries that can be cached and are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Only queued, cacheable, non-stream items are downloaded, and
                                // only when auto-download is allowed.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record left in a play state for a track the player is not on
                                // is set to STOPPED.
                                if (!isPlaylist || !playing) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // keep the status of the current track in sync with the player
                        if (isPlaylist && playing) {
                            // Playing maps to STREAMING or PLAYING by the service's streaming
                            // flag, and paused maps to PAUSED. A player that is neither leaves the
                            // record as it is.
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(filename, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same file checks as above without player sync. Rows needing no change
                    // continue before changed is set.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.url;
                        if (activity.audioCacheService.isItemAvailable(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            if (cacheItem.saved) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemSaved(filename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
                // Also true when a record was only re-marked, so onPostExecute redraws the list.
                modified = changed;
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Runs on the UI thread. The list is redrawn only when a record changed and the task
            // was not cancelled.
            if (!isCancelled()) {
                if (result.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Wires the control buttons, prepares the list and restores the dialog and refresh state, then
     * obtains the playlist. A list that cannot be expanded is built from resources at once;
     * otherwise the manager service is asked, and its answer is handled later by
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingInfo = false;

        setToolbarTitle(R.string.Audio452837_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout file instead of
            // taking one from the stub.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control may be absent from the layout, so every lookup is null-checked before a
        // listener is attached.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonView = findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its content do not change its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = ResourceNames.getAppNameRes(this);
        }

        if (savedInstanceState != null) {
            // A pending info request counts as showing info, which later makes loadPlaylist use a
            // maximum age of 0.
            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_INFO);
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(KEY_LOADING_INFO);
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once, before the services reconnect.
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from storage and any other list
        // is built from the resource arrays right away. When the manager is busy, its result is
        // awaited, and the spinner is shown if it is expanding.
        if (!Audio452837_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452837_track_types, R.array.Audio452837_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while the info dialog is showing or pending; otherwise it is 24 h ×
                // 60 min × 60 s × 1000 ms = 86,400,000 ms.
                long maxAge = (showingInfo || showingTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio452837/playlist_875064_391844_452837";
                // The list built from the four resource arrays carries the fixed id, the stored
                // modes and this class name as owner.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio452837_track_files, R.array.Audio452837_track_titles, R.array.Audio452837_track_descriptions, R.array.Audio452837_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio452837_track_types, R.array.Audio452837_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio452837_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);

        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * True when id is non-null and differs from the last failed id. For example, with lastBadHtml
     * equal to stream X, asking for X returns false, and the info dialog opens with empty details
     * without a fetch.
     */
    private boolean hasNewTrackInfo(String id) {
        return id != null && !id.equals(lastBadHtml);
    }

    /**
     * Resolves the record's file name through the cache service's getItemPath and checks that the
     * file exists. It returns false without a bound service or with a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Finishes a stream info load. The loader and pending item are cleared at once, so no other
     * callback acts on them, and the dialog work is posted to the UI thread. The title gets the
     * current song after two line separators: title "News" and song "Live" give "News", a blank
     * line, then "Live". Status, listener counts, peak, maximum and bitrate fill the stats text.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // Emptiness is tested by reference against ShoutcastInfo.empty(), so only that
                    // instance or null counts as empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        String currentSong = info.getCurrentSong();
                        if (currentSong.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        shoutcastInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the list's current index, then fetches the row's item from the adapter and gives up if
     * there is none, even though the index has already moved. With a service, it hands over this
     * list, starts the play action for that index, and binds if not yet bound. Without a service
     * nothing else happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones only, phone service. Each failure shows a long toast and returns. A
     * passing item goes to SetRingtoneService with its playlist folder and type; without telephony
     * an alarm request passes but a ringtone request stops.
     */
    private void setAsType(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // typeName throws for any type other than ringtone, notification or alarm; every
            // caller passes one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService()) {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and dropping the brackets when
     * all three are empty. The URL is appended when it is shareable, and the result is wrapped in
     * the listening_to format. Title "T" with no artist, album "B" and year "Y" gives "T (B, Y)";
     * without a title only the URL is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotArtist || gotAlbum || gotYear) {
                    description = title + " (";
                    if (gotArtist) {
                        description += artist;
                        if (gotAlbum) {
                            description += ", " + album;
                        }
                        if (gotYear) {
                            description += ", " + year;
                        }
                    } else if (gotAlbum) {
                        description += album;
                        if (gotYear) {
                            description += ", " + year;
                        }
                    } else if (gotYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // Applied even to an empty description or a null item.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts.
     */
    private String typeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Play hands this list to the service and starts its current index, or 0 when there is no
     * list; without a bound service, play, pause and stop do nothing. Prev and next go to the
     * service only while it plays this list; otherwise only this list's cursor moves and the rows
     * are redrawn. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Any mode other than SEQUENTIAL, not only SHUFFLE, switches shuffle off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Records the type and row, then checks the storage permission. Without it, a rationale dialog
     * or a direct request follows with the type as request code, and onRequestPermissionsResult
     * finishes the job. With it, the sound is set at once (1 ringtone, 2 notification, 3 alarm;
     * other codes do nothing) and both fields are reset.
     */
    private void requestSetAsTypeWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio452837.this, new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                // Declining drops the pending request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Records the type and row, then asks the user to allow system setting changes. OK opens the
     * system write-settings screen for this package, and onActivityResult resumes with
     * REQUEST_CODE_WRITE_SETTINGS; any other answer, or cancelling, drops the request.
     */
    private void requestWriteSettingsWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.abdullah.kamel"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 write-settings access is granted at install time, so only newer systems need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The menu item's id is the track position and its group picks the action. An id of -1 and
     * unknown groups go to the superclass, and every handled group returns true whether or not it
     * did anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_ID_INFO:
                // The actual load starts in onPrepareDialog for the progress dialog, which reads
                // pendingTrackItem.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_GROUP_ID_RING:
                if (ringtoneEnabled) {
                    // Two gates in a row: write-settings access first, then the storage
                    // permission. The literal 1 travels through both as type and request code.
                    if (!canWriteSettings()) {
                        requestWriteSettingsWithPermission(1, trackIndex);
                    } else {
                        requestSetAsTypeWithPermission(1, trackIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsWithPermission(2, trackIndex);
                    } else {
                        requestSetAsTypeWithPermission(2, trackIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsWithPermission(3, trackIndex);
                    } else {
                        requestSetAsTypeWithPermission(3, trackIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_ID_SHARE:
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String content = describeTrack(selectedItem);
                            // An empty description falls back to "listening to" with the app name.
                            if (content.length() == 0) {
                                String appName = ResourceNames.getAppName(this, appNameRes);
                                content = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Save builds a play intent for AudioService carrying the track index, playlist id,
            // manager prefix and title, plus a pending load intent for the manager. The wrapped
            // play intent goes to the cache service's download queue, or the cache service is
            // started with a DOWNLOAD action when it is not bound.
            case MENU_GROUP_ID_SAVE:
                if (playlist != null) {
                    AudioItem saveItem = playlist.getItem(trackIndex);
                    if (saveItem != null && saveItem.isCacheable() && !saveItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // pending intents built for different tracks stay separate.
                        int intentId = IdGenerator.next();
                        // This local refers to the same list as the field.
                        Playlist playlist = this.playlist;
                        String title = saveItem.title;

                        Intent autoPlayIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_MANAGER_PREFIX", Audio452837_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TITLE", title);
                        }

                        // The load intent, wrapped in its own PendingIntent, travels inside the
                        // play intent under the PLAYLIST_LOAD_INTENT extra.
                        Intent loadIntent = Audio452837_PlaylistManager.createLoadIntent(this, "Audio452837_playlist.json");
                        // Created with flags 0, the platform's default behaviour.
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(saveItem.url, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, it is started with a DOWNLOAD
                                // action carrying the URL, autoplay on and the same pending play
                                // intent.
                                Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", saveItem.url);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", true);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Breaks out early and skips the analytics calls; the method still
                            // returns true.
                            break;
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem saveItem = playlist.getItem(trackIndex);
                    if (saveItem != null && saveItem.isCacheable() && !saveItem.type.isLiveStream()) {
                        // Download without autoplay: the bound service is called directly;
                        // otherwise the cache service is started with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(saveItem.url);
                        } else {
                            Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", saveItem.url);
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_ID_CANCEL_DOWNLOAD:
                // Needs a bound cache service; without one the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.url);
                    }
                }
                break;
            case MENU_GROUP_ID_PLAY:
            case MENU_GROUP_ID_RESUME:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_ID_PAUSE:
                // Pause and stop act only when the service plays this list and this row is its
                // current track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_ID_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_ID_REWIND:
                // Needs a bound playback service and a playlist. On the service's current track,
                // playback seeks to 0 and the stored progress is reset; for any other track only
                // the stored progress is reset, which needs the cache service. The rows are
                // redrawn when either happened.
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        // For another track, only its stored position returns to 0.
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_ID_DELETE:
                // Removes the track's cached copy through the bound service, or by starting the
                // cache service with a DELETE action.
                if (playlist != null) {
                    AudioItem saveItem = playlist.getItem(trackIndex);
                    if (saveItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(saveItem.url);
                        } else {
                            Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", saveItem.url);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared AppChecker with the "material" argument.
        return appChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a request is pending,
     * the flow continues to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSetAsTypeWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestSetAsTypeWithPermission and map to ringtone,
     * notification and alarm, with the row taken from permissionTrackIndex. An empty grantResults
     * array, as when the request is interrupted, counts as denied. Both fields are reset
     * afterwards, also for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Cancelling and clearing the loader makes any late metadata callback skip its work, since
     * each checks trackInfoLoader first.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item is kept as an always-shown action with its icon, or removed. The refresh item
     * stays only when needRefreshAction is set, and a spinner requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * preferences. OFF, and any repeat mode other than the two listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Shuffle entries apply the mode but leave handled false, so the superclass also sees the
        // selection. Repeat entries reach the superclass only when there is no playlist.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String trackTitle = "";
                // The share text is the service's now-playing text in listening_to, plus the
                // current item's URL when shareable. Otherwise it is describeTrack of this list's
                // current item. If both are empty, it is listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    String description = "";
                    // The no_track string is never shared as a track title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                    trackTitle = description;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    String appName = ResourceNames.getAppName(this, appNameRes);
                    trackTitle = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                break;
            case R.id.refresh:
                // Saves the scroll and playback state before asking the manager to rebuild the
                // list.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The pending item is written only when non-null, so on restore getParcelable yields null
     * otherwise. The scroll offset is read from the live info view only while it is showing;
     * otherwise none is written and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_LOADING_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current index are written to the activity's
        // preferences at every pause.
        savePlaybackState();
        // Cleared at every pause; set again only when the system asks to retain a
        // non-configuration instance.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable lists, re-syncs with the manager's last status when the activity comes back.
     * EXPANDED starts a fresh expansion, SAVED reloads with the 24-hour maximum age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio452837_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Re-reads the player type, binds both services, registers the three local receivers and
     * refreshes the controls. Each receiver is registered only while its field is null, and onStop
     * unregisters it and clears the field, so the two calls stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action; the connection callback does the playlist
            // reconciliation.
            Intent startIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's result records whether the bind was accepted, so onStop unbinds only a
            // connection that exists.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneServiceReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneServiceReceiver = new SetRingtoneReceiver();
            if (ringtoneServiceReceiver != null) {
                broadcastManager.registerReceiver(ringtoneServiceReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Before the service connects, this shows the disabled no-track state.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable lists are saved here; fixed lists are rebuilt from resources in
        // onCreate.
        if (playlistExpandable && !Audio452837_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only when a bind was made; unbinding a connection that was
        // never bound throws.
        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneServiceReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneServiceReceiver);
            ringtoneServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        // Dropped so it is looked up again after the next start.
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Points the service at serviceList while keeping its current track. If the service already
     * has a list that is not identical to this activity's playlist field, the new list must match
     * it, or the service is left untouched; the service's current track is then carried over. The
     * service's playback state is copied into the new list in either case.
     */
    private void updateServicePlaylist(Playlist serviceList) {
        if (audioService != null && serviceList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                boolean matches = current.isIdentical(playlist);
                if (!matches) {
                    if (!current.matches(serviceList)) {
                        return;
                    }
                    int oldIndex = current.getCurrentIndex();
                    int index;
                    // Suppose the service's list is at index 4 and item 4 is what the service
                    // plays: the new list is set to 4. If the index is -1 or the items differ, the
                    // playing item is searched in the new list, first as an item, then by URI.
                    // Found at 6, the new list is set to 6; not found, -1 fails isValidIndex and
                    // the new list keeps its own index.
                    if (oldIndex != -1 && AudioItem.areSame(current.getItem(oldIndex), audioService.getCurrentItem())) {
                        // position matches
                        index = oldIndex;
                    } else {
                        // position missing or does not match
                        // see if we can find the same track
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = serviceList.indexOf(oldItem);
                            if (index == -1) {
                                index = serviceList.indexOfUri(oldItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (serviceList.isValidIndex(index)) {
                        serviceList.setCurrentIndex(index);
                    }
                }

                // always merge in the playback state
                serviceList.playerState = audioService.getState();
            }

            // The service receives the list even when it had none before, and playback always
            // restarts from the list's own current index, because startPosition is reset to 0.
            audioService.setPlaylist(serviceList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sequential shows the shuffle icon in the inactive colour. Shuffle keeps the current drawable
     * and tints it with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off uses the repeat icon in the inactive colour. One-track uses the repeat-one icon and
     * all-tracks the repeat icon, both ending with an accent SRC_IN tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this list and shuffles it when switching on, then does the same for the
     * service's list. It then updates the icon, stores the mode synchronously with commit, and
     * shows the message if one is given. Switching to sequential changes only the mode field; no
     * list is reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // the activity's list was shuffled above; shuffle the service's list only if it is a different one
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this list, updates the icon, stores the mode with
     * commit, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the seek bar up again each time. While the service plays this list: the bar is
     * enabled, sized to the duration and set to the position; the times and title are filled;
     * polling starts if playing; and a listener sends user drags to the service. Otherwise
     * everything resets to zero, the title shows no_track, blinking stops and the rows are
     * redrawn.
     */
    private void refreshPlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only before a title view is known,
                    // while no title was set, or while the title shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String formatted;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTimeText(formatted);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // list. The time label follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null here because the enclosing branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no service, or with the service on another list, the controls are disabled and
            // reset.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A playing flag counts only when the service plays this list. When both buttons exist,
     * exactly one of play and pause is then visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isServicePlayingPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is absent, so saved state and later comparisons see
     * the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Without a known current-time view, the timer is left running.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Compares playlists only: true whenever the bound service's list matches this one, whether it
     * is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isMatch = false;
        if (audioService != null) {
            isMatch = playlist != null && playlist.matches(audioService.getPlaylist());
        }
        return isMatch;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id, so onContextItemSelected can recover the
     * row. The info entry needs a non-null item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_ID_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_GROUP_ID_RING, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * -1 derives the accent from the toolbar theme's text colour for a dark or light theme; any
     * other value becomes the accent directly. If the theme attribute does not resolve, -1 leaves
     * the previous accent. The transport controls and times get the accent, and the shuffle and
     * repeat indicators get the icon colour.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.isDarkTheme(this, toolbarTheme));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }

        // Starts as the accent and is replaced by the theme's inactive colour when the toolbar
        // theme resolves.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.isDarkTheme(this, toolbarTheme), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    /**
     * A background colour other than -1 paints the music controls bar. The foreground colour,
     * possibly -1, goes on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them. The
     * info dialog's content view is kept in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and clears it, so any callback
                // still in flight drops its result.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showDialog. The info dialog is filled from the trackInfo fields, and each
     * section's heading, line and text are hidden when its value is null or empty. The progress
     * dialog starts the load for pendingTrackItem, choosing the stream, asset or file path.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out its
                                // text. It restores trackInfoScrollY, which is 0 for fresh
                                // results.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get stream info only. A URL that failed before opens the dialog
                    // with empty info and no new fetch.
                    if (item.type.isLiveStream()) {
                        // live stream (shoutcast info only)
                        if (hasNewTrackInfo(item.url)) {
                            pendingTrackItem = item;
                            DownloadListeners.DownloadCallback callback = new DownloadListeners.DownloadCallback() {
                                @Override
                                public void onShoutcastInfo(final ShoutcastInfo result) {
                                    // trackInfoLoader is cleared when the load is cancelled or
                                    // finished, so a late callback after cancellation is dropped.
                                    if (trackInfoLoader != null) {
                                        // An empty or missing result records the URL as bad, so
                                        // the next request for it skips the fetch.
                                        if (result == null || result == ShoutcastInfo.empty()) {
                                            lastBadHtml = item.url;
                                        }
                                        showTrackInfo(item, result);
                                    }
                                }

                                @Override
                                public void onError(String id, int error) {
                                    // Only HTML and parse errors mark the id as bad; other errors
                                    // leave it fetchable. onError itself opens no dialog.
                                    if (trackInfoLoader != null && (error == DownloadListeners.ERROR_HTML || error == DownloadListeners.ERROR_PARSE)) {
                                        lastBadHtml = id;
                                    }
                                }

                                // Header-only details: the title plus the stream name after a
                                // blank line, with bitrate, description and genre lines as the
                                // stats text.
                                @Override
                                public void gotIcyHeaderInfo(int bitrate, String name, String description, String genre) {
                                    if (trackInfoLoader != null) {
                                        String newline = System.getProperty("line.separator");
                                        trackInfoLoader = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = (name != null && name.length() > 0) ? item.title + newline + newline + name : item.title;
                                        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                                        trackInfoShoutcast = getString(R.string.metadata_noprogress_bitrate, bitrate) + newline
                                                + getString(R.string.metadata_noprogress_description, description) + newline
                                                + getString(R.string.metadata_noprogress_genre, genre);
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                }

                                // No header info either: the dialog shows the title and the
                                // no-info line.
                                @Override
                                public void gotNoIcyHeaderInfo() {
                                    if (trackInfoLoader != null) {
                                        trackInfoLoader = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                                        trackInfoShoutcast = getString(R.string.metadata_noprogress_no_info);
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                }
                            };
                            // The loader is stored before execute, so its callbacks see it as
                            // still wanted.
                            DownloadListeners listeners = new DownloadListeners(callback);
                            trackInfoLoader = listeners;
                            listeners.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Non-stream tracks get artist, album and year from the track's metadata;
                        // a null result leaves those empty.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackDetails metadata) {
                                if (trackInfoLoader != null) {
                                    showMetadata(metadata);
                                }
                            }

                            private void showMetadata(final TrackDetails metadata) {
                                // Cleared at once so a second callback finds no loader; the dialog
                                // work is posted to the UI thread.
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = metadata != null ? metadata.artist : "";
                                            trackInfoAlbum = metadata != null ? metadata.album : "";
                                            trackInfoYear = metadata != null ? metadata.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the AssetManager, with a non-empty playlist
                        // folder prefixed: folder "f" and URL "a.mp3" give "f/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoLoader = assetTask;

                            try {
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read by their URL.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoLoader = fileTask;
                            fileTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed from a posted runnable,
                    // which runs after the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The list is handed over through the manager's static setter before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.action.SAVE", null, this, Audio452837_PlaylistManager.class);
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio452837_playlist.json");
        Audio452837_PlaylistManager.setPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible (-1), plus the
     * list's player state and current index, with commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved file, with the maximum age as an extra.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge) {
        Intent managerIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.action.LOAD", null, this, Audio452837_PlaylistManager.class);
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio452837_playlist.json");
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    /**
     * Seeds the manager with a list built with only the id, stored modes and owner class. It
     * passes the four resource array ids, the file name and the save-after-expanding flag, then
     * shows the refresh spinner. The intent uses the application context.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452837_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio452837/playlist_875064_391844_452837";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio452837_PlaylistManager.setPlaylist(builder.build());

        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452837_track_files);
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452837_track_titles);
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452837_track_descriptions);
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452837_track_types);
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio452837_playlist.json");
        managerIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshProgress();
    }

    /**
     * If the menu item exists, it is expanded now and the pending flag is cleared; otherwise the
     * flag stays true for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, cancelling a spinner not yet shown.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It then scrolls to the stored
     * row and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and as both the click listener and the context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452837));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The row saved by savePlaybackState, or 0 when nothing is stored.
            int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play happens when the service is stopped, or when it is paused on a
                // different playlist. Both auto-play flags are cleared either way, so it is tried
                // only once.
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (shouldPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One named preferences file holds the shuffle and repeat modes.
        return getSharedPreferences("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name, defaulting to SEQUENTIAL, is parsed with valueOf, which returns a constant
     * or throws for an unknown name. The fallback chain below therefore runs only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String seqMode = preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(seqMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getPlaylistMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String repeatString = preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null manager counts
     * as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
