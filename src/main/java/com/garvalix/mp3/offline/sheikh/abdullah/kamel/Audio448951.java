/*
 * Runs an audio playlist screen. It gets a playlist either built straight from resource arrays or
 * through a playlist manager service that loads, expands and saves a JSON file, shows it in a
 * RecyclerView, and drives a playback service and a cache service from a control bar, a track
 * context menu and the options menu. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so service callbacks and
 * broadcasts reach the screen only between those two calls. The playback service reports state,
 * position, now-playing text and errors by broadcast, which AudioServiceReceiver mirrors into the
 * seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the screen's playlist and the service's playlist, while a
 * track-info dialog is filled by background metadata tasks whose callbacks post back through the
 * handler.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control-bar buttons and as the adapter's track-click and
 * context-menu listener, which is why refreshAdapter passes this activity three times to
 * PlaylistAdapter.
 */
public class Audio448951 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Held in a static field, so one checker instance is shared by every instance of this
     * activity; isParentReachable is its only user here.
     */
    private static AppChecker appChecker = new AppChecker();
    /**
     * Set from onToolbarSwatchReady when a swatch background arrives; a -1 background leaves both
     * this value and the control bar's background untouched.
     */
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the
     * dialog's ScrollView, onCreate restores it and onPrepareDialog reapplies it; it is set back
     * to 0 whenever fresh info is loaded, so a new track's info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet resolved; onCreate looks the resource up once, and both share actions use
     * it to name the app when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Contents of the track-info dialog (id 2). showTrackInfo and the metadata callbacks write
     * them before calling showDialog(2), onPrepareDialog reads them, and onSaveInstanceState
     * carries them across recreation; a null or empty value hides that section's heading, divider
     * and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog(3)
     * starts the fetch from it, so it must be set before showDialog(3); it is saved as a
     * Parcelable so a recreated activity fetches again, and it is cleared once a result or error
     * arrives.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task currently running, kept so the progress dialog's cancel and
     * onDestroy can cancel it; DownloadListeners, AssetMetadataTask and FileMetadataTask instances
     * are all stored here.
     */
    MetadataTask currentTask;
    /**
     * URL of the last live stream whose status query ended in an HTML or parse error, or an empty
     * string after any other error. It is written from the download callback and read on the UI
     * thread by isNewHtml, hence volatile; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission.
     * Both are set before any permission prompt, read back in onActivityResult and
     * onRequestPermissionsResult, and reset to -1 when the flow finishes, is declined or is
     * cancelled, so a stale pair cannot be replayed later.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text on screen instead
     * of queueing another toast.
     */
    private Toast toast = null;
    // Default (unthemed) colors for the music control buttons
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once the connection
     * reports in; onStop unbinds when either is set and clears both. The four Enabled flags gate
     * context-menu entries, blinkVisible is the blink phase, startProgressWhenReady defers the
     * refresh spinner until the options menu exists, needRefreshAction keeps the refresh item,
     * playlistExpandable selects the playlist-manager path, and pendingAutoPlay asks for track 0
     * once service and playlist are both available.
     */
    private boolean serviceBound = false, serviceBinding = false, resumeRetained, ringtoneEnabled = true,
            notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuVisible = true,
            blinkVisible = false, startProgressWhenReady, needRefreshAction, playlistExpandable,
            pendingAutoPlay, cacheBound;
    /**
     * True while the track-info dialog should be showing; the dialog's OK and cancel clear it, and
     * it is saved so onCreate knows a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Created during construction on the UI thread, so posting to it moves results from background
     * metadata callbacks onto that thread before views or dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Last text put in the title area, recorded even when the view is missing; the receivers
     * compare it with the no_track string to decide whether to overwrite it, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * lastRotation records the display rotation at creation. autoPlayTrack is the "AutoPlayTrack"
     * launch extra, -1 for none; onServiceConnected or refreshAdapter uses it once and then resets
     * it.
     */
    private int lastRotation = -1, autoPlayTrack = -1;
    /**
     * Obtained in onCreate; onStart and onStop rely on it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheTask cacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheHelper;
    /**
     * Created once in onCreate; several handlers use recyclerView directly, so it must be set
     * before any service or broadcast callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again, and playTrack clears trackTitleView to force a title refresh in
     * updateSeekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private View trackInfoView;

    /**
     * Called when the playback service binds. The service is read from the binder once; after that
     * the activity's playlist and the service's playlist are reconciled and any pending autoplay
     * runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.service.get());
            serviceBound = true;

            // Runs before the playlist reconciliation, so the bar reflects the service as it was
            // found; if this screen's playlist is already playing, seek bar, times and polling
            // resume from the service.
            updateSeekBar();

            // Rebinding onto a paused session of this playlist restarts the blinking elapsed-time
            // label that marks the pause.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Three cases: the service has no tracks, so it takes this playlist; the service
            // already plays a matching playlist, so the activity adopts the service's instance and
            // shows it in the adapter, sharing one current index and player state; or it plays
            // something else, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                // A launch-requested track wins over the generic pendingAutoPlay request; both are
                // consumed here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are redrawn from the stored preferences, since getShuffleMode and
            // getRepeatMode read preferences before the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service binds, it is given the shared "audio_cache.dat" file as its current
     * file, and then mergeAndDeleteCache is called with this screen's own cache file name, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) (binder.service.get());
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio448951_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, so the label blinks
     * while paused. stopBlinking restores it to VISIBLE.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is found lazily by setTimeCurrent, so a tick before that lookup does
            // nothing and the blink phase does not flip.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and elapsed time. It reposts itself
     * only while the service reports playing, so a pause or stop ends the loop, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position; the bar receives -1, which ProgressBar
                // clamps to 0, and the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then whichever of artist, album and year are
     * present in parentheses, then the URL when the item has a shareable URI; with no title it
     * falls back to the URL alone. For title "Intro", no artist, album "Live" and year "1999" the
     * text is "Intro (Live, 1999)". The result is always wrapped in the listening_to format
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                trackText = trackTitle;
                // Commas go only between parts that are present, which is why the artist,
                // album-first and year-only branches are separate; artist "A" with year "2001" and
                // no album gives " (A, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // The URL goes after a space, so a shared message carries both the description and
                // a link.
                if (audioItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lowercases the type name, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its user-facing label for error toasts; any other type
     * throws, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for ringtones only, that the device has a phone
     * radio; the first failed check shows a toast and stops. When all pass, SetRingtoneService is
     * started, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused with a message naming the requested sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone case is refused there.
                        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The item, the playlist folder and the sound type travel as extras under
                        // fully qualified keys that the service reads.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Type codes 1, 2 and 3 double as permission request codes, so onRequestPermissionsResult can
     * tell which sound was wanted. When storage write permission is missing, the pending pair is
     * recorded, the request is made (after a rationale dialog when the platform says one is due)
     * and the method returns; the sound is then set from the permission callback, not here.
     */
    private void saveTrackAs(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the request goes out only after the user taps OK; the negative
            // button, any other button and cancelling the dialog all drop the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio448951.this, new String[]{permission}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            } else {
                // Without a rationale the request goes straight out, with the type as request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
                return;
            }
        }

        // Permission is already granted, so the sound is set at once; a type outside 1 to 3 does
        // nothing.
        switch (type) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared on this path too, so onActivityResult cannot replay a finished request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the maximum age; callers pass 86400000 (24 hours) or 0. The answer comes back as
     * PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.action.LOAD",
                null, this, Audio448951_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME",
                "Audio448951_playlist.json");
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track-info dialog for an item plus optional stream statistics. The fetch state is
     * cleared at once, and the view work runs in a posted runnable because callers include
     * background download callbacks; inside it the progress dialog is removed before dialog 2 is
     * filled and shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String infoTitle;
                    String shoutcastInfoText = "";
                    // The empty sentinel is compared by reference, so only the exact
                    // ShoutcastInfo.empty() instance counts as no statistics.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        infoTitle = shoutcastInfo.getCurrentSong();
                        // A non-empty current song is shown under the track title after a blank
                        // line. Example: "Track\n\nSong".
                        infoTitle = infoTitle.length() > 0 ? item.title + newline + newline + infoTitle : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastInfoText = (getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate));
                    } else {
                        infoTitle = item.title;
                    }
                    trackInfoTitle = infoTitle;

                    // Album, artist and year are blanked, so those sections stay hidden for this
                    // view.
                    trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) leads to onPrepareDialog(2), which copies the fields set above
                    // into the dialog's view.
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return appChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448951_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A bgColor of -1 means no background colour was supplied, so the control bar keeps its layout
     * background; fgColor is passed on regardless, and applyThemeColors treats -1 as a request to
     * derive colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and tint it inactive; SHUFFLE only changes
     * the tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Writes the mode to the activity's playlist, to the service's playlist and to preferences,
     * then redraws the icon and shows the optional message. The service list is reshuffled only
     * when the activity has no playlist or the service list's order differs from the activity's,
     * which avoids shuffling it again when it already follows that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persisted under PLAYLIST_MODE with commit, which writes synchronously, so getShuffleMode
        // sees the new value right away.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the inactive tint; ALL_TRACKS keeps
     * that drawable with the active tint; ONE_TRACK switches to the repeat-one drawable with the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same pattern as setShuffleMode: service first, then the activity's playlist, the
     * icon, the REPEAT_MODE preference and the optional toast; a null or empty message shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * One of play and pause is visible at a time: pause shows only when a track is playing and the
     * service is playing this screen's playlist, otherwise play shows. Both buttons are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean haveTrack) {
        haveTrack = haveTrack && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (haveTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (haveTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last stream whose status query failed;
     * onPrepareDialog uses it to skip re-querying such a stream and show the dialog with no
     * statistics.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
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
     * Write-settings access is granted on a system settings screen rather than through a runtime
     * prompt, so after the user confirms, that screen opens for this package with request code 50.
     * onActivityResult(50) then checks the grant and resumes saveTrackAs with the stored type and
     * position; declining or cancelling clears them.
     */
    private void requestSettingsPermission(int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent;

                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.abdullah.kamel"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Picks the active colour from foregroundColor, or, when it is -1, from the toolbar theme's
     * light or dark text colour, and derives the inactive colour from the theme. If
     * foregroundColor is -1 and the theme attribute does not resolve, activeColor keeps its
     * previous value. Shuffle and repeat get the inactive tint here; updateShuffleIcon and
     * updateRepeatIcon switch them to active when a mode is on.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.isDarkTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = foregroundColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.isDarkTheme(this, toolbarThemeResId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback-service broadcasts into the control bar. The whole handler is skipped
     * unless the service is playing this screen's playlist, so broadcasts about another playlist
     * leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.STATE");
                    intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for an unknown state name and
                    // NullPointerException when the extra is absent.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // Preparing shows the new title and resets the bar to zero while the track
                        // loads; Playing lets updateSeekBar read the duration and restart polling;
                        // Paused starts blinking; Stopped resets bar and times and blanks the
                        // title unless it already reads no track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change, so its rows are rebound
                    // against the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string; while the service is stopped, a real
                    // title is blanked unless the label already reads no track, matching the
                    // Stopped case above.
                    String nowPlaying = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title text; a missing message leaves the title as
                    // it was.
                    String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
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

    // Hands the newly loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist,
        // its current track is carried over into the new one; the service then receives the new
        // playlist, unless its own playlist is unrelated.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                // playlist here is already the new one, because PlaylistManagerReceiver assigns it
                // before this call; an identical playlist needs no index mapping, and a
                // non-matching one means the service plays something else, so it is left
                // untouched.
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is reused only when it still points at the service's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by URL. For example, with old index -1 and the current item's URL
                    // at position 5 of the new list, the new list's current index becomes 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.url);
                            }
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs even when the playlists are identical, so the new instance always carries
                // the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles playlist-manager replies. A load or expansion replaces the activity's playlist,
     * re-applies the stored modes, hands it to the service and redraws; a failed load starts an
     * expansion; an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old playlist; a service holding no list counts as well.
                boolean playlistWasNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio448951_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes come from preferences and override whatever the loaded file carried,
                    // so the user's current choice applies.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is written back through the manager straight
                    // away.
                    savePlaylist();

                    // Handed over again only when the service had no list or was playing the old
                    // one; syncServicePlaylist returns early for an unrelated list. audioService
                    // is non-null here because the flag requires it.
                    if (playlistWasNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Resumes the pause blink when the service is paused on this playlist.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio448951_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistWasNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived, ending the spinner started by
                // expandPlaylist.
                hideRefreshProgress();
            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for any status string that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING needs UI work, because an expansion left the refresh
                    // item showing progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved as listIndex by savePlaybackState. Last, it runs a pending autoplay when both a
     * playlist and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio448951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses the activity-private file, separate from the getPrefs file that
        // holds the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playlistWasNowPlaying;
            // Autoplay starts only if the service is stopped, or paused on a different playlist,
            // so a paused session of this same playlist is not restarted; autoPlayTrack is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                playlistWasNowPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistWasNowPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                playlistWasNowPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistWasNowPlaying)) {
                    playTrack(0);
                }
            } else {
                // Without any autoplay request there is nothing to reset.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Marks the position current in the activity's playlist, hands that playlist to the service
     * and starts the service's play action with TRACK_INDEX. The item is read through the adapter,
     * so nothing starts when the adapter returns no item for the position, or when no service is
     * connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar treat the title as unset and
                // reload the now-playing text.
                trackTitleView = null;

                // When the screen is not yet bound, the play intent doubles as the bind intent;
                // once bound, onServiceConnected refreshes the bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Control-bar clicks. Play resumes the playlist's current track (track 0 without a playlist);
     * pause and stop forward the service's own actions; previous and next go through the service
     * only when it is playing this playlist, otherwise they just move the playlist cursor and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (viewID == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; starting from
                // ALL_TRACKS, one tap turns repeat off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the track position;
     * onContextItemSelected decodes both. The ringtone entry needs telephony, and an item that
     * cannot be fetched still gets the sound and share entries under a generic header, without the
     * info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index; an item id of -1 and
     * unknown groups fall through to super, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;

        trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Records the item to fetch and opens the progress dialog; onPrepareDialog(3) then
                // starts the metadata task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 first need write-settings access, requested through
                // requestSettingsPermission when absent; saveTrackAs then checks storage
                // permission, and only after both does setTrackAsSound run.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // A missing item or playlist shows a toast instead, and no share
                                // sheet opens.
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ResourceNames.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                // Queues a download with an autoplay request: a PendingIntent for AudioService's
                // PLAY action carries the track index, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the playlist file, and it is handed to the
                // cache service with the download.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Both PendingIntents get fresh request codes from IdGenerator,
                            // because intents that differ only in extras would otherwise resolve
                            // to one existing PendingIntent, and with flags 0 its old extras would
                            // be kept.
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent;
                            Playlist autoPlayPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
                            if (autoPlayPlaylist != null) {
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio448951_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TITLE", title);
                            }
                            Intent loaderIntent = Audio448951_PlaylistManager.createLoadIntent(this, "Audio448951_playlist.json");
                            PendingIntent loaderPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loaderIntent, 0);
                            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_LOAD_INTENT", loaderPendingIntent);
                            pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    // Without a bound cache service, the same request goes out as
                                    // an explicit DOWNLOAD intent with AUTOPLAY true and the
                                    // PendingIntent attached.
                                    Intent downloadIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Downloads without autoplay, for cacheable non-live items only, through
                        // the bound service or an explicit DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; otherwise the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both groups just play the chosen track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // track is its current one; any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Restart: the current track seeks to 0 and its cached progress resets; a
                    // non-current track only has its cached progress reset, which needs the bound
                    // cache service.
                    if (audioService != null && playlist != null) {
                        boolean viewRefreshNeeded = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            viewRefreshNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            viewRefreshNeeded = true;
                        }
                        if (viewRefreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes to the bound service when available, otherwise through
                            // an explicit DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 comes from requestSettingsPermission. The grant is read back with
     * canWriteSettings rather than from resultCode; if granted and a request is pending,
     * saveTrackAs continues with its storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveTrackAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from saveTrackAs and map to ringtone, notification and alarm, using the
     * stored pendingTrackIndex. An empty result array, as when the prompt is interrupted, sets
     * nothing; the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A fixed-name preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf either returns a constant or throws for an
     * unknown stored name, so the fallback below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default; a stored name that is not a
     * ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Dialog 2 is the track-info alert built around a view kept in trackInfoView, so
     * onPrepareDialog can refill it each time it is shown; OK and cancel both clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        switch (dialogID) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running, only the dialog
                        // closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogID);
        }
    }

    /**
     * Dialog 2 copies the trackInfo fields into the view; dialog 3 starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        switch (dialogID) {
            case 2:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    String text;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        text = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead.
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    text = trackInfoArtist;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (text != null && text.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(text);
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
                    text = trackInfoAlbum;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (text != null && text.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(text);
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
                    text = trackInfoYear;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (text != null && text.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(text);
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
                    text = trackInfoShoutcast;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (text != null && text.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(text);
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
                    text = trackInfoDescription;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (text != null && text.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(text);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the stored offset is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;
            case 3:
                // Without an item there is nothing to fetch; the removal is posted so it happens
                // after this prepare call returns.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams get a network query for status statistics unless their URL last
                // failed; other items have their tags read from an asset or a file.
                if (item.type.isLiveStream()) {
                    String url = item.url;
                    if (isNewHtml(url)) {
                        pendingItem = item;
                        DownloadListeners.DownloadCallback listener = new DownloadListeners.DownloadCallback() {
                            // Statistics arrived: the fetch state is cleared and showTrackInfo
                            // displays them on the UI thread.
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, shoutcastInfo);
                                        }
                                    });
                                }
                            }

                            // HTML and parse errors record the URL, so the next info request for
                            // this stream skips the query; any other error clears the record. The
                            // progress dialog closes without opening dialog 2.
                            @Override
                            public void onError(String source, int error) {
                                currentTask = null;
                                pendingItem = null;
                                // Only a stream without usable statistics is remembered. Any other
                                // failure stores an empty string.
                                lastBadHtml = ((error == DownloadListeners.ERROR_HTML || error == DownloadListeners.ERROR_PARSE) ? source : "");
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            // Header details arrived instead of statistics: the station name, if
                            // present, goes under the title after a blank line, and bitrate,
                            // description and genre fill the status section.
                            @Override
                            public void gotIcyHeaderInfo(final int bitrate, final String name, final String description, final String genre) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String newline = System.getProperty("line.separator");
                                            String text;
                                            String infoTitle;

                                            infoTitle = item.title;
                                            if (name != null && name.length() > 0) {
                                                text = name;
                                                infoTitle += newline + newline + text;
                                            }
                                            trackInfoTitle = infoTitle;

                                            text =
                                                    getString(R.string.metadata_noprogress_bitrate, bitrate) + newline +
                                                            getString(R.string.metadata_noprogress_description, description) + newline +
                                                            getString(R.string.metadata_noprogress_genre, genre);
                                            trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                                            trackInfoShoutcast = text;
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            // No header either: the status section shows the
                            // metadata_noprogress_no_info text.
                            @Override
                            public void gotNoIcyHeaderInfo() {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String infoTitle = item.title;
                                            String noIcyInfo;

                                            noIcyInfo = getString(R.string.metadata_noprogress_no_info);
                                            trackInfoTitle = infoTitle;
                                            trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                                            trackInfoShoutcast = noIcyInfo;
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // The task is stored before execute, so cancelling the progress dialog can
                        // stop it.
                        DownloadListeners task = new DownloadListeners(listener);
                        currentTask = task;
                        task.execute(url);
                    } else {
                        // A stream known to fail goes straight to the dialog with empty
                        // statistics.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoCallback listener;
                    listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackDetails trackInfo) {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // A null result falls back to the item's title with empty
                                        // tags; a result with an empty title also uses the item's
                                        // title.
                                        if (trackInfo != null) {
                                            trackInfoTitle = trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }

                        }
                    };
                    // Asset paths are relative to the playlist folder: folder "audio" and URL
                    // "a.mp3" open "audio/a.mp3"; an empty or absent folder leaves the URL as it
                    // is.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;
                        try {
                            AssetFileDescriptor fd;
                            String uri = item.url;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            fd = getAssets().openFd(uri);
                            task.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens, with the
                            // metadata_noprogress_error text in the status section.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String infoTitle = item.title;
                                        String noTrackInfo = getString(R.string.metadata_noprogress_error);

                                        trackInfoTitle = infoTitle;
                                        trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                                        trackInfoShoutcast = noTrackInfo;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their URL by FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        currentTask = task;
                        task.execute(item.url);
                    }
                }
                break;
        }
    }

    /**
     * Before API 23 write-settings access comes with the install, so only newer versions need the
     * settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as available; PHONE_TYPE_NONE marks a device without a phone
     * radio.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Cancels any metadata task and drops the fetch item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys written here must match those read in onCreate, including "LastBad7Html". The dialog's
     * scroll offset is read live and saved only while the dialog is showing; otherwise no offset
     * is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets a recreated activity restart the info fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each pause stores the list position and playback state, so refreshAdapter can restore the
     * scroll after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        resumeRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row to the activity-private preferences, using 0 when the
     * layout manager reports -1 because no row is fully visible, plus the playlist's player state
     * and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topRowPosition = 0;
            topRowPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRowPosition == -1) {
                topRowPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topRowPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the playback service with a START intent unless a bind is already done or pending,
     * binds the cache service on every start to pair with the unconditional unbind in onStop, and
     * registers the three receivers; the null checks prevent registering one twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent;
            intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service has not connected yet, this shows the idle state; onServiceConnected
        // calls updateSeekBar again once it does.
        updateSeekBar();
    }

    /**
     * Stopping needs the time view; it is left visible so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Broadcast handling, the seek bar, the play/pause buttons and previous/next all hinge on this
     * check.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again on every call. When the service plays this playlist, it sets the
     * range to the track duration, refreshes an unset title, shows position and total, starts
     * polling while playing and lets user drags seek; otherwise it disables the bar and shows an
     * idle control bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no track, so
                    // an error message set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // progress set by polling and broadcasts arrives with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache task,
     * unbinds both services, unregisters the three receivers, drops cached views and hides the
     * refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio448951_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // playback connection is unbound only when a bind was requested.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is bound in every onStart, so it is unbound here without a check.
        unbindService(cacheConnection);
        cacheBound = false;

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * When a stopped screen with an expandable playlist comes back, the manager's stored status
     * picks the refresh: EXPANDED expands again, SAVED reloads the file with a 24-hour maximum age
     * (86400000 ms), and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio448951_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Sets up the control bar from its ViewStub, wires the buttons, builds the list, restores
     * saved dialog and refresh state, reads an autoplay request, then either starts a playlist
     * load or builds a fixed playlist; the manager's replies are handled by the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448951_activity_title);

        ViewStub viewStub;

        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id defined on the inflated layout's root instead of replacing it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons route to onClick; each lookup is null-checked in case the stub did not inflate.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceNames.getAppNameRes(this);
        }

        // A pending info fetch counts as restoring track info, which later makes the playlist load
        // use a maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, the resource arrays decide whether the playlist is expandable:
        // if so, the saved file is loaded (maximum age 24 hours normally, 0 when a track-info
        // dialog is open or being restored); if not, the playlist is built directly. When the
        // manager is busy, restored flags are kept, they are computed only on a fresh start, and
        // the spinner shows during an expansion.
        if (!Audio448951_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448951_track_types,
                    R.array.Audio448951_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built straight from the resource arrays. Its
                // id and ownerClassName must match expandPlaylist, so both paths build
                // the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio448951/playlist_875064_391844_448951";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio448951_track_files,
                        R.array.Audio448951_track_titles,
                        R.array.Audio448951_track_descriptions,
                        R.array.Audio448951_track_types);
                // The AUTOMATIC source and the stored modes match what expandPlaylist puts on its
                // seed playlist.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio448951_track_types,
                                R.array.Audio448951_track_files);
            }
            if (Audio448951_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for theme-derived colours until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The refresh item may not exist yet, since the options menu is created later; the request is
     * then remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a spinner is not started after the work has already
     * ended.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The seed playlist with id, source and stored modes travels through the manager's
     * static setPlaylist slot, the same slot savePlaylist fills and PlaylistManagerReceiver reads;
     * the reply is PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio448951_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio448951/playlist_875064_391844_448951";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio448951_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448951_track_files);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448951_track_titles);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448951_track_descriptions);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448951_track_types);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio448951_playlist.json");
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write the
     * JSON file; the PLAYLIST_SAVED reply needs no UI work.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager.action.SAVE", null,
                this, Audio448951_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio448951_playlist.json");
        Audio448951_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The share item is forced into the action bar when enabled; the refresh item is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareMenuItem = null;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Options-menu actions. Refresh saves the list position and expands the playlist; share builds
     * text from the service's now-playing title and link, or from the current playlist item, with
     * the app name as fallback; the shuffle and repeat entries set modes without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                actionTaken = true;
                break;
            case R.id.share:
                String message = "";
                // With a service track, the now-playing title is used unless it is empty or the
                // no_track text, and a shareable URL is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                // An empty message falls back to listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceNames.getAppName(this, appNameResId));
                }

                Intent sendIntent;

                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                actionTaken = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                actionTaken = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionTaken = true;
                }
                break;
            default:
                break;
        }

        // Items not handled here go to super.
        if (!actionTaken) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes; OFF and unknown repeat modes check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemid;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                itemid = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemid);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles the cache records of the playlist's items with the files on disk and with the
     * playback state on a background thread, and redraws the list when anything changed. The
     * activity field must be set before execute. With a service it also starts queued downloads
     * and marks the active track as streaming, playing or paused; without one it only reconciles
     * files.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio448951 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Boolean result = Boolean.FALSE;

            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem audioItem;
                boolean changed = false;
                // When caching is not allowed, hasCacheFile stays false, so saved items lose their
                // saved flag and downloaded ones drop to NONE.
                boolean keepCacheFiles = CachePreferences.isCachingAllowed();
                boolean enableDownloading = CachePreferences.isAutoDownloadAllowed();
                boolean activePlaylist;
                AudioItem activeItem;

                if (activity.audioService != null) {
                    activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, an empty item stands in as the
                    // active item.
                    activeItem = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean activeTrack = audioItem.isSameAs(activeItem);
                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved record without its file is unsaved; a DOWNLOADED record
                                // becomes saved when its file exists and NONE otherwise.
                                if (cacheItem.saved) {
                                    boolean hasCacheFile = false;
                                    if (keepCacheFiles) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                hasCacheFile = true;
                                            }
                                        }
                                    }
                                    if (!hasCacheFile) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCacheFile = false;
                                        if (keepCacheFiles) {
                                            if (activity.cacheService != null && cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    hasCacheFile = true;
                                                }
                                            }
                                        }
                                        if (hasCacheFile) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // QUEUED items download when auto-download is allowed and the item
                                // is cacheable and not live; PLAYING or STREAMING records that do
                                // not belong to the active track are marked STOPPED.
                                if (enableDownloading && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(audioItem.url);
                                        }
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylist || !activeTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activePlaylist && activeTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    changed = false;
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean hasCacheFile = false;
                                    if (keepCacheFiles) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                hasCacheFile = true;
                                            }
                                        }
                                    }
                                    if (!hasCacheFile) {
                                        activity.cacheService.setItemSaved(uri, false);
                                    } else {
                                        // A saved record whose file exists needs no change, so it
                                        // skips the changed flag; records in states other than
                                        // DOWNLOADED are skipped the same way below.
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCacheFile = false;
                                        if (keepCacheFiles) {
                                            if (activity.cacheService != null && cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    hasCacheFile = true;
                                                }
                                            }
                                        }
                                        if (hasCacheFile) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

                result = Boolean.valueOf(changed);
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the changed flag from doInBackground; true tells the adapter to
            // redraw.
            boolean updateUI = ((Boolean) result).booleanValue();

            if (!isCancelled()) {
                if (updateUI) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
