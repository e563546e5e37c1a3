/*
 * Shows an audio playlist in a list and drives playback through a bound AudioService, with
 * per-track actions for info, ringtone, notification and alarm sounds, sharing and caching.
 * onCreate either builds the playlist from resource arrays or asks Audio452827_PlaylistManager to
 * load or expand it; results come back as local broadcasts to PlaylistManagerReceiver, which
 * replaces the playlist field and syncs it into the service. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop unbinds, unregisters and saves an
 * expandable playlist, so the two must stay paired. Playback state reaches the screen through
 * AudioServiceReceiver and a one-second progressRunnable that update the seek bar, time labels and
 * title. Shuffle and repeat modes are persisted in shared preferences and copied onto both the
 * activity's playlist and the service's.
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
 * The activity is its own listener for the control buttons, track taps and track context menus;
 * refreshPlaylistView passes this three times when it creates the PlaylistAdapter, so those
 * callbacks all land in the methods below.
 */
public class Audio452827 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
   /**
    * Set as builder.id on every playlist this activity builds, both from resources in onCreate and
    * before expansion in launchPlaylistExpand, so each copy carries the same id.
    */
   private static final String PLAYLIST_STORAGE_KEY = "Audio452827/playlist_875064_391844_452827";
   
   // Sound types passed to the ringtone service
   private static final int RINGTONE_TYPE_RINGTONE = 1;
   /**
    * getSoundTypeName accepts only the values 1, 2 and 4 and throws IllegalArgumentException for
    * anything else, so any new sound type needs a case there as well as here.
    */
   private static final int RINGTONE_TYPE_NOTIFICATION = 2;
   private static final int RINGTONE_TYPE_ALARM = 4;

   // Context menu groups
   private static final int MENU_STREAM_RINGTONE = 1;
   /**
    * The group id of a context menu item selects the action in onContextItemSelected, while the
    * item id carries the track index; onCreateTrackContextMenu adds items in MENU_TRACK_INFO, the
    * three sound groups and MENU_SHARE.
    */
   private static final int MENU_STREAM_NOTIFICATION = 2;
   private static final int MENU_STREAM_ALARM = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_TRACK_INFO = 6;
   private static final int MENU_DOWNLOAD_TRACK = 11;
   private static final int MENU_STREAM_TRACK = 12;
   private static final int MENU_CANCEL_DOWNLOAD_TRACK = 13;
   private static final int MENU_PLAY_TRACK = 14;
   private static final int MENU_REPEAT_TRACK = 15;
   private static final int MENU_PAUSE_TRACK = 16;
   private static final int MENU_STOP_TRACK = 17;
   private static final int MENU_REWIND_TRACK = 18;
   private static final int MENU_DELETE_DOWNLOADED_TRACK = 19;

   /**
    * Intent extras read by onCreate; AUTOPLAY_TRACK holds a track index, with -1 as the default
    * meaning no autoplay.
    */
   public static final String FROM_NOTIFICATION = "fromNotification";
   public static final String AUTOPLAY_TRACK = "AutoPlayTrack";

   /**
    * Name of the preferences file behind getPlayerPreferences, which holds the shuffle and repeat
    * modes; the list scroll state goes to the activity's own getPreferences file instead.
    */
   private static final String PLAYER_PREFERENCES = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioActivity";
   /**
    * Keys written by saveListState; refreshPlaylistView reads STATE_LIST_INDEX back to restore the
    * list's scroll position.
    */
   private static final String STATE_PLAYLIST = "playerState";
   private static final String STATE_TRACK = "currentTrack";
   private static final String STATE_LIST_INDEX = "listIndex";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
    * dialog, a pending info fetch, the refresh animation and the status text survive recreation.
    */
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
   private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
   private static final String STATUS_TEXT_KEY = "StatusText";
   
   /**
    * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
    * showDialog is called.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_PROGRESS = 3;
   
   private static boolean enabled = true;

   private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();

   private static String getEventName() {
	return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Filled in onCreate from the default display's rotation; stays -1 when no display is returned.
    */
   private int rotation = -1;
   
   private AudioService audioService;
   /**
    * serviceBound becomes true only in onServiceConnected, while serviceStartRequested is set as
    * soon as bindService is called, so onStart does not bind twice and onStop still unbinds a
    * connection that has not completed yet.
    */
   private boolean serviceBound;
   private boolean serviceStartRequested;

   private LocalBroadcastManager localBroadcastManager;
   
   /**
    * The cache service reference is set when cacheServiceConnection connects and is used by the
    * context menu actions, which fall back to starting AudioCacheService with an intent while it
    * is null.
    */
   private AudioCacheService cacheService;
   private AudioCacheApi pendingTask;
   private boolean cacheServiceBound;
   private CacheUpdateTask cacheUpdateTask;
   
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /**
    * Runs on the main thread once onStart or playTrack binds AudioService; it reconciles the
    * activity's playlist with the one the service holds and then carries out any autoplay request.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
         // The binder wraps the service in a holder read through get(), and the steps below check
         // audioService for null before using it.
         audioService = (AudioService) ((ServiceBinder) binder).service.get();
         serviceBound = true;
         // Refreshing here, once the service is known, replaces the disabled seek bar and "no
         // track" state that onStart showed before the connection existed.
         refreshPlaybackUi();
         
         // if playing and paused, start blinking time display
         if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         // if we're showing a playlist, try matching it up with the one that's playing
         // if there's a match, switch to use what's playing
         if (playlist != null && audioService != null) {
            // The service playlist wins when it is non-empty and matches ours: adopting its
            // instance keeps the current index and order shared, so the list shows what is
            // playing. A null or empty service playlist is replaced by ours, and a non-empty one
            // that does not match is left untouched.
            Playlist playingPlaylist = audioService.getPlaylist();
               if (playingPlaylist != null && playingPlaylist.size() != 0) {
                  if (playlist.matches(playingPlaylist)) {
                     playlist = playingPlaylist;
                     // startPosition is reset to 0 and autoplay turned off each time this activity
                     // hands over or adopts a playlist, so the service does not start playing by
                     // itself.
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                     }
                  }
               }
               else {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
               }

            // An autoplay index takes priority over a pending resume; for example, a launch intent
            // with AUTOPLAY_TRACK 3 plays track 3 once, and resetting the field to -1 keeps later
            // reconnects from playing it again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               resumePending = false;
            }
            else if (resumePending) {
                playTrack(0);
               resumePending = false;
            }
         }

         // Indicators are drawn from the saved preferences rather than from either playlist, so
         // they agree with the menu checks in onPrepareOptionsMenu.
         updateShuffleIndicator(getSavedShuffleMode());
         updateRepeatIndicator(getSavedRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; the audioService reference stays set until onDestroy.
         serviceBound = false;
      }
   };
   
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
         // On connection the cache service is pointed at the shared cache file, and the older
         // per-activity cache file is merged into it.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
         cacheServiceBound = true;
         
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDeleteCache("Audio452827_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // Dropping pendingTask on disconnect keeps a stale request from being sent to a service
         // that is gone.
         pendingTask = null;
      }
   };
   
   /**
    * Each tick flips the current time label between visible and invisible; stopBlinking stops the
    * timer and forces the label visible, so it is never left hidden.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   private boolean blinkVisible = false;
   
   /**
    * The track info fields are filled by showTrackInfo or restored in onCreate, read by
    * onPrepareDialog and saved in onSaveInstanceState; showingTrackInfo goes false when the
    * dialog's OK button is pressed or the dialog is cancelled.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   
   private final Handler handler = new Handler();
   /**
    * pendingInfoItem is the item whose info is being fetched; it is saved in the bundle, so after
    * recreation the progress dialog's onPrepareDialog starts the fetch again. infoTask is the
    * running fetch and can be cancelled.
    */
   AudioItem pendingInfoItem;
   MetadataTask infoTask;

   protected RecyclerView playlistRecycler;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   /**
    * -1 means no autoplay; refreshPlaylistView and the service connection both consume the value
    * and reset it.
    */
   private int autoPlayTrack = -1;
   private boolean resumePending;
   
   int appNameRes = -1;
   
   private MenuItem refreshMenuItem;
   /**
    * needRefreshAction decides whether the refresh menu item is kept at all, and progressPending
    * remembers a request to animate it that arrived before the menu existed.
    */
   private boolean needRefreshAction;
   private boolean progressPending;

   private boolean playlistExpandable;
   
   /**
    * Reads the service position and moves the seek bar and current time label, then posts itself
    * again after 1000 ms only while the service reports playing, so the loop ends by itself once
    * playback pauses or stops.
    */
   private Runnable progressRunnable = new Runnable() {
       @Override
       public final void run() {
           if (audioService != null) {
            if (seekBar != null) {
                  int position = audioService.getPosition();
                  // A position of -1 shows 0:00 on the time label instead of a formatted time.
                  if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               }
                  else {
                     seekBar.setProgress(position);
                     setCurrentTimeText("0:00");
                  }
                  
                  // if track is still playing, schedule another update in 1 second
                  if (audioService.isPlaying()) {
                     // Posting through the seek bar runs the update on the UI thread that owns the
                     // view.
                     seekBar.postDelayed(progressRunnable, 1000L);
                  }
               }
            }
         }
      };

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private String statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   /**
    * Feature switches checked both when the context menu is built and again when one of its items
    * is selected; shareInActionBar controls whether the toolbar share item is shown or removed.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInActionBar = true;

   /**
    * Request codes 1 to 3 each name a sound type and are used both as runtime-permission request
    * codes and as selectors in setSoundWithPermission; REQUEST_APP_SETTINGS marks the return from
    * the system write-settings screen in onActivityResult.
    */
   private static final String[] RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION = {"android.permission.WRITE_EXTERNAL_STORAGE"};
   private static final int REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
   private static final int REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
   private static final int REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
   private static final int REQUEST_APP_SETTINGS = 50;

   /**
    * Set when the activity is retained across a configuration change and cleared again in onPause.
    */
   private boolean configChanging;
   
   /**
    * A permission flow parks its request code and track index here between showing a dialog and
    * receiving the result; -1 in both means nothing is pending, and every exit path of the flow
    * resets them.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;
   
   /**
    * Second step of setting a sound, reached only once system settings can be written: it makes
    * sure external storage writing is allowed, then starts the ringtone service for the stored
    * type and track.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex) {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      
      final int permissionStatus = ContextCompat.checkSelfPermission(this, RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION[0]);

      if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale should be shown, the explanation dialog comes first and
         // the OK button issues the real request; Cancel or dismissing the dialog drops the
         // pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(Audio452827.this, RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION[0])) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The listener reads the request code from the field, not the method
                        // parameter, so it uses whatever request is pending when the button is
                        // pressed.
                        ActivityCompat.requestPermissions(Audio452827.this, RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION, permissionRequestCode);
                        break;
                           
                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                           
                     default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     permissionRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else {
            // The outcome arrives in onRequestPermissionsResult, which reads pendingTrackIndex to
            // know which track to use.
            ActivityCompat.requestPermissions(Audio452827.this, RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION, requestCode);
         }
      }
      else {
         // With the permission already granted each request code maps to its sound type; for
         // example, request code 3 starts the service with type 4 (alarm), while code 2 maps to
         // type 2.
         switch (requestCode) {
         case REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
            startRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE);
            break;
               
         case REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
            startRingtoneService(trackIndex, RINGTONE_TYPE_ALARM);
            break;
            
         case REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
            startRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION);
            break;
         }
         
         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, no older than the given
    * age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
    * PlaylistManagerReceiver, and the latter starts an expansion.
    */
   private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
      Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.action.LOAD", null, this, Audio452827_PlaylistManager.class);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio452827_playlist.json");
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
      startService(intent);
   }

   /**
    * Clears the fetch state at once, then posts the dialog work to handler, which was created with
    * the activity, so the dialog calls run on that thread whichever thread calls this method.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      infoTask = null;
      pendingInfoItem = null;
      
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_PROGRESS);
               
               // if it's live streaming, show more detailed info
               if ((info != null) && info != ShoutcastInfo.empty()) {
                  final String lineSeparator = System.getProperty("line.separator");
                  // The current song, when present, is shown below the track title with a blank line
                  // between them.
                  trackInfoTitle = info.getCurrentSong().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getCurrentSong() : item.title;
                  // Builds five lines: online or offline status (online when status is non-zero),
                  // current and unique listeners, peak listeners, maximum listeners and bitrate.
                  StringBuilder sb = new StringBuilder()
                     .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                     .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                     .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                     .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                     .append(getString(R.string.metadata_bitrate, info.bitrate));

                  trackInfoShoutcast = sb.toString();
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               
               // Artist, album and year are always blanked here, so onPrepareDialog hides those
               // three sections and shows only title, stream details and description.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new info dialog always opens scrolled to the top; only a recreated dialog
               // restores a saved scroll offset.
               trackInfoScrollY = 0;
            
               // showingTrackInfo must be true before showDialog, because onPrepareDialog fills
               // the dialog only when it is set.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isHtmlChanged(item.url);
            }
         });
      }
   }
   
   /**
    * Builds share text: the title, then up to three of album, artist and year in parentheses, then
    * the URL when the item has a shareable URI. For example, title "T" with no album, artist "B"
    * and year "Y" gives "T (B, Y)". Without a title, the URL alone is used, and the result is
    * always wrapped in the listening_to string.
    */
   private String describeTrack(final AudioItem item) {
      String trackDescription = "";
      if (item != null) {
         String trackTitle = item.title;
         if ((trackTitle != null) && (trackTitle.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // Album comes first when present, then artist, then year, each joined by ", "; missing
            // parts are skipped without leaving empty separators.
            if (hasAlbum || hasArtist || hasYear) {
               trackTitle += " (";
               if (hasAlbum) {
                  trackTitle += album;
                  if (hasArtist) {
                     trackTitle += ", " + artist;
                  }
                  if (hasYear) {
                     trackTitle += ", " + year;
                  }
               }
               else if (hasArtist) {
                  trackTitle += artist;
                  if (hasYear) {
                     trackTitle += ", " + year;
                  }
               }
               else if (hasYear) {
                  trackTitle += year;
               }

               trackTitle += ")";
            }

            // The URL is separated from the title part by one space.
            if (item.hasShareableUri()) {
               if (trackTitle.length() > 0) {
                  trackTitle += " ";
               }

               trackTitle += item.url;
            }

            trackDescription = trackTitle;
         }
         else {
            // An untitled item falls back to its URL whether or not the URI is shareable; an
            // untitled item with no URL gives an empty description.
            final String url = item.url;
            if (url != null && url.length() > 0) {
               trackDescription = item.url;
            }
         }
      }

      return getString(R.string.listening_to, trackDescription);
   }

   /**
    * Restored from and written to the instance state bundle, and compared against a live stream
    * URL by isHtmlChanged.
    */
   volatile String lastHtml;
   /**
    * Returns true only for a non-null url that differs from lastHtml. A null url always
    * counts as unchanged.
    */
   private boolean isHtmlChanged(String url) {
      return (url != null) && !url.equals(lastHtml);
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument; a
    * separate cancel listener covers dismissal by back or outside touch.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
      final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(onCancelListener);

      final android.support.v7.app.AlertDialog dialog = builder.create();
      dialog.show();
   }
   
   /**
    * Exactly one of the play and pause buttons is visible when both exist: pause shows only when
    * the service is playing and its playlist matches this activity's, so another activity's
    * playback still shows play here.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean playingThisPlaylist = isPlaying && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      
      if (playButton != null) {
         if (playingThisPlaylist) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      
      if (pauseButton != null) {
         if (playingThisPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Starting tints, replaced by applyThemeColor, which runs from onCreate and again when the
    * toolbar swatch is ready.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
    * other mode set the shuffle drawable and tint it with the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleImageView != null) {
         final int shuffleColor;
         switch (shuffleMode) {
         case SHUFFLE:
            shuffleColor = activeColor;
            break;
            
         case SEQUENTIAL:
            shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleColor = inactiveColor;
            break;
            
         default:
            shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         
         shuffleImageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Applies the mode to the activity's playlist, to the service's playlist, to the indicator and
    * to the preferences, and toasts only when text is given (null when called from the options
    * menu).
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      
      Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

      if (svcPlaylist != null) {
         svcPlaylist.shuffleMode = shuffleMode;
         
         // The service playlist is shuffled again only when hasSameOrder reports that its order
         // differs from the local one, so when the service holds the very object already shuffled
         // above it is not reordered twice; with no local playlist it is always shuffled.
         if (   shuffleMode == Playlist.ShuffleMode.SHUFFLE
             && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
            svcPlaylist.shuffle();
         }
      }
      
      updateShuffleIndicator(shuffleMode);
      
      // commit writes synchronously, so the mode is stored before getSavedShuffleMode reads it
      // later in the same click.
      SharedPreferences playlistPreferences = getPlayerPreferences();
      SharedPreferences.Editor editor = (playlistPreferences != null) ? playlistPreferences.edit() : null;
      if (editor != null) {
         editor.putString(PLAYLIST_MODE, shuffleMode.name());
         editor.commit();
      }

      if (toastText != null && toastText.length() > 0){
         showToast(toastText);
      }
   }
   
   /**
    * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon, both tinted with the active
    * color by the final setColorFilter, which replaces the colorPrimary filter set on the
    * ALL_TRACKS path; OFF and unknown modes show the repeat icon in the inactive color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImageView != null) {
         final int repeatColor;
         switch (repeatMode) {
         case ONE_TRACK:
            repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatColor = activeColor;
            break;
            
         case ALL_TRACKS:
            repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatColor = activeColor;
            break;
            
         case OFF:
         default:
            repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         
         repeatImageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Pushes the mode to the service and to the local playlist before updating the indicator and
    * the preferences, so all three agree after one call.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
         
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      
      updateRepeatIndicator(repeatMode);
      
      SharedPreferences playlistPreferences = getPlayerPreferences();
      SharedPreferences.Editor editor = (playlistPreferences != null) ? playlistPreferences.edit() : null;
      if (editor != null) {
         editor.putString(KEY_REPEAT_MODE, repeatMode.name());
         editor.commit();
      }

      if (toastText != null && toastText.length() > 0){
         showToast(toastText);
      }

   }
   
   /**
    * A single Toast instance is reused, so rapid toggles replace its text instead of queueing
    * several toasts.
    */
   private Toast toast = null;
   private void showToast(final String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Audio452827.this, "", Toast.LENGTH_SHORT);
         }
         
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }
   
   /**
    * First step for Android versions where system settings need a grant: it opens the system's
    * write-settings screen for this package, and onActivityResult picks up the stored request code
    * and track index when the user returns.
    */
   private void requestSettingsPermission(final int requestCode, final int trackIndex) {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.abdullah.kamel"));
                  startActivityForResult(intent, REQUEST_APP_SETTINGS);
                  break;
                               
               case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                               
               default:
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
                  }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               permissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }
   
   /**
    * The view is looked up once and cached; onStop does not clear this one, unlike trackTitleView
    * and seekBar.
    */
   private void setTotalTimeText(String totalTimeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      
      if (totalTimeView != null) {
         totalTimeView.setText(totalTimeText);
      }
   }

   /**
    * A theme color of -1 means derive the active color from the toolbar theme's text color, which
    * happens only when that theme attribute resolves; the inactive color then starts equal to the
    * active one and is toned down for the toolbar theme when it resolves.
    */
   private void applyThemeColor(final int themeColor) {
   	if (themeColor == -1) {
   		int toolbarTheme = ThemeUtils.resolveResourceId(Audio452827.this, R.attr.toolbar_theme);
   		if (toolbarTheme != 0) {
   			activeColor = ThemeUtils.getTextColor(ThemeUtils.isDarkTheme(Audio452827.this, toolbarTheme));
   		}
   	}
   	else {
   		activeColor = themeColor;
   	}
   	
   	inactiveColor = activeColor;
   	int toolbarTheme = ThemeUtils.resolveResourceId(Audio452827.this, R.attr.toolbar_theme);
   	if (toolbarTheme != 0) {
   		inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.isDarkTheme(Audio452827.this, toolbarTheme), activeColor);
   	}
   
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
    * telephony present when the type is ringtone; each failure shows a long toast and nothing is
    * started.
    */
   private void startRingtoneService(int trackIndex, final int ringtoneType) {
      // get external storage state
      String storageState = Environment.getExternalStorageState();

      // if external storage is mounted
      if (Environment.MEDIA_MOUNTED.equals(storageState)) {
         if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }

         AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
         if (item != null) {
            // if this is a live stream, tell user can't be set as ringtone
            if (item.type.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
               // The item, the playlist folder and the sound type travel as extras;
               // SetRingtoneService reports back through the broadcasts that SetRingtoneReceiver
               // is registered for.
               Intent serviceIntent = new Intent(this, SetRingtoneService.class);
               serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_ITEM", item);
               serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(serviceIntent);
            }
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private void setCurrentTimeText(String currentTimeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      
      if (currentTimeView != null) {
         currentTimeView.setText(currentTimeText);
      }
   }
   
   /**
    * Marks the track current in the local playlist, hands the playlist to the service with
    * auto-resume off, and sends the play action with the track index; when the service is not
    * bound yet, it also binds so the UI can follow the playback.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
      // The item comes from the adapter, so when no adapter is set yet nothing is played, although
      // the playlist's current index has already moved.
      final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clearing the cached title view makes refreshPlaybackUi take the service's now-playing
         // text again instead of keeping the old status.
         trackTitleView = null;

         if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }
   
   /**
    * Filled in onStart from PodcastPreferences each time the activity becomes visible.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private String getSoundTypeName(final int type) {
      int titleId;
      switch (type) {
      case RINGTONE_TYPE_RINGTONE:
         titleId = R.string.ringtone;
         break;
         
      case RINGTONE_TYPE_NOTIFICATION:
         titleId = R.string.notification_sound;
         break;
      
      case RINGTONE_TYPE_ALARM:
         titleId = R.string.alarm_sound;
         break;
         
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      
      return getString(titleId);
   }

   /**
    * statusText is recorded even when the view cannot be found, so the text is still saved in the
    * bundle and reapplied in onCreate.
    */
   private void setTrackTitle(String status) {
      statusText = status;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(statusText);
      }
   }

   /**
    * Starts an expansion: a playlist that carries only the id, modes and owner is stored in the
    * manager, then the EXPAND intent names the resource arrays to expand from and asks for a save
    * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    * arrives in PlaylistManagerReceiver.
    */
   private void launchPlaylistExpand() {
      Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452827_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = PLAYLIST_STORAGE_KEY;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getSavedShuffleMode();
      builder.repeatMode = getSavedRepeatMode();
      builder.ownerClassName = getClass().getName();
      
      Audio452827_PlaylistManager.setLoadedPlaylist(builder.build());

      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452827_track_files);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452827_track_titles);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452827_track_descriptions);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452827_track_types);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio452827_playlist.json");
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio452827_activity_title);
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
    * Creates the adapter on first use and afterwards only swaps the playlist in, then scrolls to
    * the index saved by saveListState and handles any pending autoplay or resume request.
    */
   private void refreshPlaylistView() {
      if (playlistRecycler == null) {
         return;
      }

      if (playlistRecycler.getAdapter() == null) {
         playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452827));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      
      SharedPreferences playlistPreferences = getPreferences(MODE_PRIVATE);

      if (playlistPreferences != null) {
         // With no saved index the list scrolls to position 0.
         int currentTrackIndex = playlistPreferences.getInt(STATE_LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(currentTrackIndex);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            final boolean isCurrentPlaylist = playlist.matches(svcPlaylist);
            // Autoplay fires only when the player is stopped, or is paused on some other
            // playlist. A track already paused or playing from this playlist is left alone, so a
            // repeat of the same intent does not restart it.
            final boolean playerIsIdle = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
            if (playerIsIdle) {
                playTrack(autoPlayTrack);
            }
            
            // The autoplay request is consumed even when playback was not started, so it is never
            // retried later.
            autoPlayTrack = -1;
         }
         else {
            // Returning here also skips the resumePending reset below, which is harmless because
            // the flag is already false.
            if (!resumePending) {
               return;
            }
            
            final Playlist svcPlaylist = audioService.getPlaylist();
            final boolean isCurrentPlaylist = playlist.matches(svcPlaylist);
            final boolean playerIsIdle = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
            if (playerIsIdle) {
                playTrack(0);
            }
         }
         
         resumePending = false;
      }
   }

   private int toolbarColor;
   
   @Override
   protected void onToolbarSwatchReady(final int swatchColor, final int endingColor) {
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
      
         // update play controls with swatch color
         LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColor(endingColor);
   }
   
      @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   private SharedPreferences getPlayerPreferences() {
      return getSharedPreferences(PLAYER_PREFERENCES, MODE_PRIVATE);
   }
   
   /**
    * valueOf either returns a constant or throws for an unknown stored name, so the playlist,
    * service and OFF fallbacks are reached only when getPlayerPreferences returns null; with no
    * stored value the default is OFF.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      final SharedPreferences playlistPreferences = getPlayerPreferences();
      final Playlist.RepeatMode repeatMode = (playlistPreferences != null)  ? Playlist.RepeatMode.valueOf(playlistPreferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
      if (repeatMode != null) {
         return repeatMode;
      }
      
      if (playlist != null) {
         return playlist.repeatMode;
      }
      
      if (audioService != null) {
         return audioService.getRepeatMode();
      }
      
      return Playlist.RepeatMode.OFF;
   }
   
   /**
    * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the stored default and the last
    * fallback.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      final SharedPreferences playlistPreferences = getPlayerPreferences();
      final Playlist.ShuffleMode shuffleMode = (playlistPreferences != null) ? Playlist.ShuffleMode.valueOf(playlistPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
      if (shuffleMode != null) {
         return shuffleMode;
      }
      
      if (playlist != null) {
         return playlist.shuffleMode;
      }

      if (audioService != null) {
         return audioService.getShuffleMode();
      }
      
      return Playlist.ShuffleMode.SEQUENTIAL;
   }
   
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isParentReachable(this, "material");
   }
   
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   
   /**
    * Saves the first fully visible row, using 0 when none is fully visible, together with the
    * playlist's player state and current index.
    */
   private void saveListState() {
      if (layoutManager == null) {
         return;
      }
      
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
         index = 0;
      }

      SharedPreferences playlistPreferences = getPreferences(MODE_PRIVATE);
      SharedPreferences.Editor editor = (playlistPreferences != null) ? playlistPreferences.edit() : null;
      if (editor != null) {
         editor.putInt(STATE_LIST_INDEX, index);
         if (playlist != null) {
            editor.putString(STATE_PLAYLIST, playlist.playerState.name());
            editor.putInt(STATE_TRACK, playlist.getCurrentIndex());
         }
         editor.commit();
      }
   }
   
   /**
    * True only when the service is connected and its playlist matches this activity's; most
    * playback handlers here check this before acting.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

      @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Order matters: views are found and given listeners first, saved state is restored before the
    * playlist is requested, and the playlist either arrives at once from resources or later
    * through PlaylistManagerReceiver.
    */
   @Override
      public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio452827_activity_title);
      
      // The stub is replaced by the player controls layout; NO_ID lets the inflated view keep the
      // id from its own layout instead of taking one from the stub.
      ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (playerControlsStub != null) {
         playerControlsStub.setLayoutResource(R.layout.music_controls);
         playerControlsStub.setInflatedId(ViewStub.NO_ID);
         View playerControls = playerControlsStub.inflate();
         if (playerControls == null) {
            playerControlsStub.setVisibility(View.GONE);
         }
      }
      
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
      
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      
      playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size tells RecyclerView that item changes do not resize the list view itself.
      playlistRecycler.setHasFixedSize(true);
      
      layoutManager = new LinearLayoutManager(this);
      playlistRecycler.setLayoutManager(layoutManager);

      // The app name resource is looked up once and later used for the fallback share text.
      if (appNameRes == -1) {
         appNameRes = ResourceNames.getAppNameRes(this);
      }

      boolean showingInfo = false;
      if (savedInstanceState != null) {
         showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         showingTrackInfo = showingInfo;
         lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
         pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         // A saved pending info item means the progress dialog was open, so it counts as showing
         // info; this stops a fresh playlist load from using the one-day age below.
         if (pendingInfoItem != null) {
            showingInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
         
         // The saved status text is reapplied at once so an error or track title survives
         // rotation.
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
      }
      
      // check if autoplay was requested
      Intent intent = getIntent();
      // Autoplay is read only on a fresh start; a recreated activity has a saved state, so the
      // same intent does not start the track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
         intent.getBooleanExtra(FROM_NOTIFICATION, false);
      }
      
      resumePending = false;

      // When the manager is already loading or expanding, no second request is sent and its
      // broadcast will deliver the playlist; only a fresh start recomputes whether the playlist
      // can be expanded.
      if (Audio452827_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452827_track_types, R.array.Audio452827_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio452827_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      else {
         // get expandable status from resources so we can have refresh button available for expandable playlists
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio452827_track_types, R.array.Audio452827_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while an info dialog is being
            // restored, 0 is passed instead.
            long maxAge = (!showingTrackInfo && !showingInfo) ? 24 * 60 * 60 * 1000L : 0L;
            loadPlaylist(maxAge);
         }
         else {
            // A playlist that cannot be expanded is built synchronously from the resource arrays,
            // so the list is filled right away without waiting for a broadcast.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = PLAYLIST_STORAGE_KEY;
            builder = builder.fromResources(this,
                R.array.Audio452827_track_files,
                R.array.Audio452827_track_titles,
                R.array.Audio452827_track_descriptions,
                R.array.Audio452827_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getSavedShuffleMode();
            builder.repeatMode = getSavedRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshPlaylistView();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ad layout if used.
      AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         rotation = defaultDisplay.getRotation();
      }

      // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a real one.
      applyThemeColor(-1);

   }

   /**
    * A missing TelephonyManager is treated as having telephony; only a phone type of NONE counts
    * as no telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
    * can reach its fields and scroll position.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog result;
      switch (id) {
      case DIALOG_TRACK_INFO:
         final LayoutInflater inflater = LayoutInflater.from(Audio452827.this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

         final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio452827.this);
         builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            });

         result = builder.create();
         break;

      case DIALOG_PROGRESS:
         final ProgressDialog progressDialog = new ProgressDialog(Audio452827.this);
         progressDialog.setMessage(Audio452827.this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running fetch and clears the pending item,
         // so the fetch's result does not later open an info dialog.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingInfoItem = null;
                  removeDialog(DIALOG_PROGRESS);
               }
            }
         });

         result = progressDialog;
         break;

      default:
         result = super.onCreateDialog(id);
      }

      return result;
   }

   /**
    * Share is forced into the action bar when shareInActionBar is set and removed otherwise; the
    * refresh item is kept only when needRefreshAction is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareInActionBar) {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // An animation requested before the menu existed is started now, which also clears
         // progressPending.
         if (progressPending) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Refresh ad.
      AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * The running info fetch is cancelled and its state cleared before the activity goes away; the
    * service binding itself is released in onStop.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingInfoItem = null;
      
      audioService = null;
      super.onDestroy();
   }

   /**
    * Items that return false here are passed on to the superclass as well.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled;
      switch (id) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
         
      // The shuffle items return false, so after the mode changes the superclass also receives
      // them; the repeat items are consumed only when a playlist exists.
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;

      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
         
      case R.id.repeat_mode_off:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         else {
            handled = false;
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         else {
            handled = false;
         }
         break;

      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         else {
            handled = false;
         }
         break;

      // Share text comes from the service's now-playing text, skipping the "no track" placeholder,
      // plus a shareable URL; without a service track, the current playlist item is described
      // instead, and the app name is the last fallback.
      case R.id.share:
         String trackTitle = "";
         if (audioService != null && audioService.hasTrack()) {
            String svcTitle = audioService.getNowPlayingText();
            if ((svcTitle != null) && (svcTitle.length() > 0) && !svcTitle.equals(getString(R.string.no_track))) {
               trackTitle = getString(R.string.listening_to, svcTitle);
            }

            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
               if (currentItem.hasShareableUri()) {
                  if (trackTitle.length() > 0) {
                     trackTitle += " ";
                  }

                  trackTitle += currentItem.url;
               }
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackTitle = describeTrack(playlist.getCurrentItem());
         }

         if (trackTitle.length() == 0) {
            trackTitle = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameRes));
         }
         
         final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
         startActivity(intent);
         handled = true;
         break;

      // The scroll position is saved before expanding, so refreshPlaylistView can return to it
      // when the expanded playlist arrives.
      case R.id.refresh:
         saveListState();
         launchPlaylistExpand();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;

      // The stop action is sent only when the service is connected; the item counts as handled
      // either way.
      case R.id.stop:
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         handled = true;
         break;
            
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
      
      // Saving the list state on every pause keeps the scroll position for the next
      // refreshPlaylistView, even when the process is killed afterwards.
      saveListState();
      
      configChanging = false;
   }

   /**
    * Runs before each showDialog: the info dialog fills each of its five sections and hides any
    * whose text is empty, while the progress dialog starts fetching info for pendingInfoItem.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty title shows the track_has_no_title string instead of a blank line.
                  textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View headerView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (headerView != null) {
                     headerView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headerView != null) {
                     headerView.setVisibility(View.GONE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (headerView != null) {
                     headerView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headerView != null) {
                     headerView.setVisibility(View.GONE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (headerView != null) {
                     headerView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headerView != null) {
                     headerView.setVisibility(View.GONE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (headerView != null) {
                     headerView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headerView != null) {
                     headerView.setVisibility(View.GONE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headerView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (headerView != null) {
                     headerView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // restore the scroll position once the dialog is laid out
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (headerView != null) {
                     headerView.setVisibility(View.GONE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }

            break;
            
         case DIALOG_PROGRESS:
            // Live streams fetch listener details only when isHtmlChanged reports a new URL, and
            // otherwise show the dialog at once with empty stream info; files read their metadata
            // from an asset or from the URL.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  if (isHtmlChanged(item.url)) {
                     pendingInfoItem = item;
                     // The callback is handed the activity and the item so that it can report
                     // back, for example through showTrackInfo.
                     final DownloadListeners.DownloadCallback callback = new Audio452827_ShoutcastDownloadCallback(this, item);

                     final DownloadListeners listenersTask = new DownloadListeners(callback);
                     infoTask = listenersTask;
                     listenersTask.execute(new String[]{item.url});
                  }
                  else {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else {
                  pendingInfoItem = item;
                  final TrackInfoCallback fileCallback = new Audio452827_TrackDetailsCallback(this, item);
                 
                 if (item.isAsset()) {
                     final AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                     infoTask = assetTask;
                     try {
                        String url = item.url;
                        // Asset paths are relative to the playlist folder; for example, folder
                        // "audio" and URL "a.mp3" open "audio/a.mp3", while an empty or null
                        // folder uses the URL as it is.
                        if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                           url = playlist.folder + "/" + url;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                        assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                           handler.post(new Audio452827_TrackInfoErrorRunnable(this));
                        }
                     }
                 }
                 else {
                    final FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.url});
                 }
              }
           }
           else {
              // With nothing to fetch, removing the dialog is posted rather than done inside the
              // prepare callback.
              if (handler != null) {
                 handler.post(new Runnable() {
                    @Override
                    public final void run() {
                       removeDialog(DIALOG_PROGRESS);
                    }
                 });
              }
           }
           
           break;
         }
   }

   /**
    * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
    * shown; repeat modes other than ALL_TRACKS and ONE_TRACK check the off item.
    */
   @Override
      public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu submenu = menuItem.getSubMenu();
         if (submenu != null) {
            menuItem = submenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu submenu = menuItem.getSubMenu();
         if (submenu != null) {
            int menuId;
            switch (getSavedRepeatMode()) {
            case ALL_TRACKS:
               menuId = R.id.repeat_mode_all;
               break;
               
            case ONE_TRACK:
               menuId = R.id.repeat_mode_single;
               break;
               
            case OFF:
            default:
               menuId = R.id.repeat_mode_off;
            }

            menuItem = submenu.findItem(menuId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
      }

   /**
    * Animates the refresh item when it exists; otherwise progressPending is set, and
    * onCreateOptionsMenu starts the animation once the item has been created.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
      else {
         progressPending = true;
      }
   }

   /**
    * Collapsing stops the animation; the pending flag is cleared even when there is no menu item,
    * so a finished expansion does not start the animation later.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      progressPending = false;
   }

   /**
    * Looks up the seek bar again on every call, since onStop clears it, and sets up the controls
    * for one of two cases: the service is playing this playlist, or it is not.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
          if (audioService != null && isPlayingPlaylist()) {
            // updating play controls with previous state and activating listener
            seekBar.setEnabled(true);
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
               // The seek bar's range is the track duration, so the progress values below are
               // positions on the same scale.
               seekBar.setMax(audioService.getDuration());
               // The title is replaced only when there is no cached view, no status yet, or the
               // "no track" placeholder, so an error or status message already shown stays
               // visible.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               
               int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               
               int duration = audioService.getDuration();
               // A duration of -1 shows 0:00 as the total time.
               setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
               if (audioService.isPlaying()) {
                  // Starts the once-per-second progress loop only while playing; progressRunnable
                  // keeps it going from there.
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist is the one playing, but the time
            // label follows the drag in every case.
            SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            };

            seekBar.setOnSeekBarChangeListener(changeListener);
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // playing nothing, disabling seekbar and setting play buttons
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The playlist is handed to the manager before the SAVE intent is sent, so the manager service
    * saves this instance.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.action.SAVE", null, this, Audio452827_PlaylistManager.class);
      intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", "Audio452827_playlist.json");
      Audio452827_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // hands the new playlist to the service, keeping the service's current track when both playlists hold the same tracks
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         final Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null) {
            Playlist.prepareComparison();
            if (!svcPlaylist.isIdentical(playlist)) {
               if (!svcPlaylist.matches(newPlaylist)) {
                  return;
               }

               int index = svcPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     // Lookup falls back from the item itself to its URL, so an item rebuilt with
                     // a different object but the same URL is still found.
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes over the service's playback state, so later saves of the list
            // record the right state.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Starts the ringtone service for the granted sound type using the parked track index, then
    * always clears the pending request, whether the permission was granted or denied.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
      switch (requestCode) {
      case REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
             startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
         }
         
         break;
         
      case REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
             startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
         }
         
         break;
         
      case REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
             startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM);
         }
         
         break;
         
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Returning from the write-settings screen continues with the storage permission step only when
    * settings can now be written and a request is still parked; otherwise the parked request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == REQUEST_APP_SETTINGS) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
               setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
         }
         else {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Control buttons act through the service when it is connected; prev and next still move the
    * local selection when the service is playing some other playlist.
    */
   @Override
   public void onClick(View view) {
      // track play button and seekbar
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play always hands this playlist to the service and starts at its current index,
               // or 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            // When this playlist is not the one playing, prev and next only move the local
            // selection and redraw the list, without starting playback.
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceTrigger.MANUAL);
               RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist field, so it stays correct even
            // before a playlist has loaded.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
            // new mode.
            final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

            default:
               break;
            }
         }
      }
   }
   
   /**
    * An invalid index leaves the menu empty; every item added uses the track index as its item id
    * and the action as its group id, which onContextItemSelected relies on.
    */
   @Override
   public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
      boolean isInfo = false;
      if ((playlist != null) && playlist.isValidIndex(index)) {
         final AudioItem item = playlist.getItem(index);
         isInfo = item != null;
         if (isInfo) {
            menu.setHeaderTitle(item.title);
            
            isInfo = item != null;
            if (isInfo) {
               menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         // The ringtone entry is offered only on devices with telephony, matching the check in
         // startRingtoneService.
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_STREAM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         
         if (notificationEnabled) {
            menu.add(MENU_STREAM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }
         
         if (alarmEnabled) {
            menu.add(MENU_STREAM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         
         if (shareEnabled) {
            menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   /**
    * Settings.System.canWrite exists only from Marshmallow on; below that the grant is taken as
    * given.
    */
   private boolean canWriteSettings() {
      boolean canWriteSettings;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      else {
         // SDK less than Marshmallow always allows writing settings
         canWriteSettings = true;
      }

      return canWriteSettings;
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The track index is carried in the menu item id, as set by onCreateTrackContextMenu. An id
      // of -1 is handed to the superclass.
      final int index = item.getItemId();
      boolean handled;
      if (index != -1) {
         final int groupId = item.getGroupId();
         handled = true;
         // Each group's action reads the track at the index from the current playlist field.
         switch (groupId) {
         // Showing the progress dialog is what starts the fetch: onPrepareDialog picks up
         // pendingInfoItem and launches the matching task.
         case MENU_TRACK_INFO: {
            if (playlist != null) {
               final AudioItem infoItem = playlist.getItem(index);
               if (infoItem != null) {
                  infoItem.type.isLiveStream();

                  pendingInfoItem = infoItem;
                  showDialog(DIALOG_PROGRESS);
               }
            }

            break;
         }
            
         // Setting a sound takes two grants: write-settings first, through the system screen, then
         // external storage through setSoundWithPermission.
         case MENU_STREAM_RINGTONE:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
               }
               else {
                  requestSettingsPermission(REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
               }
            }
            
            break;
            
         case MENU_STREAM_NOTIFICATION:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
               }
               else {
                  requestSettingsPermission(REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
               }
            }
            
            break;
            
         case MENU_STREAM_ALARM:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, index);
               }
               else {
                  requestSettingsPermission(REQUEST_RINGTONE_SET_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, index);
               }
            }
            
            break;
            
         case MENU_PLAY_TRACK:
         case MENU_REPEAT_TRACK:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and stop act only when the chosen row is the current track of the playlist the
         // service is playing; auto-resume is turned off first.
         case MENU_PAUSE_TRACK:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            
            break;

         case MENU_STOP_TRACK:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            
            break;

         // Rewinding the current track seeks the player to 0 and resets its stored progress; for
         // any other track only the stored progress in the cache service is reset, and the list
         // redraws only when something changed.
         case MENU_REWIND_TRACK:
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.updateProgress(playlist.getUri(index), 0);
                  }
                  changed = true;
               }
               else if (cacheService != null) {
                  cacheService.updateProgress(playlist.getUri(index), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;

         // Shares one track using describeTrack, falling back to the app name text when the
         // description is empty.
         case MENU_SHARE:
            if (shareEnabled) {
               if (playlist != null) {
                  final AudioItem shareItem = playlist.getItem(index);
                  if (shareItem != null) {
                     String shareTrackTitle = describeTrack(shareItem);
                     if (shareTrackTitle.length() == 0) {
                        shareTrackTitle = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameRes));
                     }

                     final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTrackTitle);
                     startActivity(shareIntent);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            
            break;
            
         // Queues a download that can start playback when done: a PLAY intent for AudioService
         // carries the index, playlist id, manager prefix, title and a pending playlist load
         // intent. Fresh IdGenerator request codes keep these PendingIntents apart, since Android
         // treats PendingIntents that differ only in extras as the same one.
         case MENU_DOWNLOAD_TRACK: {
             if ((playlist != null)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                   int requestCode = IdGenerator.next();
                   PendingIntent pendingIntent;
                   
                   final Playlist localPlaylist = playlist;
                   final String title = audioItem.title;
                   final Intent autoPlayIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.PLAY", null, this, AudioService.class);
                   autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", index);
                   autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
                   
                   if (localPlaylist != null) {
                       autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_ID", localPlaylist.id);
                   }
                   
                   autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_MANAGER_PREFIX", Audio452827_PlaylistManager.getActionPrefix());
                   if ((title != null) && !title.isEmpty()) {
                       autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TITLE", title);
                   }
                   
                   final Intent playlistIntent = Audio452827_PlaylistManager.newLoadIntent(this, "Audio452827_playlist.json");
                   autoPlayIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                   pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                   
                   if (pendingIntent != null) {
                      // A bound cache service takes the request directly; otherwise a DOWNLOAD
                      // intent with autoplay on starts the cache service with the same
                      // PendingIntent.
                      if (cacheService != null) {
                         cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                      }
                      else {
                         final Intent downloadIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                         downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                         downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", true);
                         downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY_INTENT", pendingIntent);
                         startService(downloadIntent);
                      }

                      getEventName();
                      getActivityTitleForAnalytics();
                   }
                   else {
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                   }
                }
             }
             
             break;
         }
             
         // Cancelling needs the bound cache service; with no binding the request is ignored.
         case MENU_CANCEL_DOWNLOAD_TRACK: {
             if ((playlist != null) && (cacheService != null)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                   cacheService.cancelDownload(audioItem.url);
                }
             }
             
             break;
         }
             
         // Starts a plain download with autoplay off; live streams and items that cannot be cached
         // are ignored.
         case MENU_STREAM_TRACK: {
             if ((playlist != null)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadItem(audioItem.url);
                    }
                    else {
                       final Intent downloadIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                       downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                       downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", false);
                       startService(downloadIntent);
                    }
                }
             }
             
             break;
         }
            
         // Deletes the cached copy through the bound service, or through a DELETE intent when no
         // binding exists.
         case MENU_DELETE_DOWNLOADED_TRACK: {
            if ((playlist != null)) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                   if (cacheService != null) {
                      cacheService.deleteItem(audioItem.url);
                   }
                   else {
                      final Intent deleteIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                      deleteIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                      startService(deleteIntent);
                   }
               }
             }

             break;
         }

            default:
                handled = super.onContextItemSelected(item);
                break;
            }
      }
      else {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }
   
   @Override
   public void onTrackClick(final int index) {
      // Negative indexes, such as a row with no adapter position, are ignored.
      if (index < 0) {
         return;
      }
      
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
   }
   
   @Override
   protected void onRestart() {
      super.onRestart();
   
      // Only expandable playlists are refreshed on return: a playlist last expanded is expanded
      // again, and a saved one is reloaded if it is no older than a day.
      if (playlistExpandable) {
         AdLoader.refresh();

         final PlaylistStatus playlistStatus = Audio452827_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            launchPlaylistExpand();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000L);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   /**
    * Marks that the activity is being kept across a configuration change; onPause resets the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * The scroll offset is read from the live dialog view only while the info dialog is showing;
    * otherwise only the other fields are saved.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      if (pendingInfoItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
      }
      
      outState.putString(LAST_BAD7_HTML_KEY, lastHtml);
      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
         }
      }
      
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
      outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
      outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
      outState.putString(STATUS_TEXT_KEY, statusText);
   }
   
   /**
    * Binds the audio service once per start cycle, binds the cache service every time, and creates
    * and registers each receiver only when the earlier onStop cleared it.
    */
   @Override
   protected void onStart() {
      super.onStart();
      
      // Get player type from preferences
      playerType = PodcastPreferences.getPlayerType(this);
      
      // serviceStartRequested blocks a second bind while the first is still connecting.
      if (!serviceBound && !serviceStartRequested) {
         serviceStartRequested = true;
         Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      
      // create broadcast receiver if necessary and set intent filter for it
      if (audioServiceReceiver == null) {
         // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
         // inside this app.
         IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // create broadcast receiver if necessary and set intent filter for it
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // create broadcast receiver if necessary and set intent filter for it
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // The UI is refreshed now and again in onServiceConnected; before the binding completes this
      // shows the idle state.
      refreshPlaybackUi();
   }
   
   /**
    * Reverses onStart: saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache update task, unbinds both services and unregisters all three
    * receivers.
    */
   @Override
   protected void onStop() {
      super.onStop();
      
      if (playlistExpandable && !Audio452827_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Stop updating cache state
      if (cacheUpdateTask != null) {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }
      
      // Unbinding also covers a bind still in progress, which is why the requested flag is checked
      // alongside serviceBound.
      if (serviceBound || serviceStartRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // Cached views are dropped so the next refreshPlaybackUi looks them up again in the current
      // layout.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * Applies playlists delivered by the manager service: loaded and expanded playlists replace the
    * field and are synced into the service, a failed load starts an expansion, and an
    * ERROR_EXPANDING status stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         boolean playingThisPlaylist;
         if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the field is replaced: true when the service has no playlist or
            // its playlist matches the old one, so the new playlist is handed over only in those
            // cases.
            playingThisPlaylist = audioService != null && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
            final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            // The loaded playlist is read from the manager's static slot, and the saved modes are
            // put back on it, since a saved file may carry different ones.
            final Playlist newPlaylist = Audio452827_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               
               // A loaded playlist is saved again here, while the expanded branch does not save,
               // because expansion was requested with SAVE_AFTER_EXPANDING.
               savePlaylist();

               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               refreshPlaybackUi();

               // if we're paused, start blinking time display
               if (audioService != null && isPlayingPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded is rebuilt by expanding the resource arrays.
            launchPlaylistExpand();
         }
         else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            playingThisPlaylist = audioService != null && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
            final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            final Playlist newPlaylist = Audio452827_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               
               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if (!"com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
               case ERROR_EXPANDING:
                  stopRefreshAnimation();
                  break;

               case ERROR_LOADING:
               case ERROR_SAVING:
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Every service broadcast is ignored unless the service is playing this activity's playlist, so
    * another activity's playback does not disturb these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!isPlayingPlaylist()) {
            return;
         }
         
         if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED".equals(action)) {
            final String stateString = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.STATE");
            intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
            // A missing STATE extra makes valueOf throw, so the service has to send a state name
            // with every STATE_CHANGED broadcast.
            switch (AudioService.PlaybackState.valueOf(stateString)) {
            case Preparing:
               // Preparing shows the new title and the pause button at once, before any position
               // exists, and resets the seek bar and time.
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
                     
            case Playing:
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               stopBlinking();
               break;
                     
            case Paused:
               // Paused starts the time label blinking, which stopBlinking ends on Playing,
               // Preparing or Stopped.
               updatePlayPauseButtons(false);
               if (blinker != null) {
                  blinker.start();
               }
               
               break;
                     
            case Stopped:
               if (seekBar == null) {
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               }
               
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               
               setCurrentTimeText("0:00");
               updatePlayPauseButtons(false);
               stopBlinking();
               // Stopping clears any title other than the "no track" placeholder.
               if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }

               break;

            default:
               break;
            }
            
            // Rows are redrawn after each state change so the list shows the new playing or paused
            // marker.
            final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED".equals(action)) {
            // update progress bar
            if (seekBar != null) {
               int position = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            }
         }
         else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder; while stopped, non-empty text clears any title
            // other than the placeholder.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
               // playback has stopped: clear any status text other than "no track"
               if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            
            setTrackTitle(nowPlayingText);
         }
         else if (!"com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED".equals(action)
               && "com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR".equals(action)) {
            // The service's error message replaces the title and is kept by the refreshPlaybackUi
            // check until a real track title replaces it.
            final String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   
   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!"com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
   
   /**
    * Background pass over the playlist that brings each cache entry in line with the files on disk
    * and with the current playback state; onPostExecute redraws the list only when an entry
    * changed.
    */
   final class CacheUpdateTask extends AsyncTask {
      Audio452827 activity;
      
      @Override
      protected final Object doInBackground(final Object[] params) {
         boolean changed = false;
         
         // Both the playlist and a bound cache service are needed; the service-connected branch
         // also updates playing states, the other branch only checks files.
         if ((activity.playlist != null) && (activity.cacheService != null)) {
            final boolean keepFiles = CachePreferences.isCachingAllowed();
            
            final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadAllowed();
            if (activity.audioService != null) {
               final boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When another playlist is playing, the empty item stands in for the current item
               // in the comparisons below.
               final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
                  final AudioItem item = activity.playlist.getItem(index);
                  if (item == null) {
                     continue;
                  }

                  final String url = item.url;
                  final boolean isCurrentItem = item.isSameAs(currentItem);
                  if (activity.cacheService.isItemAvailable(url)) {
                     final CacheItem cacheItem = activity.cacheService.getItem(url);
                     // A saved entry loses its saved mark when caching is not allowed or its file
                     // name is missing or the file no longer exists.
                     if (cacheItem.saved) {
                        if (!keepFiles || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                           activity.cacheService.setItemSaved(url, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                           activity.cacheService.setItemSaved(url, true);
                        }
                        else {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                     }

                     final CacheItem.CacheState cacheState = cacheItem.state;
                     // Queued entries start downloading only when auto-download is allowed and the
                     // item can be cached and is not a live stream.
                     if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                           activity.cacheService.downloadItem(item.url);
                        }
                     }
                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                        // make sure item isn't streaming or playing if not current item
                        if (!playingThisPlaylist || !isCurrentItem) {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // update current item
                  if (playingThisPlaylist && isCurrentItem) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           changed = true;
                        }
                        else {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           changed = true;
                        }
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without a connected audio service only the file checks run, since there is no
               // playback state to copy.
               for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
                  final AudioItem item = activity.playlist.getItem(index);
                  if (item == null) {
                     continue;
                  }

                  final String url = item.url;
                  if (activity.cacheService.isItemAvailable(url)) {
                     final CacheItem cacheItem = activity.cacheService.getItem(url);
                     if (cacheItem.saved) {
                        if (!keepFiles || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                           activity.cacheService.setItemSaved(url, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                           activity.cacheService.setItemSaved(url, true);
                        }
                        else {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService svc = activity.cacheService;
         }
         
         return new Boolean(changed);
      }
      
      @Override
      protected final void onCancelled() {
      }
      
      @Override
      protected final void onPostExecute(Object result) {
         // The list is redrawn only when the task was not cancelled, something changed, and the
         // recycler still exists.
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.playlistRecycler != null) {
            final RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
