/*
 * Runs playlist work queued as intents on the worker thread of an IntentService: loading a
 * playlist file, expanding the loaded playlist with tracks read from string-array resources, and
 * saving it. Each step records a PlaylistStatus both in the status field and under the key
 * "STATUS" in private preferences, so the static readers such as isExpanding can query progress
 * from any context, even after the service has stopped. Results go out as local broadcasts. A
 * successful load or expand also stores the playlist in a static field, and later expand and save
 * requests work on that playlist. Cancel intents are caught in onStartCommand on the main thread,
 * so they can reach a loader or builder that onHandleIntent is still running.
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

public class Audio452827_PlaylistManager extends IntentService 
{    
    /**
     * Preferences file that holds only the "STATUS" entry written by setStatus and read by
     * readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager";
    
    // main actions
    private static final String ACTION_LOAD = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.action.CANCEL";
    
    // broadcasts
    private static final String BROADCAST_ERROR = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // intent and broadcast extras
    private static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * once set, it makes later load and expand requests in this instance report a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance; getLoadedPlaylist,
     * setLoadedPlaylist, both success broadcasts, expand and save all share it.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; the error broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy read it on the
     * main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    public Audio452827_PlaylistManager() 
    {
        super("Audio452827_PlaylistManager");
    }

    /**
     * EXTRA_STATUS is always attached, and filename and playlist id only when non-null; receivers
     * tell which operation failed from the status value, such as ERROR_SAVING or
     * CANCELLED_EXPANDING.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();    
        broadcastIntent.setAction (BROADCAST_ERROR);    
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);    
        broadcastIntent.putExtra (EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast (broadcastIntent);
    }
    
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) 
    {
        Intent broadcastIntent = new Intent();    
        broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);    
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before sending, so a receiver that calls
        // getLoadedPlaylist sees the expanded playlist.
        loadedPlaylist = expandedPlaylist;
        broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast (broadcastIntent);
    }
    
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) 
    {
        Intent broadcastIntent = new Intent();    
        broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);    
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT); 
        // The parameter shadows the static field, so the class name is needed to assign the field.
        Audio452827_PlaylistManager.loadedPlaylist = loadedPlaylist;
        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast (broadcastIntent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) 
    {
        Intent broadcastIntent = new Intent();    
        broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);    
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT); 
        // The status carries the reason the load failed, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        broadcastIntent.putExtra (EXTRA_STATUS, status.name());
        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) 
    {
        Intent broadcastIntent = new Intent();    
        broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);    
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT); 
        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (broadcastIntent);
    }
    
    /**
     * Returns null when cancelled, failed, missing, stale or unreadable; status says which, except
     * after a cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist (String filename, long expiryMilliSecs) 
    {
        Playlist loadedPlaylist = null;        
        // Kept in a field rather than a local so a cancel intent or onDestroy can switch it to
        // CANCEL mode while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null){
            try {
                // The time is taken before loading, so age is measured from when the request
                // started and not from when the read finished.
                long start = System.currentTimeMillis();                
                playlistLoader.load(this, filename); 
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // A zero or negative limit turns the freshness check off; newLoadIntent
                        // passes 0.
                        if (expiryMilliSecs > 0) {
                            // Example: with the one-day limit of 86400000 ms and a file last
                            // modified two days earlier, age is 172800000, which exceeds the
                            // limit, so STALE is returned. A negative age, where the modification
                            // time is later than start, counts as stale too.
                            long age = (start - playlistLoader.lastModified);
                            if ((age < 0) || (age > expiryMilliSecs)) {
                                setStatus (PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        loadedPlaylist = playlistLoader.createPlaylist(this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService is told before the broadcast, which onHandleIntent sends
                        // after this method returns.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace(); 
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast that carries the filename; only success returns early.
     */
    private void savePlaylist (Playlist loadedPlaylist, String filename) {
        if ((loadedPlaylist != null) && (filename != null) && !("".equals (filename))) {
            setStatus (PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel arriving now targets the save.
            // onDestroy, however, leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader (loadedPlaylist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus (PlaylistStatus.SAVED);
                broadcastPlaylistSaved (filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }
    
    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }
    
    /**
     * Shared prefix of every ACTION_ and BROADCAST_ constant, so a receiver can match this
     * service's actions by prefix. The EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix () {
        return "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio452827.PlaylistManager.";
    }
    
    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * reference to the service.
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * A max age of 0 skips the staleness check; an intent without this extra gets the one-day
     * default in onHandleIntent.
     */
    static Intent newLoadIntent (Context context, String filename) {
        Intent newIntent  = new Intent (Audio452827_PlaylistManager.ACTION_LOAD, null, context, Audio452827_PlaylistManager.class);     
        newIntent.putExtra (EXTRA_FILENAME, filename);
        newIntent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return newIntent; 
    }
    
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static void setLoadedPlaylist (Playlist loadedPlaylist) 
    {
        Audio452827_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences (PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains ("STATUS"))) {
            String statusName = prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf (statusName);
        }
        return status;
    }
    
    /**
     * commit writes synchronously, so once this returns, readStatus on another thread sees the new
     * value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences (PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is underway the loader is left to finish. Otherwise an active load or save
        // is switched to CANCEL mode.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && 
                    (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL; 
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus (PlaylistStatus.LOADING);
                String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Without the extra, playlists older than one day (86400000 ms) are treated as
                // stale.
                long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals (filename))) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist (filename, maxAgeMillis);    
                    // Since && binds tighter than ||, this means: the cancel flag, or a cancelled
                    // loader, or a cancelled expander. Any of these replaces whatever status
                    // loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (loadedPlaylist != null) 
                        broadcastPlaylistLoaded (loadedPlaylist, filename);
                    else
                        broadcastPlaylistNotLoaded (filename);
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                // Taken as a snapshot so the whole expand works on one playlist even if the static
                // field changes meanwhile.
                Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // Missing resource ids default to 0.
                    int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save depends only on the
                    // flag; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = (!"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, originalPlaylist.id); 
                        return;
                    }
                    else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null){
                            // The expanded playlist keeps the original id and title; the next
                            // lines copy the rest of its metadata.
                            playlistExpander = new Playlist.PlaylistBuilder (originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray (filesResId);
                                String[] titles = resources.getStringArray (titlesResId); 
                                String[] descriptions = resources.getStringArray (descriptionsResId);
                                String[] trackTypes = resources.getStringArray (trackTypesResId); 
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                playlistExpander.category = originalPlaylist.category;
                                expandedPlaylist = playlistExpander.addTracks (files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built result, so a playlist built after a
                    // cancel is discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, originalPlaylistId); 
                    }
                    else if (expandedPlaylist != null) { 
                        // Order matters: status, AudioService, then the broadcast that also
                        // replaces the static playlist. An optional save then overwrites EXPANDED
                        // with SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus (PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save) savePlaylist (expandedPlaylist, filename);
                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, originalPlaylistId); 
                    }
                }
                else {
                    // With nothing loaded there is nothing to expand, so the error carries neither
                    // filename nor id.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                String filename = intent.getStringExtra (EXTRA_FILENAME);
                setStatus (PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left in the static field.
                savePlaylist (loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals (action)) {
                // nothing to do here - cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy. The queued cancel intent itself later does nothing.
        if (intent != null) {
            String action = intent.getAction(); 
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (playlistLoader != null) 
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL; 
                if (playlistExpander != null) 
                    playlistExpander.cancel();
                // if this is a cancel intent we stop the service
                // the caller doesn't need to do that
                this.stopSelf(); 
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
