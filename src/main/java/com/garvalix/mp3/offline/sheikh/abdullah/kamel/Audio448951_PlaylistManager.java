/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader,
 * rejects it when it is too old, and publishes it in the static currentPlaylist. An expand
 * rebuilds that current playlist with tracks from four string-array resources and can then save
 * it. A save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static helpers can report progress. Cancel
 * requests are acted on in onStartCommand, on the main thread, so they are not queued behind
 * running work.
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

public class Audio448951_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.Audio448951.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.PlaylistManager";
	private static final String BROADCAST = ".broadcast";
	/**
	 * The status preferences file is named after the action prefix; getStatus and setStatus must
	 * both use this name to see the same value.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX; 
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST + ".PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String ERROR = ACTION_PREFIX + BROADCAST + ".ERROR";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST + ".PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME   = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + ".extra.PLAYLIST_ID"; 
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS               = EXTRA_PREFIX + ".extra.STATUS";
	public static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance and getPlaylist can read it without
	 * one.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean canceled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audio448951_PlaylistManager()
	{
		super("Audio448951_PlaylistManager");
	}

	/**
	 * Adds the trailing dot so a caller can test whether an action string starts with it, as every
	 * action and broadcast constant here does.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio448951_PlaylistManager.ACTION_LOAD, null, context, Audio448951_PlaylistManager.class);
		intent.putExtra(Audio448951_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio448951_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left running so a file being written is not cut
		// off; otherwise a loader that is still loading or saving is told to cancel.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override  
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (Audio448951_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio448951_PlaylistManager.EXTRA_FILENAME);
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAge = intent.getLongExtra(Audio448951_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading while a cancel arrived is dropped and reported as CANCELLED_LOADING.
					if (canceled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						// Once the playlist is published as current, listeners can fetch it
						// through getPlaylist using the id in the broadcast.
						if (pl != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra carries what loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so a receiver can tell an old file from a
						// missing one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio448951_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copying the static into a local keeps the whole expand working on one playlist
				// even if setPlaylist replaces it meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String originalID = playlist.id;
					// Each missing resource-id extra reads as 0.
					int filesResId = intent.getIntExtra(Audio448951_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio448951_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio448951_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio448951_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAs = intent.getStringExtra(Audio448951_PlaylistManager.EXTRA_FILENAME);
					// An empty saveAs forces saving off; a null saveAs still takes the boolean
					// extra, and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(saveAs)? false : intent.getBooleanExtra(Audio448951_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist pl = null;
					// Checked once before building; a cancel that arrives during the build is
					// caught through expander.isCancelled below.
					if (canceled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while addTracks or build runs.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
								// Only the track list comes from the resources; description,
								// artwork, author and category are copied over from the loaded
								// playlist.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category; 
								pl = expander.addTracks(filenames, titles, descriptions, trackTypesStrings).build();
							}
						}
					}
					// Error broadcasts use originalID, captured before the build, so they name the
					// playlist the request started from.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalID);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The service, the broadcast and currentPlaylist all get the expanded playlist.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the broadcast, so listeners get the expanded playlist
						// before the file is written; savePlaylist then moves the status from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(pl, saveAs);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalID);
					}
				}
				else
				{
					// No playlist has been loaded, or setPlaylist cleared it, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio448951_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// With status SAVING, onDestroy leaves the save loader running.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio448951_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audio448951_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand()
			}
		}
	}

	/**
	 * Returns null for a stale, failed, cancelled, missing or unreadable file; the status it sets
	 * tells these cases apart, except a plain cancel, which the caller detects from the loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so time spent loading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					long age = now-loader.lastModified;
					// Example: with maxAge 86,400,000 and lastModified 90,000,000 ms before now,
					// age exceeds maxAge and the file is STALE. A negative age, from a
					// lastModified in the future, is stale too. A maxAge of 0 or less skips the
					// check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						pl = null;
					}
					else
					{
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
						// is sent.
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a cancel from onStartCommand reaches the save
			// in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) 
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the persisted value, so it works from any context even while no service instance is
	 * running; without a stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(KEY_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run first, as it does at
	 * every call site.
	 */
	private void broadcastError(String filename, String plid)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plid != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Cancel is handled here because this runs on the main thread and is reached while
	 * onHandleIntent is still busy; the intent is still passed to super, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (Audio448951_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				canceled = true;
				if (loader != null)
				{
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
