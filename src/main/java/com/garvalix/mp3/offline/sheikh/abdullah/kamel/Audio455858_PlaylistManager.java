/*
 * Runs playlist work on the IntentService worker thread. Load requests read a file through
 * Playlist.PlaylistLoader and reject it as stale when it is too old. Expand requests rebuild the
 * loaded playlist with tracks from four string-array resources through Playlist.PlaylistBuilder,
 * and save requests write the loaded playlist to a file. The loaded playlist lives in a static
 * field shared by all requests, so expand and save only work after a load or setLoadedPlaylist.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, which the static
 * query methods read. Results go out as local broadcasts, and a cancel intent is caught in
 * onStartCommand so it reaches work already running.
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

/*
*  Service to control loading, saving
*  and expanding of playlists
*/
public class Audio455858_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name shares this prefix, which getActionPrefix exposes so
	 * receivers can match them.
	 */
	private static final String BASE_ACTION_NAME 
		= "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager.";

	private static final String ACTION_LOAD 
		= BASE_ACTION_NAME + "action.LOAD";
	
	private static final String ACTION_SAVE 
		= BASE_ACTION_NAME + "action.SAVE";
	
	private static final String ACTION_CANCEL 
		= BASE_ACTION_NAME + "action.CANCEL";

	private static final String ACTION_EXPAND 
		= BASE_ACTION_NAME + "action.EXPAND";

	/**
	 * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this process
	 * see them.
	 */
	private static final String ACTION_PLAYLIST_LOADED
		= BASE_ACTION_NAME + "broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED
		= BASE_ACTION_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_SAVED
		= BASE_ACTION_NAME + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_EXPANDED
		= BASE_ACTION_NAME + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_ERROR_BROADCAST
		= BASE_ACTION_NAME + "broadcast.ERROR";
		
	/**
	 * EXTRA_FILENAME is read from incoming work intents and also echoed back in outgoing
	 * broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Each of these ids names a string array read with getStringArray when expanding; a missing
	 * extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the last status as an enum name under STATUS_PREF_KEY, so static
	 * callers can read it without a service instance.
	 */
	private static final String STATUS_PREF_NAME 
		= "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio455858.PlaylistManager";

	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String ACTION_PREFIX 
		= BASE_ACTION_NAME;
	
	/**
	 * Default max age for load intents without EXTRA_MAX_AGE_MILLISECS: 1000*60*60*24 = 86,400,000
	 * ms, which fits in int arithmetic.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile PlaylistStatus status 
		= PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist from one request stays available to later requests and to callers of
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set only by onStartCommand on a cancel intent and checked by the load and expand handlers on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio455858_PlaylistManager() {
		super("Audio455858_PlaylistManager");
	}

	/**
	 * The max age of 0 turns the staleness check in loadPlaylist off, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename){
		Intent intent = new Intent(
				Audio455858_PlaylistManager.ACTION_LOAD, 
				null, 
				context, 
				Audio455858_PlaylistManager.class);
		intent.putExtra(Audio455858_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audio455858_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist read from filename, or null with the status set to say why; a maxAge
	 * above 0 rejects files older than that many milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist readPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader == null){
			return null;
		}

		try {
			
			// Taken before loading, so the age is measured from the request rather than from when
			// reading ends.
			long currentMillis = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
		
			// When the loader was cancelled or stopped, null is returned without a status change,
			// so the status stays LOADING until the caller checks for cancellation. A file that
			// holds no playlist gives ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()){
				if (playlistLoader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// With maxAge 86,400,000, a file written two days earlier has age 172,800,000 and is
			// stale; a timestamp later than currentMillis gives a negative age, which is also
			// treated as stale.
			long fileAgeMillis = currentMillis - playlistLoader.lastModified;
			
			if (maxAge > 0 
					&& (fileAgeMillis<0 || fileAgeMillis>maxAge)){
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Only a fresh playlist reaches the audio service; stale, missing or failed loads
			// leave it untouched.
			readPlaylist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// Synchronize MediaPlayer service with playlist file
			// by initializing to new playlist settings
			AudioService.onPlaylistLoaded(readPlaylist);
				
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, apart from other read errors; both paths
			// fall through and return null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return readPlaylist;
	}

	/**
	 * Reads the status last written by setStatus in any service instance; with nothing stored it
	 * gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null){
			
			if (preferences.contains(STATUS_PREF_KEY)){
				status = PlaylistStatus.valueOf(
						preferences.getString(
								STATUS_PREF_KEY, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
	 * playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an error
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);		
		
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null){
			return;
		}
		
		try {
			
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);		

			// broadcast intent
			Intent outgoingBroadcastMessage = new Intent();
			outgoingBroadcastMessage.setAction(ACTION_PLAYLIST_SAVED);
			outgoingBroadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
			
			outgoingBroadcastMessage.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(outgoingBroadcastMessage);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(filename, null);
		}

	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a getStatus
	 * call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * The status extra is read from the field, so setStatus must run before this; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		
		// broadcast intent
		Intent outgoingBroadcastMessage = new Intent();
		outgoingBroadcastMessage.setAction(ACTION_ERROR_BROADCAST);
		outgoingBroadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		
		outgoingBroadcastMessage.putExtra(EXTRA_STATUS, status.name());				
		if (filename != null){
			outgoingBroadcastMessage.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			outgoingBroadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
	
		broadcastManager.sendBroadcast(outgoingBroadcastMessage);
		
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		boolean loadingOrExpanding;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING){
			loadingOrExpanding = true;
		} else {
			loadingOrExpanding = false;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		boolean savingOrExpanding;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING){
			savingOrExpanding = true;
		} else {
			savingOrExpanding = false;
		}
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every handler broadcasts through this, so it must be set before onHandleIntent runs,
		// which the service lifecycle guarantees by calling onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	/**
	 * Asks a running loader or expander to stop when the service ends; the loader is left alone
	 * while the status is SAVING, so an ongoing save is not switched to cancel mode.
	 */
	@Override
	public void onDestroy() {
		
		// stop a loader or expander that is still running
		if (status != PlaylistStatus.SAVING
		&& playlistLoader != null 
		&& (playlistLoader.isLoading() || playlistLoader.isSaving())){
			playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
		}
		if (playlistExpander != null 
		&& (playlistExpander.isRunning() || playlistExpander.isPending())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
	 * an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		if (workIntent == null){
			return;
		}

		String action = workIntent.getAction();

		if (ACTION_LOAD.equals(action)){

			setStatus(PlaylistStatus.LOADING);		

			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day; intents from createLoadIntent pass 0 and skip the age
			// check.
			long maxAgeMillis = workIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					ONE_DAY_MILLISECS);
			
    		if (filename == null || "".equals(filename)){
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
	    	
    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    		
    		// Cancellation is checked before the null result, so a cancelled load reports
    		// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
    		if (cancelled 
    				|| (playlistLoader != null && playlistLoader.isCancelled())
    				|| (playlistExpander != null && playlistExpander.isCancelled())){
    			
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
    			return;
    		}
	    	
	    	// The broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
	    	// receivers can tell why nothing was loaded.
	    	if (playlist == null){
	    		
	    		// broadcast intent
				Intent outgoingBroadcastMessage = new Intent();
				outgoingBroadcastMessage.setAction(
					Audio455858_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
				outgoingBroadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
				
				outgoingBroadcastMessage.putExtra(EXTRA_STATUS, status.name());				
				outgoingBroadcastMessage.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(outgoingBroadcastMessage);
	    		
	    	} else {
	    		
	    		if (playlist != null){
	    			// broadcast intent
					Intent outgoingBroadcastMessage = new Intent();
					outgoingBroadcastMessage.setAction(
						Audio455858_PlaylistManager.ACTION_PLAYLIST_LOADED);
					outgoingBroadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
			    	
					// Stored before broadcasting, so a receiver that calls getLoadedPlaylist on
					// this broadcast sees the new playlist.
					Audio455858_PlaylistManager.setLoadedPlaylist(playlist);
					
					outgoingBroadcastMessage.putExtra(EXTRA_FILENAME, filename);				
					outgoingBroadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(outgoingBroadcastMessage);
			
	    		}

	    	}

		} else if (ACTION_EXPAND.equals(action)){

			setStatus(PlaylistStatus.EXPANDING);		

			// Expansion works on the playlist stored by an earlier load or setLoadedPlaylist;
			// without one it ends with ERROR_EXPANDING.
			Playlist playlist = Audio455858_PlaylistManager.getLoadedPlaylist();
			
			if (playlist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
			}
			
			String playlistId = playlist.id;

			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			
			// Saving needs the flag and a filename other than empty; a null filename still passes
			// here, and savePlaylist then reports ERROR_SAVING.
			boolean doSave 
				= !"".equals(filename) 
				&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    		Playlist expandedPlaylist = null;

    		if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null){

				Resources resources = getResources();
				
				if (resources != null){
					
					playlistExpander = new Playlist.PlaylistBuilder(
							playlist.id, 
							playlist.title);
					
					if (playlistExpander != null){

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// set up builder with settings from current playlist
						playlistExpander.currentTrack = playlist.getCurrentIndex();
						playlistExpander.repeatMode = playlist.repeatMode;
						playlistExpander.currentPosition = playlist.currentPosition;
						playlistExpander.shuffleMode = playlist.shuffleMode;

						expandedPlaylist 
							= playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();

					}
					
				}
				
			}
			
			// A cancel from onStartCommand can stop the builder mid-run; it is checked first, so
			// it is not reported as an expansion error.
			if (playlistExpander != null && playlistExpander.isCancelled()){

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (expandedPlaylist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				
				setStatus(PlaylistStatus.EXPANDED);		

				// Synchronize MediaPlayer service with playlist file
				// by expanding in-place
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null){
					// broadcast intent
					Intent outgoingBroadcastMessage = new Intent();
					outgoingBroadcastMessage.setAction(
						Audio455858_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
					outgoingBroadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaces the shared playlist, so a later save or expand works on the
					// expanded one.
					Audio455858_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
					
					outgoingBroadcastMessage.putExtra(
							Audio455858_PlaylistManager.EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id);
			    	
					broadcastManager.sendBroadcast(outgoingBroadcastMessage);
				}
				
				// Saving runs after the expanded broadcast, so receivers may get PLAYLIST_EXPANDED
				// and then PLAYLIST_SAVED or an error for the same request.
				if (doSave){
					savePlaylist(expandedPlaylist, filename);
				}
			}
			
		} else if (ACTION_SAVE.equals(action)){

			// Saves whichever playlist was stored last by a load, an expand or setLoadedPlaylist.
			setStatus(PlaylistStatus.SAVING);		

			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
		
			Playlist playlist = Audio455858_PlaylistManager.getLoadedPlaylist();
			
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)){
			// cancelling is handled in onStartCommand
		}
		
	}
	
	/**
	 * Runs on the main thread when each intent arrives, before IntentService queues it, so a
	 * cancel reaches the loader and builder while the worker is still busy with an earlier
	 * request. The cancel intent is still passed on and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				// cancel loading/expanding if we can
				
				cancelled = true;
				
				if (playlistLoader != null){
					playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
				}
				
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels whatever is still
				// running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
}
