/*
 * Shows a fixed list of audio tracks and controls their playback through a bound AudioService,
 * keeping the list, the shuffle and repeat modes and the scroll position across restarts. On
 * create, the playlist is either built straight from resource arrays or requested from
 * Audio455858_PlaylistManager. That service answers with local broadcasts, and when nothing saved
 * is loaded the resource tracks are expanded instead. Play, pause, previous and next go out as
 * service intents, and the service's state, position and text broadcasts drive the seek bar, the
 * times, the title and the play/pause buttons. A per-track context menu offers track info,
 * sharing, cache actions and setting a track as a ringtone, notification or alarm sound once the
 * write-settings and storage permissions are granted. Receivers are registered in onStart and
 * removed in onStop, so service updates reach the screen only while the activity is started.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's
 * track-click and context-menu listener, so every row and button action is routed into the methods
 * below. Most of its shared state is in fields declared near the end of the class.
 */
public class Audio455858 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

   private static boolean sEnabled = true;

   /**
    * A single checker is shared by every instance because it is static; isParentReachable asks it
    * about this activity with the "material" argument.
    */
   private static AndromoActivity.AppChecker sParentChecker = new AndromoActivity.AppChecker();

   /**
    * Builds the text used when sharing a single track. With a title, any artist, album and year
    * are added in parentheses, and a shareable uri is appended after a space. Without a title,
    * only the uri is used, and with neither the description stays empty. The result is always
    * formatted through R.string.listening_to, even when the description itself is empty.
    */
   private String describeTrack(AudioItem item) {
      String description = "";

      if (item != null) {
         String title = item.title;

         if ((title != null) && (title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            // Null and zero-length metadata are treated alike, so an empty artist never produces a
            // stray comma or empty brackets.
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // The parentheses are added only when at least one part exists, and the parts are
            // joined with ", " in the order artist, album, year. Example: title "T", artist "A",
            // no album, year "1999" gives "T (A, 1999)". Title "T" with only album "B" gives "T
            // (B)".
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

            // When the item can be shared by uri, the uri follows the title after a space. For
            // example, "T (A)" becomes "T (A) " followed by the uri.
            if (item.hasShareableUri()) {
               if (title.length() > 0) {
                  title += " ";
               }

               title += item.url;
            }

            description = title;
         } else {
            // With no title, the uri is used alone and no metadata is consulted, even if artist or
            // album are set.
            String uri = item.url;

            if ((uri != null) && (uri.length() > 0)) {
               description = item.url;
            }
         }
      }

      return this.getString(R.string.listening_to, description);
   }

   /**
    * The sound type requested (one of the PERMISSION_REQUEST_* codes) and its track index,
    * remembered across the confirmation dialog, the system settings screen and the permission
    * callback. -1 in either field means nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   private int pendingTrackIndex = -1;

   /**
    * The request is stored before anything else because the grant can arrive later through
    * onRequestPermissionsResult or a dialog button, and those callbacks read only the fields. If
    * storage write is already granted, the sound is set at once. Otherwise either a rationale
    * dialog or a direct system request is shown, and the request code doubles as the sound type.
    */
   private void setSoundWithPermission(int permissionRequest, int trackIndex) {
      pendingPermissionRequest = permissionRequest;
      pendingTrackIndex = trackIndex;

      int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (hasPermission == PackageManager.PERMISSION_GRANTED) {
         switch (permissionRequest) {
            case PERMISSION_REQUEST_SET_RINGTONE:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         // The pending state is cleared after an immediate success so that a later
         // onActivityResult cannot replay the same request.
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      } else {
         // The platform returns true here after an earlier denial that did not block further
         // prompts, so the user first sees the file_save_permission_request explanation.
         boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

         if (showRationale) {
            String message = this.getString(R.string.file_save_permission_request);

            this.showConfirmDialog(message, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int button) {

                  switch (button) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is read from the field, not the parameter, because this
                        // runs later in a listener; onRequestPermissionsResult then switches on it
                        // to pick the sound type.
                        ActivityCompat.requestPermissions(
                                Audio455858.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cancel, or any button other than OK, abandons the request so no stale
                        // track index is kept.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  // Dismissing the dialog with back or by touching outside counts as a refusal and
                  // clears the same state as Cancel.
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            // With no rationale to show, the system dialog is requested directly, and its answer
            // arrives in onRequestPermissionsResult under permissionRequest.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequest);
         }
      }
   }

   /**
    * A negative index is dropped before playTrack, so a row that reports -1 never reaches
    * playlist.setCurrentIndex or the service.
    */
   @Override
   public void onTrackClick(int index) {

      if (index < 0) {
         return;
      }

      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Asks the playlist manager service to load the saved state file PLAYLIST_STATE_FILENAME,
    * passing staleInterval as its maximum age in milliseconds. The outcome returns as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; the
    * latter leads to expandPlaylist.
    */
   private void loadPlaylist(long staleInterval) {
      Intent loadIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.action.LOAD",
              null, this, Audio455858_PlaylistManager.class);

      loadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
      loadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInterval);

      startService(loadIntent);
   }

   /**
    * Receives the result of a live-stream metadata query. Both the task and the pending item are
    * cleared at once so onSaveInstanceState no longer saves a fetch in progress. The dialog work
    * is posted to handler, which belongs to the thread that built the activity, so the dialogs are
    * always changed from that thread.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
      final Audio455858 host = this;

      runningTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {

            @Override
            public void run() {
               // The progress dialog is discarded, not just hidden, so the next info request
               // builds a fresh one and goes through onPrepareDialog again.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcastStatus = "";
               String title = "";
               String artist = "";
               String album = "";
               String year = "";

               // The comparison is by reference against ShoutcastInfo.empty(), so only a real
               // result builds the status text. That text has five lines, separated by the
               // platform line separator.
               if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                  String eol = System.getProperty("line.separator");

                  // A non-zero status selects the "online" string and zero selects "offline"; the
                  // listener counts and bitrate are passed as format arguments of their resource
                  // strings.
                  shoutcastStatus = host.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                          host.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                          host.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                          host.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                          host.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                  // When the stream reports a current song, it goes under the track title after a
                  // blank line. For example, title "R" and song "S" give "R", an empty line, then
                  // "S".
                  if (shoutcastInfo.getCurrentSong().length() > 0) {
                     title = item.title + eol + eol + shoutcastInfo.getCurrentSong();
                  } else {
                     title = item.title;
                  }
               } else {
                  title = item.title;
               }

               // For streams, artist, album and year always stay empty, so onPrepareDialog hides
               // those rows and shows only the title, the status and the description.
               host.trackInfoTitle = title;
               host.trackInfoAlbum = album;
               host.trackInfoArtist = artist;
               host.trackInfoYear = year;
               host.trackInfoShoutcast = shoutcastStatus;
               host.trackInfoDescription = item.description;
               // The scroll offset is reset so a newly opened info dialog starts at the top
               // instead of where the previous one was left.
               host.trackInfoScrollY = 0;

               // This flag must be set before showDialog, because onPrepareDialog fills the views
               // only while it is true.
               host.showingTrackInfo = true;

               host.showDialog(DIALOG_TRACK_INFO);

               isNewStreamUri(item.url);
            }
         });
      }
   }

   /**
    * Tints the shuffle button to show the mode. SEQUENTIAL resets the shuffle icon and uses the
    * inactive color. SHUFFLE keeps the current drawable and only switches to activeColor. Any
    * other value gets the inactive tint and returns early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (indicator != null) {
         int color;

         switch (mode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = activeColor;
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         // Apply color for shuffle indicator
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to both the activity's playlist and the service's playlist, then updates the
    * indicator, stores the mode and shows an optional toast. Entering SHUFFLE reshuffles the local
    * list at once.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      Playlist serviceList = null;

      if (playlist != null) {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      if (audioService != null) {
         serviceList = audioService.getPlaylist();
      }

      if (serviceList != null) {
         serviceList.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's list is shuffled only when there is no local playlist or it does not
            // match the local one. A matching list is left as it is after the local list was
            // shuffled above.
            if (!(playlist != null && serviceList.hasSameOrder(playlist))) {
               serviceList.shuffle();
            }
         }
      }

      // The mode is stored by enum name under PREF_PLAYLIST_MODE in the getPrefs file, where
      // getShuffleMode reads it back; commit writes it before returning.
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }

      // Menu selections pass null, so only the toolbar button shows the "shuffle is on/off" toast.
      if ((toastMessage != null) && (toastMessage.length() > 0)) {
         showToast(toastMessage);
      }
   }

   /**
    * Picks icon and tint for the repeat mode: OFF uses the plain repeat icon with the inactive
    * color, ONE_TRACK uses the repeat-one icon with the active color, and ALL_TRACKS uses the
    * plain icon with the active color. Any other value is tinted inactive and returns early.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

      if (indicator != null) {
         int color;

         switch (mode) {
            case OFF:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service is updated first so the track now playing follows the new mode, then the local
    * playlist, the indicator and the stored PREF_REPEAT_MODE value. A null or empty toast message
    * skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if ((toastMessage != null) && (toastMessage.length() > 0)) {
         showToast(toastMessage);
      }
   }

   /**
    * The same click listener is attached to both the OK and Cancel buttons, so callers tell them
    * apart by the button code. The cancel listener covers dismissal without a button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(message)
              .setPositiveButton(android.R.string.ok, onClickListener)
              .setNegativeButton(android.R.string.cancel, onClickListener)
              .setOnCancelListener(onCancelListener)
              .create().show();
   }

   /**
    * The pause button shows only while the service is playing this activity's own playlist, and
    * the play button shows in every other case, so exactly one of the two is visible. Both views
    * are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean isPlaying = playing && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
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
    * Returns true for any non-null value that differs from lastErrorHtml. A null lastErrorHtml
    * makes every non-null value new, and a null argument is never new. onPrepareDialog uses it
    * with a stream uri to decide whether to query the stream for metadata.
    */
   private boolean isNewStreamUri(String uri) {
      return ((uri != null) && (!uri.equals(lastErrorHtml)));
   }

   /**
    * Returns false unless the cache service is bound and the name is non-empty. Only then is the
    * file checked on disk, at the path cacheService.getItemPath gives for that name.
    */
   private boolean isCachedFilePresent(String fileName) {
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
              && new File(cacheService.getItemPath(fileName)).exists();
   }

   /**
    * Used when the app cannot yet write system settings. After a confirmation, the system settings
    * screen for this package is opened for a result, and onActivityResult with
    * ACTIVITY_REQUEST_CODE_SETTINGS continues with the storage-permission step if the right was
    * granted.
    */
   private void setWriteSettingsPermission(int permissionRequest, int trackIndex) {
      pendingPermissionRequest = permissionRequest;
      pendingTrackIndex = trackIndex;

      String message = this.getString(R.string.write_settings_permission_request);

      this.showConfirmDialog(message, new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int button) {

            switch (button) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                  settingsIntent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.abdullah.kamel"));
                  Audio455858.this.startActivityForResult(settingsIntent, ACTIVITY_REQUEST_CODE_SETTINGS);

                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {

         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Hands newPlaylist to the service while keeping the service's position in it. If the service
    * already plays a different list (neither the same object as playlist nor matches
    * newPlaylist), it returns early and the service keeps its own list. If the service holds no
    * list, newPlaylist is installed directly. Callers set playlist to newPlaylist before calling.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {

      if ((audioService != null) && (newPlaylist != null)) {
         Playlist playingList = audioService.getPlaylist();

         if (playingList != null) {
            Playlist.prepareComparison();

            if (!playingList.isIdentical(playlist)) {
               if (!playingList.matches(newPlaylist)) {
                  return;
               }

               // The service's own index is trusted only when the item at that index is the one
               // the service reports as current. Otherwise the current item is looked up in the
               // new list, first as an item and then by uri. Example: the service reports index 2
               // but is really playing a track found at 5 in newPlaylist, so the new list's index
               // becomes 5.
               int playingIndex = playingList.getCurrentIndex();

               if (!(playingIndex != -1
                       && AudioItem.areSame(playingList.getItem(playingIndex), audioService.getCurrentItem()))) {
                  AudioItem nowPlayingItem = audioService.getCurrentItem();

                  if (nowPlayingItem != null) {
                     playingIndex = newPlaylist.indexOf(nowPlayingItem);
                     if (playingIndex == -1) {
                        playingIndex = newPlaylist.indexOfUri(nowPlayingItem.url);
                     }
                  } else {
                     // With nothing playing the index becomes -1. isValidIndex then rejects it, so
                     // the new list keeps its own current index.
                     playingIndex = -1;
                  }
               }

               if (newPlaylist.isValidIndex(playingIndex)) {
                  newPlaylist.setCurrentIndex(playingIndex);
               }
            }

            // The service's playback state is copied onto the new list before it is installed, so
            // savePlaybackState later stores the real player state.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * One Toast object is reused, so a new message replaces the text of the one on screen instead
    * of showing a second toast. Null or empty messages are ignored.
    */
   private void showToast(String message) {

      if ((message != null) && (message.length() > 0)) {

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
    * Derives activeColor and inactiveColor and tints the controls with them. THEME_COLOR_UNKNOWN
    * (-1) means the text color is derived from whether the toolbar theme is dark. Any other value
    * is used as the active color directly, so a caller's color of exactly -1 is treated as
    * unknown. If the toolbar theme does not resolve, the previous field values are kept.
    */
   private void applyToolbarColors(int textColor) {
      int toolbarThemeId = 0;

      if (textColor == THEME_COLOR_UNKNOWN) {
         toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.isDarkTheme(this, toolbarThemeId));
         }
      } else {
         activeColor = textColor;
      }

      // Inactive starts equal to active and is dimmed only when the toolbar theme resolves.
      // Without a theme both colors are the same, and the shuffle and repeat indicators look
      // active.
      inactiveColor = activeColor;

      toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.isDarkTheme(this, toolbarThemeId), activeColor);
      }

      ImageView playImageView = (ImageView) findViewById(R.id.play);
      if (playImageView != null) {
         playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
      if (pauseImageView != null) {
         pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
      if (trackTitleTextView != null) {
         trackTitleTextView.setTextColor(activeColor);
      }

      TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
      if (currentTimeTextView != null) {
         currentTimeTextView.setTextColor(activeColor);
      }

      ImageView prevImageView = (ImageView) findViewById(R.id.prev);
      if (prevImageView != null) {
         prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImageView = (ImageView) findViewById(R.id.next);
      if (nextImageView != null) {
         nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
      // updateRepeatIndicator switch them to the active color when their mode is on.
      ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleImageView != null) {
         shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImageView != null) {
         repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
      if (totalTimeTextView != null) {
         totalTimeTextView.setTextColor(activeColor);
      }
   }

   /**
    * True when the resource track list has to be expanded through the playlist manager rather than
    * built directly. It decides whether onStop saves the list and whether onRestart reloads it,
    * and it is kept in instance state.
    */
   private boolean playlistExpandable = false;

   /**
    * Builds an empty playlist with this list's id, the stored modes and this class as owner, and
    * hands it to the manager. The manager fills it from the four resource arrays and saves it
    * afterwards. Completion arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both
    * hide the refresh progress shown here.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.action.EXPAND",
              null, getApplicationContext(), Audio455858_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

      builder.id = PLAYLIST_ID;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = this.getClass().getName();

      Playlist playlistInProgress = builder.build();

      // This static handoff must happen before startService, because the manager works on the
      // playlist it holds rather than one carried in the intent.
      Audio455858_PlaylistManager.setLoadedPlaylist(playlistInProgress);

      expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455858_track_files);
      expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455858_track_titles);
      expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455858_track_descriptions);
      expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455858_track_types);
      expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
      expandIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);
      showRefreshProgress();
   }

   /**
    * Binds the playlist to the list view, restores the saved scroll position and starts any
    * requested autoplay. The first call creates the adapter and later calls only swap its
    * playlist. Nothing happens without the recycler view.
    */
   private void refreshList() {

      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455858));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // The list position is read from this activity's own getPreferences file, where
      // savePlaybackState writes it, not from the shared getPrefs file that holds the modes.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

      if (prefs != null) {
         int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if ((playlist != null) && (audioService != null)) {

         // An autoplay request from the launch intent starts playback only when the service is
         // stopped, or paused on a different list, so reopening the screen does not interrupt or
         // restart this list. Either way the request is consumed. Example: AutoPlayTrack 3 while
         // paused on this same list leaves playback paused and sets autoPlayTrack to -1.
         if (autoPlayTrack >= 0) {
            boolean isSameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            boolean isSameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
               playTrack(0);
            }
         } else {
            return;
         }

         autoPlayPending = false;
      }
   }

   /**
    * Hands the current playlist to the manager through its static slot and asks it to write
    * PLAYLIST_STATE_FILENAME. The resulting PLAYLIST_SAVED broadcast needs no handling.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.action.SAVE",
              null, this, Audio455858_PlaylistManager.class);

      saveIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);

      Audio455858_PlaylistManager.setLoadedPlaylist(playlist);

      startService(saveIntent);
   }

   /**
    * A named preferences file, separate from the activity-private getPreferences file, holding the
    * shuffle and repeat modes under PREF_PLAYLIST_MODE and PREF_REPEAT_MODE.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads the stored repeat mode and defaults to OFF when the key is absent. The fallback to the
    * playlist's mode, then the service's, applies only when no preferences object is returned. A
    * stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode;

      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if (mode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }

         if (audioService != null) {
            return audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is
    * stored. The fallback to the playlist, then the service, then SEQUENTIAL applies only when no
    * preferences object is returned, and an unknown stored name makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode;

      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }

         if (audioService != null) {
            return audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * False while unbound or before a playlist exists. Many UI updates and all service broadcasts
    * are gated on it, so another list's playback never drives this screen.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local one
    * and is pushed to the service, a missing saved state starts an expansion, and errors only hide
    * the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {            // finished loading playlist state
            // Measured against the old playlist before it is replaced: true when the service has
            // no list or is playing this one, so only then does the service get the new list
            // below.
            boolean playlistActive = ((audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().matches(playlist)));
            // The modes are read from preferences before the swap and forced onto the loaded list,
            // so the user's stored modes take effect instead of the ones saved in the file.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio455858_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service's list and index are aligned first. Then the adapter, the indicators
               // and the saved file are brought up to date with the newly loaded list.
               syncServicePlaylist(playlist);

               refreshList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();

               if (playlistActive) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updatePlaybackUi();

               // If the service is paused on this list, the current time starts blinking at once,
               // as it does when a Paused broadcast arrives.
               if (audioService != null
                       && isPlayingCurrentPlaylist()
                       && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {  // playlist not loaded
            // No usable saved state was found, so the list is rebuilt from the resource arrays and
            // its completion returns as PLAYLIST_EXPANDED.
            expandPlaylist();
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {   // finished expanding playlist
            // Same replacement as for a loaded list, but without savePlaylist (the manager was
            // asked to save after expanding) and without refreshing the playback controls. The
            // refresh progress is always hidden afterwards.
            boolean playlistActive = ((audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio455858_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (playlistActive) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshProgress();
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {     // finished saving playlist state
            // nothing to do here
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status name is converted with valueOf, which throws for a name that is not a
            // PlaylistStatus. Only an expansion error ends the refresh progress; load and save
            // errors change nothing on screen.
            String status = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.STATUS");

            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  default:
                     break;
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
            ;
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.ERROR".equals(action)) {
            ;
         }
      }
   }

   /**
    * Resource id of the app name, -1 until onCreate resolves it; it feeds the fallback share text
    * "listening to" the app.
    */
   int appNameRes = -1;

   /**
    * Sets up the views, restores the saved dialog and title state, then gets a playlist either
    * from the manager service or straight from resources. Playback UI is not refreshed here; that
    * waits for onStart and the service connection.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Obtained first because onStart registers all three receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio455858_activity_title);

      // The music controls are inflated into the ViewStub at runtime. With NO_ID the inflated root
      // keeps whatever id its own layout gives it.
      ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

      if (controls != null) {
         controls.setLayoutResource(R.layout.music_controls);
         controls.setInflatedId(View.NO_ID);

         View inflatedLayout = controls.inflate();

         if (inflatedLayout == null) {
            controls.setVisibility(View.GONE);
         }
      }

      // Play and pause are cached in fields so updatePlayPauseButtons can switch their visibility.
      // Previous, next, shuffle and repeat only need their click listener.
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

      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // Unlike the other views, the recycler view is not null-checked. Later methods such as
      // playTrack and the service receiver call recyclerView.getAdapter() directly.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameRes == -1) {
         appNameRes = ResourceNames.getAppNameRes(this);
      }

      // true when track info was being shown or fetched before the restart
      boolean restoringTrackInfo = false;

      // Restores the track-info dialog state, the last status text and the refresh flags. A saved
      // pendingItem means a metadata fetch was running, which also counts as restoring track info.
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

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

         // The saved title is shown at once so the bar does not go blank while the service
         // reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();

      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // When the manager is already loading or expanding (for example after a configuration
      // change), no new request is started, because the running one will broadcast its result to
      // the receivers registered in onStart.
      if (!Audio455858_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(
                 this,
                 R.array.Audio455858_track_types,
                 R.array.Audio455858_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;

            // The saved state may be up to ONE_DAY_MILLISECS (86,400,000 ms) old, and a max age of
            // 0 is passed instead while track info was being shown or fetched.
            long staleInterval = ((!showingTrackInfo && !restoringTrackInfo) ? ONE_DAY_MILLISECS : 0);

            loadPlaylist(staleInterval);
         } else {
            // A list that needs no expanding is built directly from the four resource arrays with
            // the stored modes, and no manager service is involved.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.id = PLAYLIST_ID;

            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio455858_track_files,
                    R.array.Audio455858_track_titles,
                    R.array.Audio455858_track_descriptions,
                    R.array.Audio455858_track_types);

            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();

            playlist = resourceBuilder.build();

            refreshList();
         }
      } else {
         // After a restart with saved state, the restored flags are kept. On a fresh start while
         // the manager is busy, they are recomputed from the resources.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio455858_track_types,
                    R.array.Audio455858_track_files);

            needRefreshAction = playlistExpandable;
         }

         // The menu may not exist yet; showRefreshProgress then defers through
         // startProgressWhenReady until onCreateOptionsMenu.
         if (Audio455858_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream on this screen even when nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
         displayRotation = display.getRotation();
      }

      // Initial coloring uses the unknown sentinel; onToolbarSwatchReady colors the controls again
      // once a palette color is known.
      applyToolbarColors(THEME_COLOR_UNKNOWN);
   }

   /**
    * Brings the seek bar, times, title and play/pause buttons in line with the service. Everything
    * is reset to "0:00" and the "no track" title unless the service is playing this activity's
    * list. The seek bar is looked up again on each call because onStop clears it.
    */
   private void updatePlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         if ((audioService != null) && isPlayingCurrentPlaylist()) {
            int streamDuration;

            seekBar.setEnabled(true);

            boolean hasTrack = audioService.hasTrack();

            if (hasTrack) {
               int duration;

               duration = audioService.getDuration();
               seekBar.setMax(duration);

               // The service's now-playing text replaces the title only when no title view is
               // cached (playTrack clears it on purpose) or the title is still "no track", so an
               // error message shown there is not overwritten.
               if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int seekPosition = audioService.getPosition();

               // A position of -1 from the service is shown as 0 and "0:00" rather than passed to
               // the seek bar. The same rule applies to a duration of -1.
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormat.format(seekPosition));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               streamDuration = audioService.getDuration();

               if (streamDuration != -1) {
                  setTotalTime(TimeFormat.format(streamDuration));
               } else {
                  setTotalTime("0:00");
               }

               // While playing, progressRunnable is scheduled one second ahead; it reschedules
               // itself as long as the service keeps playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this list is playing. The time label follows
            // the thumb even when no seek is sent.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                  if (fromUser && (audioService != null)) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormat.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
                  ;
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
                  ;
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            // In the idle state the list is also redrawn so rows stop showing a playing track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * If the refresh menu item does not exist yet, startProgressWhenReady is set so that
    * onCreateOptionsMenu calls this again once refreshItem is found. If it already exists, the
    * item is updated at once and the flag is cleared.
    */
   private void showRefreshProgress() {
      boolean needDelay = (refreshItem == null);

      if (!needDelay) {
         MenuItemCompat.expandActionView(refreshItem);
      }

      startProgressWhenReady = needDelay;
   }

   /**
    * The deferred flag is cleared too, so a menu created later does not restart the progress after
    * the work has finished.
    */
   private void hideRefreshProgress() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }

      startProgressWhenReady = false;
   }

   /**
    * Routes the transport and indicator buttons. Play sends the whole playlist with its current
    * index, pause and stop send the service's own actions, and previous and next move within
    * whichever list is active. Shuffle toggles between its two modes and repeat cycles OFF,
    * ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view) {

      if (view == null) {
         return;
      }

      int id = view.getId();

      if (id == R.id.play) {

         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            // Play resumes at the playlist's current index, or at 0 without a playlist.
            // PLAYER_TYPE 0 is sent with every play request from this screen.
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {

         if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(pauseIntent);
         }
      } else if (id == R.id.stop) {

         if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(stopIntent);
         }
      } else if (id == R.id.prev) {

         // When the service plays this list, the service moves to the previous track. Otherwise
         // only the local cursor moves and the rows are redrawn, without starting playback.
         // Without a playlist, an error toast is shown.
         if (isPlayingCurrentPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

            startService(serviceIntent);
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

         // Mirrors previous. The local move is marked MANUAL so the playlist can tell a button
         // press from an automatic advance at the end of a track.
         if (isPlayingCurrentPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

            startService(serviceIntent);
         } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {

         Playlist.ShuffleMode shuffleMode = getShuffleMode();

         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Each press moves one step around OFF, ONE_TRACK, ALL_TRACKS, so three presses return to
         // the starting mode, each with its own toast.
         Playlist.RepeatMode repeatMode = getRepeatMode();

         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   // Service Receivers

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Turns the audio service's broadcasts into screen updates. Every broadcast is ignored while
    * the service plays a different list, and after a state change the rows are redrawn so their
    * playing indicators follow.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.STATE");
            intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);

            // valueOf throws IllegalArgumentException for an unknown state name and
            // NullPointerException when the extra is missing.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            switch (playbackState) {
               // On stop, the seek bar and time reset. The title is blanked unless it already
               // reads "no track", which keeps that placeholder visible.
               case Stopped:

                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }

                  break;
               // While the track is preparing, the pause button appears and the title shows the
               // service's text before any audio plays, so the press gets visible feedback.
               case Preparing:

                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               // Playing runs a full refresh, which also sets the duration and restarts the
               // one-second progress loop.
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are applied only while a seek bar is cached. It is cleared in
            // onStop and found again by updatePlaybackUi.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.NOW_PLAYING_TEXT");

            // An empty text shows "no track". A real text that arrives while the service is
            // stopped blanks the title unless it already says "no track". Example: status "T",
            // stopped, new text "U" gives "".
            if ((text == null) || (text.length() == 0)) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }

            setTrackTitle(text);
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED".equals(action)) {
            ;
         } else if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ERROR_MESSAGE");

            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Moves the local cursor, then takes the item from the adapter, not the playlist. Without an
    * adapter or item, nothing is sent to the service. Playback starts from position 0 with
    * auto-resume off, so a stored position is not restored.
    */
   private void playTrack(int index) {

      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackUi replace the title
            // with the service's now-playing text.
            trackTitleView = null;

            // If the activity is not yet bound, it binds with the same play intent and the
            // connection callback refreshes the UI. Otherwise the UI is refreshed right away.
            if (!serviceBound) {
               bindRequested = true;
               bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
               updatePlaybackUi();
            }
         }
      }
   }

   // Manage audio caching

   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be assigned before execute, because the task has no constructor that takes the
       * activity and every step reads the activity through this field.
       */
      Audio455858 host;

      /**
       * Brings the cache service's records in line with the files on disk and with what is
       * playing, and returns whether anything changed. Without a bound audio service only the
       * cleanup rules run. The cancellation check on every iteration stops the loop between tracks
       * once the task is cancelled.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;

         if ((host.playlist != null) && (host.cacheService != null)) {
            boolean allowCaching = CachePreferences.isCachingAllowed();    // ask if caching is allowed
            boolean allowAutoDownload = CachePreferences.isAutoDownloadAllowed();       // ask if auto-downloading is OK

            if (host.audioService != null) {
               boolean currentListPlaying = host.playlist.matches(host.audioService.getPlaylist());
               // When another list is playing, each track is compared with AudioItem.empty(), so
               // the playing-track rules below do not apply to this list.
               AudioItem currentPlayingItem = (currentListPlaying ? host.audioService.getCurrentItem() : AudioItem.empty());
               int trackCount = host.playlist.size();
               int t;

               for (t = 0; (t < trackCount) && !isCancelled(); t++) {
                  AudioItem item = host.playlist.getItem(t);
                  if (item != null) {
                     String url = item.url;
                     boolean trackIsPlaying = item.isSameAs(currentPlayingItem);

                     if (host.cacheService.isItemAvailable(url)) {               // we have the item in cache
                        CacheItem cacheItem = host.cacheService.getItem(url);

                        // A saved record is dropped unless caching is allowed and its file
                        // still exists on disk.
                        if (cacheItem.saved) {                  // item saved
                           // check whether we should really remove it
                           //
                           if (!(allowCaching && host.isCachedFilePresent(cacheItem.fileName))) {
                              host.cacheService.setItemSaved(url, false);     // get rid of it
                              changed = true;
                           }
                        } else {
                           // A DOWNLOADED record is resolved as kept when its file exists and
                           // caching is allowed. Otherwise it falls back to NONE, so a file
                           // deleted outside the app is no longer shown as cached.
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {     // item is downloaded to cache
                              // check first if the cached file exists
                              //
                              if (allowCaching && host.isCachedFilePresent(cacheItem.fileName)) {
                                 host.cacheService.setItemSaved(url, true);
                              } else {
                                 host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                              }
                              changed = true;
                           }
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Downloads start automatically only for QUEUED records of cacheable,
                        // non-live tracks, and only when auto-download is allowed.
                        if (allowAutoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {       // start caching only in this case
                           if (item.isCacheable() && !(item.type.isLiveStream())) {
                              host.cacheService.downloadItem(item.url);          // start caching
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                || (cacheState == CacheItem.CacheState.STREAMING)) {
                           if (!currentListPlaying || !trackIsPlaying) {
                              host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The playing track's record follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused. A stopped service leaves the record as it
                     // is.
                     if (currentListPlaying && trackIsPlaying) {
                        if (host.audioService.isPlaying()) {
                           if (host.audioService.isStreaming()) {
                              host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else {
                           if (host.audioService.isPaused()) {
                              host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            } else {
               int trackCount = host.playlist.size();
               int t;

               for (t = 0; (t < trackCount) && !isCancelled(); t++) {
                  AudioItem item = host.playlist.getItem(t);
                  if (item != null) {
                     String url = item.url;

                     if (host.cacheService.isItemAvailable(url)) {               // we have the item in cache
                        CacheItem cacheItem = host.cacheService.getItem(url);

                        if (cacheItem.saved) {                  // item saved
                           // check whether we should really remove it
                           //
                           if (!(allowCaching && host.isCachedFilePresent(cacheItem.fileName))) {
                              host.cacheService.setItemSaved(url, false);     // get rid of it
                              changed = true;
                           }
                        } else {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {     // item is downloaded to cache
                              // check first if the cached file exists
                              //
                              if (allowCaching && host.isCachedFilePresent(cacheItem.fileName)) {
                                 host.cacheService.setItemSaved(url, true);
                              } else {
                                 host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                              }
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      /**
       * The list is redrawn only when a record actually changed and the task was not cancelled,
       * which avoids a needless rebind of every row.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean update = (Boolean) result;

         if (!isCancelled() && update && (host.recyclerView != null)) {
            RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
         ;
      }
   }

   // Context menu

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int index) {

      // Each menu entry's item id is the track index and its group id is the action, so
      // onContextItemSelected can recover both. Out-of-range indexes give an empty menu, and the
      // ringtone entry also requires telephony.
      if ((playlist != null) && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Before Android M the write-settings right needs no runtime grant, so it is reported as held.
    */
   private boolean canWriteSettings() {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
         return android.provider.Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a device
    * without a phone radio, reports false.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   /**
    * Dispatches a context-menu choice by group, with the item id as track index. An item id of -1
    * goes straight to the superclass. Cases that return early skip the analytics calls at the
    * bottom, which run only after a break.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();

      if (itemId != -1) {
         int groupId = item.getGroupId();

         switch (groupId) {
            case MENU_GROUP_TRACK_INFO: {

               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null) {
                     audioItem.type.isLiveStream();

                     // Only the item is stored here; showing the progress dialog makes
                     // onPrepareDialog start the actual metadata fetch for pendingItem.
                     pendingItem = audioItem;

                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            }
            return true;
            case MENU_GROUP_RINGTONE:

               if (ringtoneEnabled) {
                  // Setting a sound takes two steps: the write-settings right first (through the
                  // settings screen when missing), then storage permission in
                  // setSoundWithPermission.
                  if (canWriteSettings()) {
                     setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                  } else {
                     setWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                  }
               }
               return true;
            case MENU_GROUP_NOTIFICATION:

               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                  } else {
                     setWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                  }
               }
               return true;
            case MENU_GROUP_ALARM:

               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                  } else {
                     setWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                  }
               }
               return true;
            case MENU_GROUP_SHARE:

               if (shareEnabled) {
                  Intent sendIntent = null;

                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(itemId);

                     if (audioItem != null) {
                        // The share text comes from describeTrack. The app-name fallback applies
                        // only when that formatted text comes out empty.
                        String nowPlayingString = describeTrack(audioItem);

                        if (nowPlayingString.length() == 0) {
                           nowPlayingString = this.getString(R.string.listening_to, ResourceNames.getAppName(this, appNameRes));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (sendIntent != null) {
                     startActivity(sendIntent);
                     return true;
                  }
               }
               return true;
            case MENU_GROUP_CACHE_DOWNLOAD:

               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if ((audioItem != null) && audioItem.isCacheable()) {
                     if (!audioItem.type.isLiveStream()) {      // not a live stream
                        // With the cache service bound, the download starts directly. Otherwise
                        // the service is started with a DOWNLOAD intent and AUTOPLAY false, so the
                        // track is only cached, not played.
                        if (cacheService != null) {
                           cacheService.downloadItem(audioItem.url);
                           return true;
                        } else {
                           Intent cacheDownloadIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);

                           cacheDownloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                           cacheDownloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", false);

                           startService(cacheDownloadIntent);
                           return true;
                        }
                     }
                  }
               }

               return true;
            case MENU_GROUP_CACHE_DELETE:

               // Deleting needs a bound cache service; without one the choice is still consumed
               // but nothing happens.
               if ((playlist != null) && (cacheService != null)) {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.url);
                     return true;
                  }
               }

               return true;
            case MENU_GROUP_CACHE_CLEAR:

               if ((playlist != null)) {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteItem(audioItem.url);
                        return true;
                     } else {
                        Intent cacheClearIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        cacheClearIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);

                        startService(cacheClearIntent);
                        return true;
                     }
                  }
               }

               return true;
            // Queues a download that starts playback when it completes. The play request is
            // wrapped in a PendingIntent that carries the track index, playlist id, manager action
            // prefix, optional title and a second PendingIntent that reloads the saved playlist
            // state. Fresh IdGenerator request codes keep these PendingIntents from matching and
            // replacing earlier ones.
            case MENU_GROUP_PREPARE: {
               AudioItem audioItem = null;

               if (playlist != null) {
                  audioItem = playlist.getItem(itemId);
               }

               if (audioItem != null && audioItem.isCacheable()) {
                  if (!audioItem.type.isLiveStream()) {      // not a live stream

                     int requestId = IdGenerator.next();
                     Playlist currentList = playlist;
                     String audioTitle = audioItem.title;
                     Intent playIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.PLAY", null, this, AudioService.class);

                     playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);

                     if (currentList != null) {
                        playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_ID", currentList.id);
                     }

                     playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_MANAGER_PREFIX", Audio455858_PlaylistManager.getActionPrefix());

                     if ((audioTitle != null) && (!audioTitle.isEmpty())) {
                        playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TITLE", audioTitle);
                     }

                     Intent loadState = Audio455858_PlaylistManager.createLoadIntent(this, PLAYLIST_STATE_FILENAME);

                     PendingIntent loadIntent =
                             PendingIntent.getService(this,
                                     IdGenerator.next(),
                                     loadState,
                                     0);

                     playIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                     PendingIntent replyIntent
                             = PendingIntent.getService(this,
                             requestId,
                             playIntent,
                             0);

                     if (replyIntent != null) {
                        // A running cache service takes the reply intent through enqueueDownload.
                        // Otherwise the service is started with AUTOPLAY true and the reply intent
                        // as AUTOPLAY_INTENT.
                        if (cacheService != null) {     // caching service already running
                           cacheService.enqueueDownload(audioItem.url,
                                   false,
                                   true,
                                   replyIntent);
                        } else {                        // need to start caching service
                           Intent cacheDownloadIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);

                           cacheDownloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI", audioItem.url);
                           cacheDownloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY", true);
                           cacheDownloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY_INTENT", replyIntent);

                           startService(cacheDownloadIntent);
                        }
                        break;
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
               }
            }
            return true;
            case MENU_GROUP_START:
            case MENU_GROUP_SELECT:
               playTrack(itemId);
               break;
            case MENU_GROUP_PAUSE:

               // Pause and stop act only when the chosen row is the current track of the list the
               // service is playing; choices on any other row are consumed without effect.
               if ((audioService != null) && (playlist != null)
                       && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                  startService(pauseIntent);
                  return true;
               }
               return true;
            case MENU_GROUP_STOP:

               if ((audioService != null) && (playlist != null)
                       && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                  startService(stopIntent);
                  return true;
               }

               return true;
            // Marks a track as finished by resetting its stored position to 0 in the cache service
            // and, when it is the current track, seeking the player to 0. The rows are redrawn
            // only when something was reset.
            case MENU_GROUP_FINISH: {
               if ((audioService != null) && (playlist != null)) {
                  boolean handled = false;

                  if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                     }

                     handled = true;
                  } else if (cacheService != null) {
                     cacheService.updateProgress(playlist.getUri(itemId), 0);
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
            }
            return true;
            default:
               return super.onContextItemSelected(item);
         }

         getEventName();
         getActivityTitleForAnalytics();
      } else {
         return super.onContextItemSelected(item);
      }

      return true;
   }

   // Dialogs

   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Managed-dialog ids for the progress dialog shown while metadata loads and for the track-info
    * dialog (DIALOG_TRACK_INFO, 2) that follows it.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * The inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
    * can read its scroll position.
    */
   private View trackInfoView;

   /**
    * Builds the two managed dialogs; their content is filled in onPrepareDialog each time they are
    * shown. Closing the info dialog by OK or cancel clears showingTrackInfo so it is not restored
    * after a restart. Cancelling the progress dialog cancels the running fetch with interruption
    * and drops the pending item.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      switch (id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            return builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                       @Override
                       public void onClick(DialogInterface dialog, int button) {
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                       @Override
                       public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                       }
                    })
                    .create();
         }
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {

                  if (runningTask != null) {
                     runningTask.cancel(true);
                     runningTask = null;
                     pendingItem = null;

                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });

            return progress;
         }
      }
      return super.onCreateDialog(id);
   }

   /**
    * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for pendingItem
    * when the progress dialog is shown. Each optional section (artist, album, year, stream status,
    * description) shows its heading, line and text only when its value is non-empty and hides all
    * three otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO: {
            if (showingTrackInfo && (trackInfoView != null)) {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (titleText != null) {
                  // A missing or empty title falls back to the track_has_no_title string rather
                  // than leaving the title line blank.
                  titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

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

               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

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

               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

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

               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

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

               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }

                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }

                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null) {
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new description text has been laid out.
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
         }
         break;
         case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = pendingItem;

            if (item != null) {
               // For a live stream, the stream is queried only when isNewStreamUri accepts its
               // uri. Otherwise the dialog shows with empty stream info, with only the title and
               // description.
               if (item.type.isLiveStream()) {     // live stream

                  if (isNewStreamUri(item.url)) {
                     pendingItem = item;

                     DownloadListeners task = new DownloadListeners(new ShoutcastDownloadCallback(this, item));

                     runningTask = task;

                     task.execute(new String[]{item.url});
                  } else {    // no shoutcast info available
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               } else {    // on-demand audio file
                  pendingItem = item;

                  TrackInfoCallback listener = new TrackInfoCallback() {

                     @Override
                     public void onTrackInfo(TrackDetails details) {
                        runningTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // The metadata title wins when present, otherwise the playlist title is
                        // kept. The stream status is cleared so an earlier stream's status does
                        // not carry into this dialog.
                        trackInfoTitle = (details != null && details.title.length() > 0) ? details.title : item.title;
                        trackInfoArtist = details != null ? details.artist : "";
                        trackInfoAlbum = details != null ? details.album : "";
                        trackInfoYear = details != null ? details.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                     }
                  };

                  // A bundled asset is opened as a file descriptor, below the playlist's folder
                  // when one is set. Example: folder "f" and uri "a.mp3" open "f/a.mp3", and a
                  // null or empty folder opens "a.mp3".
                  if (item.isAsset()) { // local asset
                     AssetMetadataTask task = new AssetMetadataTask(listener);

                     runningTask = task;

                     try {
                        String track = item.url;
                        String folderName = playlist != null ? playlist.folder : null;

                        if (!(folderName == null || "".equals(folderName))) {
                           track = folderName + "/" + track;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(track);
                        task.execute(new AssetFileDescriptor[]{afd});
                     } catch (IOException e) {
                        e.printStackTrace();

                        runningTask = null;
                        pendingItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {

                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);

                                 new AlertDialog.Builder(Audio455858.this)
                                         .setMessage(getString(R.string.error_could_not_get_selected_item))
                                         .setPositiveButton(android.R.string.ok, null)
                                         .create().show();
                              }
                           });
                        }
                     }
                  } else {        // remote file
                     FileMetadataTask task = new FileMetadataTask(listener);

                     runningTask = task;

                     task.execute(new String[]{item.url});
                  }
               }
            } else {
               // With no pending item, as when the dialog is shown again after its fetch has
               // finished, the progress dialog is closed and an error alert is shown.
               if (handler != null) {
                  handler.post(new Runnable() {

                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        new AlertDialog.Builder(Audio455858.this)
                                .setMessage(getString(R.string.error_could_not_get_selected_item))
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                     }
                  });
               }
            }
         }
         default:
            break;
      }
   }

   // Current time blinker

   private boolean blinkState = false;

   /**
    * Stops the blinking and forces the time visible again, since the blinker may have left it
    * invisible. Nothing happens until currentTimeView has been looked up.
    */
   private void stopBlinking() {

      if (blinker != null) {
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * After the write-settings screen returns, the pending sound request continues to the
    * storage-permission step if the right is now held. Otherwise the request is dropped. The
    * result code is not used; only the actual right is checked.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case ACTIVITY_REQUEST_CODE_SETTINGS:          // last call was sent to Settings
         {
            if (canWriteSettings()) {
               if ((pendingPermissionRequest != -1)
                       && (pendingTrackIndex != -1)) {
                  setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
               }
            } else {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         }
         break;
         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * An empty result array, as happens when the request is interrupted, counts as a denial. The
    * track comes from pendingTrackIndex because the callback has no other reference to it. The
    * pending state is cleared afterwards for every request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case PERMISSION_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case PERMISSION_REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   // Lifecycle control

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Delegates to the shared static checker with the "material" argument.
    */
   @Override
   protected boolean isParentReachable() {
      return sParentChecker.isParentReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio455858_activity_title);
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The share entry is either forced onto the toolbar with its icon or removed. The refresh entry
    * is kept only when the list can be expanded, and a refresh deferred by showRefreshProgress
    * starts here once refreshItem exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareMenu) {
         MenuItem share = menu.findItem(R.id.share);

         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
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
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens, so they follow changes made with the toolbar buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      int itemId;
      MenuItem menuItem;
      SubMenu subMenu;

      if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null) {
         if ((subMenu = menuItem.getSubMenu()) != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if ((menuItem = subMenu.findItem(itemId)) != null) {
               menuItem.setChecked(true);
            }
         }
      }

      if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
         if ((subMenu = menuItem.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }

            if ((menuItem = subMenu.findItem(itemId)) != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {

      super.onDelayedAdLoad();

      // load ad if we have an ad holder
      AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Binds to the audio service unless it is already bound or a bind is pending, then registers
    * the three local receivers and refreshes the playback UI. bindRequested stops playTrack from
    * binding a second time while this bind is in flight.
    */
   @Override
   protected void onStart() {

      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         Intent startIntent = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.audio.action.START", null, this, AudioService.class);

         startIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PLAYER_TYPE", 0);

         bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created only when its field is null. onStop unregisters and clears all
      // three, so every start registers them exactly once.
      if (audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.STATE_CHANGED");

         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_SET");

         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }

      updatePlaybackUi();
   }

   /**
    * Permission request codes that also name the sound type: onRequestPermissionsResult maps each
    * back to a RingtoneManager type.
    */
   private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
   private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
   private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

   /**
    * Starts SetRingtoneService for the track with its playlist folder and the sound type. The
    * checks run in order: external storage must be mounted, a playlist must exist, the index must
    * be valid, and the track must not be a live stream. Setting a phone ringtone also needs
    * telephony, while notification and alarm sounds do not.
    */
   private void setAsRingtone(int index, int ringtoneType) {

      if ("mounted".equals(Environment.getExternalStorageState())) {

         if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            }

            if (audioItem != null) {

               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {

                  if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                     Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                     ringtoneIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_ITEM", audioItem);
                     ringtoneIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     ringtoneIntent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     this.startService(ringtoneIntent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for error toasts; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int stringId;

      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return this.getString(stringId);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding it, then
    * cancels the cache task, unbinds and clears both bind flags so onStart binds again, and
    * unregisters the receivers. Cached title and seek-bar views are cleared so they are looked up
    * again.
    */
   @Override
   protected void onStop() {

      super.onStop();

      if (playlistExpandable && !Audio455858_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || bindRequested) {
         unbindService(playerConnection);

         serviceBound = false;
         bindRequested = false;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The list position and playback cursor are saved on every pause, so they survive even if the
    * activity is stopped without a further callback.
    */
   @Override
   protected void onPause() {

      super.onPause();

      savePlaybackState();

      retainingInstance = false;
   }

   /**
    * A running metadata fetch is cancelled so its listener cannot show a dialog on a destroyed
    * activity.
    */
   @Override
   protected void onDestroy() {
      if (runningTask != null) {
         runningTask.cancel(true);
         runningTask = null;
      }

      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Stores the first fully visible row (0 when no row is fully visible, reported as -1), and the
    * playlist's player state and current index, in the activity-private preferences. refreshList
    * scrolls back to PREF_LIST_INDEX.
    */
   private void savePlaybackState() {

      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == -1) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
               editor.putInt(PREF_LIST_INDEX, index);

               if (playlist != null) {
                  editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * 1000 × 60 × 60 × 24 = 86,400,000 ms, well within int range; used as the maximum age of the
    * saved playlist file.
    */
   private static final int ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
   private static final String PREF_LIST_INDEX = "listIndex";
   private static final String PREF_PLAYER_STATE = "playerState";
   private static final String PREF_CURRENT_TRACK = "currentTrack";
   /**
    * Keys in the shared getPrefs file, holding the enum names of the shuffle and repeat modes.
    */
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   private static final String PLAYLIST_STATE_FILENAME = "Audio455858_playlist.json";
   /**
    * Id given to every playlist this activity builds, both from resources and for expansion.
    */
   private static final String PLAYLIST_ID = "Audio455858/playlist_875064_391844_455858";
   /**
    * Request code that lets onActivityResult tell a return from the write-settings screen.
    */
   private static final int ACTIVITY_REQUEST_CODE_SETTINGS = 50;
   /**
    * Context-menu group ids, each naming an action; the item id in the same menu entry carries the
    * track index.
    */
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_PREPARE = 11;
   private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
   private static final int MENU_GROUP_CACHE_DELETE = 13;
   private static final int MENU_GROUP_START = 14;
   private static final int MENU_GROUP_SELECT = 15;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_FINISH = 18;
   private static final int MENU_GROUP_CACHE_CLEAR = 19;
   /**
    * Passed to applyToolbarColors to mean "derive the active color from the toolbar theme".
    */
   private static final int THEME_COLOR_UNKNOWN = -1;
   /**
    * True while the track-info dialog is open or about to open; saved under "ShowingTrackInfo" and
    * checked in onPrepareDialog.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private boolean autoPlayPending;
   private boolean retainingInstance;
   private CacheSyncTask cacheSyncTask;
   private int displayRotation = -1;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, -1 when none. It is consumed by
    * refreshList or onServiceConnected, whichever runs first with both a playlist and the service.
    */
   private int autoPlayTrack = -1;
   /**
    * On connection, the activity adopts the service's playlist when both describe the same list,
    * so both work on one object and the adapter shows the service's cursor. An empty service
    * receives this list instead. Any pending autoplay then starts and the indicators are set from
    * the stored modes.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service) {

         // get service
         audioService = (AudioService) ((ServiceBinder) service).service.get();

         serviceBound = true;

         updatePlaybackUi();

         if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
               if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         }

         if ((playlist != null) && (audioService != null)) {

            Playlist serviceList = audioService.getPlaylist();

            // A service with no list or an empty one receives this activity's playlist, ready at
            // position 0 without auto-resume.
            if ((serviceList == null) || (serviceList.size() == 0)) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            } else {
               if (playlist.matches(serviceList)) {
                  playlist = serviceList;

                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }

            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;

               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      // Only the bound flag is cleared here; the audioService reference is kept.
      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   /**
    * When the cache service connects, audio_cache.dat is made its current file and this activity's
    * own cache file is merged through mergeAndDeleteCache.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service) {

         // get service
         cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
         cacheBound = true;

         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDeleteCache("Audio455858_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;

         cacheApi = null;
      }
   };
   /**
    * serviceBound is true only between onServiceConnected and unbind or disconnection.
    * bindRequested is true from a bind call until onStop, which keeps a second bind from being
    * issued.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean cacheBound;
   /**
    * Compared with stream uris in isNewStreamUri and kept across restarts under "LastBad7Html". It
    * is volatile, so a write from one thread is seen by the others.
    */
   volatile String lastErrorHtml;
   /**
    * The track whose metadata is being fetched. It is saved under "GettingTrackInfo" so a restart
    * knows a fetch was running.
    */
   AudioItem pendingItem;
   /**
    * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
    */
   MetadataTask runningTask;
   /**
    * Gate both the context-menu entries and the matching actions in onContextItemSelected.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private AudioCacheApi cacheApi;
   private AudioCacheService cacheService;
   private boolean showShareMenu = true;
   private int toolbarColor;
   /**
    * Starting tint for both colors until applyToolbarColors replaces them.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   // UI views
   private SeekBar seekBar;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;      // only one toast at a time
   /**
    * Content of the track-info dialog, read by onPrepareDialog and saved in onSaveInstanceState so
    * the dialog looks the same after a restart.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * Mirrors the title text last set; used to tell whether the title still shows the "no track"
    * placeholder, and saved as "StatusText".
    */
   private String statusText;
   /**
    * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
    * then shows the progress.
    */
   private boolean startProgressWhenReady;      // delay refresh progress
   /**
    * Whether the refresh menu entry is kept, true only for expandable playlists.
    */
   private boolean needRefreshAction;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioService audioService;
   private LocalBroadcastManager broadcastManager;
   private TextView currentTimeView;
   /**
    * Created while the activity is constructed, so posted dialog work runs on that thread's
    * looper.
    */
   private final Handler handler = new Handler();
   /**
    * The runnable alternates the current-time view between visible and invisible to show a paused
    * track; stopBlinking ends it and leaves the view visible.
    */
   private BlinkTimer blinker = new BlinkTimer(
           new Runnable() {

              @Override
              public void run() {

                 if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                 }
              }
           });

   /**
    * The dialog's scroll offset is read from the live view only while the info dialog is shown.
    * Otherwise the last stored offset is saved as is, together with the info texts, refresh flags
    * and title.
    */
   @Override
   public void onSaveInstanceState(Bundle state) {

      super.onSaveInstanceState(state);

      if (pendingItem != null) {
         state.putParcelable("GettingTrackInfo", pendingItem);
      }

      state.putString("LastBad7Html", lastErrorHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();

            state.putInt("TrackInfoScrollY", trackInfoScrollY);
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
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }

   // Updates the seek bar and current time once a second while playing
   private Runnable progressRunnable = new Runnable() {

      // Updates the seek bar and time from the service and reschedules itself every 1000 ms. It
      // stops once playback stops, the seek bar is cleared or the service is gone.
      @Override
      public void run() {

         if (audioService != null) {
            if (seekBar != null) {
               int streamPosition;

               streamPosition = audioService.getPosition();

               if (streamPosition != -1) {
                  seekBar.setProgress(streamPosition);
                  setCurrentTime(TimeFormat.format(streamPosition));
               } else {
                  seekBar.setProgress(streamPosition);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Looks up the current-time view once, caches it and sets the text; the blinker and
    * stopBlinking use the same cached view.
    */
   private void setCurrentTime(String timeString) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }

   /**
    * Looks up the total-time view once, caches it and sets the text.
    */
   private void setTotalTime(String timeString) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(timeString);
      }
   }

   /**
    * statusText is updated even when the view cannot be found, so later checks against "no track"
    * still see the intended title.
    */
   private void setTrackTitle(String titleText) {
      statusText = titleText;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(titleText);
      }
   }

   /**
    * Handles the options menu. Repeat entries need a playlist. Shuffle entries apply their mode
    * and then still go to the superclass. The refresh entry saves the scroll position and expands
    * the list again. Share builds a now-playing text, and anything unhandled falls through to the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = true;

      switch (item.getItemId()) {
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
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.goto_current_track:

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.stop:

            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(stopIntent);
            }

            break;
         case R.id.share: {
            String nowPlayingString = "";

            // The service's now-playing text and a shareable uri are preferred. Without a current
            // service track, the playlist's current item is described. If the result is empty, the
            // app name is used, so the shared text is never empty.
            if ((audioService != null) && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();

               if ((title != null) && (title.length() > 0) && !(title.equals(this.getString(R.string.no_track)))) {
                  nowPlayingString = this.getString(R.string.listening_to, title);
               }

               AudioItem nowPlayingItem = audioService.getCurrentItem();

               if (nowPlayingItem != null) {
                  if (nowPlayingItem.hasShareableUri()) {
                     if (nowPlayingString.length() > 0) {
                        nowPlayingString += " ";
                     }
                     nowPlayingString += nowPlayingItem.url;
                  }
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               AudioItem currentItem = playlist.getCurrentItem();
               nowPlayingString = describeTrack(currentItem);
            }

            if (nowPlayingString.length() == 0) {
               nowPlayingString = this.getString(R.string.listening_to, ResourceNames.getAppName(this, appNameRes));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);

            startActivity(sendIntent);
         }
         break;
         default:
            handled = false;
            break;
      }

      if (!handled) {   // not handled yet
         if (super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      }

      return handled;
   }

   /**
    * On return to the screen, an expandable list is refreshed from the manager's last status:
    * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status leaves
    * the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdLoader.refresh();

         PlaylistStatus playlistStatus = Audio455858_PlaylistManager.getStatus(this);

         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(ONE_DAY_MILLISECS);
         }
      }
   }

   /**
    * A color of -1 leaves the controls background unchanged. The text color is always applied, and
    * -1 there means the theme-derived color.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      if (color != -1) {
         toolbarColor = color;

         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(textColor);
   }

   /**
    * Marks that a configuration change is keeping the instance; onPause clears the mark again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {

      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint() {
      return;
   }
}
