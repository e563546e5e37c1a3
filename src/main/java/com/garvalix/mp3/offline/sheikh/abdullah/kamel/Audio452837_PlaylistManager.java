/*
 * Runs playlist work on the IntentService worker thread. Callers send load, expand, save or cancel
 * intents, and onHandleIntent dispatches on the action. Each outcome is published two ways: as a
 * local broadcast, and as a status name persisted in private SharedPreferences so the static
 * helpers can query it without a binding. The loaded or expanded playlist lives in a static field
 * that is shared across service instances and read back through getPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, where they set flags that the worker-side load and
 * expand steps check after each stage.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audio452837_PlaylistManager extends IntentService {

  /*
    Constants and static properties/methods
   */
  private static final String PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452837.PlaylistManager.";

  // Prefix shared by the intent extras
  private static final String EXTRA_PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.";

  // Notification types
  public static final String NOTIFY_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String NOTIFY_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String NOTIFY_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String NOTIFY_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String NOTIFY_ERROR = PREFIX + "broadcast.ERROR";

  // Preference key for the current status
  public static final String PREF_STATUS = "STATUS";

  // Intent actions
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  // Intent extras
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Returns PREFIX with its trailing dot; the preferences file name used by getStatus and
   * setStatus is this string with that dot removed.
   */
  public static String getPrefix() {
    return PREFIX;
  }

  /*
    Static Helper Methods
  */ 
  static PlaylistStatus getStatus(ContextWrapper context){
    PlaylistStatus state = PlaylistStatus.UNKNOWN;
    // The file name must match the one setStatus writes, or the status would always read as
    // UNKNOWN.
    SharedPreferences preferences = context.getSharedPreferences(PREFIX.substring(0,PREFIX.length()-1), Context.MODE_PRIVATE);
    if(preferences != null && preferences.contains(PREF_STATUS)){
      // valueOf maps the stored enum name back; the UNKNOWN default only matters if the key
      // disappears between contains and getString.
      state = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    } 
    return state;
  }
  
  /*
    Fields
  */
  // The currently loaded playlist
  private static Playlist currentPlaylist;
  /**
   * The field is static, so a playlist set by one service run is still visible after the service
   * is destroyed and recreated; load and expand both replace it before broadcasting.
   */
  static Playlist getPlaylist(){
    return currentPlaylist;
  }
  static void setPlaylist(Playlist playlist){
    currentPlaylist = playlist;
  }

  // State properties
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Replaced by each load and save; onStartCommand and onDestroy write its mode from the main
   * thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;

  // Builder used for expanding and building Playlists
  private volatile Playlist.PlaylistBuilder builder;

  /**
   * Set to true only by a cancel intent; no line in this class resets it to false.
   */
  private volatile boolean cancelled;
  
  public Audio452837_PlaylistManager() {
    super("Audio452837_PlaylistManager");
  }
  
  /*
   	Intent Factories 
  */
  static Intent createLoadIntent(Context context, String filename){
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio452837_PlaylistManager.class);   // Explicit intent (class specified)
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 disables the age check in loadPlaylist, so these load intents accept a file
      // of any age; the one-day default in onHandleIntent applies only when this extra is absent.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context){
    PlaylistStatus status = Audio452837_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context){
    PlaylistStatus status = Audio452837_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context){
    PlaylistStatus status = Audio452837_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /*
	Loads the selected file from local storage, but only if it's more recent than the maxAge.
	Returns the loaded Playlist, or null if it's too old, or it doesn't exist.
   */
  private Playlist loadPlaylist(String filename, long maxAge){
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if(this.loader != null){
      try{
        // Taken before loading, so the age is measured against the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // Make sure we weren't cancelled while loading
        if(!this.loader.isCancelled() && !this.loader.hasFailed()){
          // Check if this newly loaded playlist is too old
          long age = now - this.loader.lastModified;
          // With maxAge 86400000 and a file modified 90000000 ms before now, age exceeds maxAge
          // and the result is STALE with null. A modification time later than now gives a negative
          // age and is also treated as stale.
          if(maxAge > 0 && (age < 0 || age > maxAge)) {
            this.setStatus(PlaylistStatus.STALE);
            return null;	// Playlist is older than provided maxAge; discard and return null
          }
          // Use the loaded playlist
          playlist = this.loader.createPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService is told only about fresh, in-age playlists.
          AudioService.onPlaylistLoaded(playlist);
        } else if(this.loader.hasFailed()){
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException one, because FileNotFoundException is a
        // subclass and would otherwise be unreachable.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves the given Playlist to local storage.
   */
  private void savePlaylist(Playlist playlist, String filename){
    // On bad input it reports ERROR_SAVING; broadcastError omits the filename extra when it is
    // null.
    if(playlist == null || filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // Save the Playlist to storage
    this.setStatus(PlaylistStatus.SAVING);
    // Storing the loader in the field lets onStartCommand and onDestroy see the save in progress.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if(this.loader == null){
      return;
    }
    try {
      this.loader.save(this, filename);
      
      // Broadcast the saved file
      this.setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(NOTIFY_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(intent);
      
    } catch (IOException e) {
      e.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Broadcasts an error carrying the current status
   */
  private void broadcastError(String filename, String playlistId){
    Intent intent = new Intent();
    intent.setAction(NOTIFY_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is current, so every caller sets the status before calling this;
    // receivers learn the cause from EXTRA_STATUS.
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null){
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null){
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
 * Stores this service's execution status in the Audio452837_PlaylistManager's SharedPreferences
 */
private void setStatus(PlaylistStatus status) {
  this.status = status;
  // commit writes synchronously, so the new status is stored before any broadcast that follows and
  // getStatus already sees it.
  SharedPreferences preferences = this.getSharedPreferences(PREFIX.substring(0,PREFIX.length()-1), Context.MODE_PRIVATE);
  if(preferences != null){
    SharedPreferences.Editor editor = preferences.edit();
    if(editor != null){
      editor.putString(PREF_STATUS, status.name());
      editor.commit();
    }
  } 
}

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this instance, and onCreate always runs before onHandleIntent.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    // See if this is the cancel intent
    if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
      cancelled = true;
      if(loader != null){
        loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
      }
      if(builder != null){
        builder.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued through super; onHandleIntent does nothing for that
    // action.
    return super.onStartCommand(intent, flags, startId); 
  }

  @Override
  public void onDestroy () {
    // Let a save that is in progress finish
    if(status == PlaylistStatus.SAVING)
      ;
    // Try to cancel any loads that may be in progress
    else if(loader != null && (loader.isLoading() || loader.isSaving())){
      // A save in progress is left alone so the file is written completely, but a builder is
      // cancelled below in either case.
      loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
    }
    if(this.builder != null && (this.builder.isRunning() || this.builder.isPending())){
      this.builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    if(workIntent != null){
      String action = workIntent.getAction();
      Playlist loadedPlaylist = null;
      if(ACTION_LOAD.equals(action)){
        this.setStatus(PlaylistStatus.LOADING);
        String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        // Missing max-age extra defaults to one day (86400000 ms).
        long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        
        // Load a previously saved Playlist from local storage
        if(filename != null && !"".equals(filename)){
          loadedPlaylist = loadPlaylist(filename, maxAge);
          // Checked after loadPlaylist returns, so a cancel arriving during the load ends with
          // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
          if(cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())){
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if(loadedPlaylist != null){
            Intent intent = new Intent();
            intent.setAction(NOTIFY_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so receivers calling
            // getPlaylist get the new one.
            currentPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(intent);
          }
          // Unable to load the currently "active" Playlist from local storage
          else{
            Intent intent = new Intent();
            intent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
          }
        }
        
        else{
          // A null or empty filename is reported as a load error without touching storage.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action)){
        this.setStatus(PlaylistStatus.EXPANDING);
        
        // Expand the currently loaded Playlist using the track resources
        Playlist base = currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        String filename = null;
        boolean save = false;
        if(base != null){
          playlistId = base.id;
          // Each id defaults to 0 when its extra is missing, so callers must supply all four array
          // resources.
          int resFiles = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int resTitles = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int resDescriptions = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int resTrackTypes = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = workIntent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes the empty-string test here; savePlaylist later rejects it
          // with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // If we were cancelled, notify listeners of an expansion cancellation
          if(cancelled){
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, base.id);
            return;
          }

          else if(base != null){
            Resources resources = this.getResources();
            if(resources != null){
              // Create a Playlist builder for this template and rebuild a new, expanded, playlist
              
              this.builder = new Playlist.PlaylistBuilder(base.id, base.title);
              if(this.builder != null){
                String[] files = resources.getStringArray(resFiles);
                String[] titles = resources.getStringArray(resTitles);
                String[] descriptions = resources.getStringArray(resDescriptions);
                String[] trackTypes = resources.getStringArray(resTrackTypes);
                this.builder.description = base.description;
                this.builder.author = base.author;
                this.builder.category = base.category;
                this.builder.artwork = base.artwork;
                // The new playlist keeps the base's id, title and metadata but takes its tracks
                // from the four resource arrays.
                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if(this.builder != null && this.builder.isCancelled()){
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, base.id);
            return;
          }

          if(expandedPlaylist != null) {
            // A save is requested only when expansion actually produced a playlist.
            save = saveAfterExpanding;
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
          }
        }
        
        // Track playlist has been expanded, so broadcast to let interested listeners know
        if(expandedPlaylist != null){
          Intent intent = new Intent();
          intent.setAction(NOTIFY_PLAYLIST_EXPANDED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          localBroadcastManager.sendBroadcast(intent);
        }
        
        // Check if expanded playlist should be saved
        if(save){
          savePlaylist(expandedPlaylist, filename);
        }
        // Notify listeners that there was an error expanding the Playlist
        else if(expandedPlaylist == null){
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        
      } else if(ACTION_SAVE.equals(action)){
        // savePlaylist sets SAVING again unless its arguments are invalid, in which case it
        // switches to ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        
        // Save the currently loaded playlist
        Playlist base = currentPlaylist;
        String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(base, filename);
      } else if(ACTION_CANCEL.equals(action)){
        // Handled by the onStartCommand method
      }
    }
  }
}
