/*
 * Plays one playlist's tracks with a new MediaPlayer for each track and reports every change
 * through local broadcasts. Control arrives as start intents in onStartCommand and as calls from
 * bound screens; playCurrent prepares a track asynchronously, onPrepared seeks and starts it, and
 * onCompletion advances the list and prepares the next track. Each state change goes through
 * setState, which copies the state into the playlist, keeps or drops the foreground notification
 * and broadcasts the state. A PLAY for a list the service does not hold records the wanted list
 * and track and fires the list's load intent. The loaded list then arrives through the static
 * onPlaylistLoaded hook, which hands it to the main-thread handler.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer: assets (opened from the playlist's asset
 * folder), remote files and live streams. Bound by the audio screens, started with the play,
 * pause, stop, next and previous actions, and reports through local broadcasts. It runs in the
 * foreground, with a notification, while it plays.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * STATE_CHANGED carries these names as strings via name(), so renaming a constant changes what
     * receivers get.
     */
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PACKAGE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    /**
     * Every broadcast below gets CATEGORY_DEFAULT added in broadcast(), so receiver filters must
     * include that category to match.
     */
    static final String STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String ERROR = PACKAGE + ".broadcast.ERROR";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Period of positionUpdater: one POSITION_CHANGED per second while playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the static hooks the playlist managers call. */
    private static volatile AudioService instance;

    /** Offset in ms at which the next PLAY starts. */
    public int startPosition;

    /**
     * True by default: replaying the list's current track with startPosition 0 resumes at the
     * position stored in the list.
     */
    private boolean autoResume = true;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    /**
     * Set by a PLAY for a list that is not loaded, and cleared once takeLoadedPlaylist installs
     * that list or the load intent cannot be sent; index -1 means the list's current track.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself only while Playing. setState removes it for every other state, and
     * startPlaying removes it before posting, so at most one chain runs.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == PlaybackState.Playing)
            {
                int position = getPosition();
                if (playlist != null)
                {
                    // Keeping the list's stored position current lets a later PLAY of this track
                    // resume near here.
                    playlist.currentPosition = position;
                }
                broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Loaded playlists are posted to this main-looper handler, so takeLoadedPlaylist runs on
        // the main thread, where onStartCommand also runs.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        // Published last, after handler exists, because onPlaylistLoaded dereferences
        // service.handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Only a stopped service ends on unbind; one that is playing or paused keeps running.
        // Returning false means onRebind is not called.
        if (state == PlaybackState.Stopped)
        {
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        // A newer instance may already have replaced this one; it must not be cleared.
        if (instance == this)
        {
            instance = null;
        }
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action matches no branch and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            // Without the extra, the previous player type is kept; it is echoed in every
            // STATE_CHANGED.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // No list id, or the id of the list already held, plays in place. For example, with
            // list "a" held, PLAY with id "a" and index 3 plays track 3.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id)))
            {
                play(index);
            }
            else
            {
                // Another list: have its manager load it, and play once onPlaylistLoaded delivers it.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent, a PLAY for another list does nothing.
                if (loadIntent != null)
                {
                    awaitedPlaylistId = playlistId;
                    awaitedTrackIndex = index;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null)
                    {
                        setNowPlayingText(title);
                    }
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        awaitedPlaylistId = null;
                    }
                }
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            // Ignored without a list. After a manual advance, playCurrent stops the service when
            // the list has no current item.
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                playCurrent();
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on a playlist manager's worker thread after a successful LOAD. On the service's thread:
     * a list the service waits for is installed and its track played; a list matching the
     * service's own replaces it, keeping the current track; any other list is left alone.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Read once, so the instance checked is the one used.
        final AudioService service = instance;
        if (service != null && loaded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takeLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Runs on a playlist manager's worker thread after a successful EXPAND, with the expanded
     * list; the service takes it as it takes a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    private void takeLoadedPlaylist(Playlist loaded)
    {
        // A list the service waits for takes priority over one that merely matches the current
        // list.
        if (loaded.id != null && loaded.id.equals(awaitedPlaylistId))
        {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            play(awaitedTrackIndex);
        }
        else if (loaded.matches(playlist))
        {
            // Keeps the same track in the replacement list; if the track is absent, the loaded
            // list's own current index stays.
            int index = loaded.indexOf(currentItem);
            if (index != -1)
            {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Installs the list to play (null allowed); the list takes the service's state.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            // The list receives the service's state, but the service takes its repeat mode from
            // the list.
            playlist.playerState = state;
            repeatMode = playlist.repeatMode;
        }
    }

    /**
     * False: the next PLAY of the list's current track starts at startPosition rather than at the
     * position stored in the list.
     */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing from the network (a remote file or a live stream) rather than a bundled file.
     */
    public boolean isStreaming()
    {
        // Requires Playing, so a paused remote track reports false.
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * Position in ms in the current track, -1 when unknown.
     */
    public int getPosition()
    {
        // hasPlayer excludes Preparing, so this returns -1 while a track is being prepared even
        // though a player exists.
        return hasPlayer() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms of the current track, -1 when unknown.
     */
    public int getDuration()
    {
        return hasPlayer() ? player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        if (hasPlayer())
        {
            player.seekTo(millis);
            // Broadcasts the requested offset, not the position the player reports afterwards.
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The list's mode wins when a list is held; the field serves only without one.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the track at index; -1 means the list's current track, or the first of its play order.
     * Paused on that very track, playback resumes.
     */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index < 0)
        {
            index = playlist.getCurrentIndex();
        }
        // Resuming the same paused item restarts the existing player without preparing it again,
        // and startPosition is left untouched.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem))
        {
            playlist.setCurrentIndex(index);
            player.start();
            startPlaying();
            return;
        }
        // Computed before the validity check. For example, with autoResume true, startPosition 0
        // and index 2 equal to the current index, the track starts at the list's stored position,
        // say 45000 ms.
        boolean resume = autoResume && startPosition == 0 && index == playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index))
        {
            // An invalid index moves the list on, and resume is dropped so the track starts at
            // startPosition.
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            index = playlist.getCurrentIndex();
            resume = false;
        }
        playlist.setCurrentIndex(index);
        if (resume)
        {
            startPosition = playlist.currentPosition;
        }
        playCurrent();
    }

    /**
     * Prepares the list's current track, or stops at the end of the list.
     */
    private void playCurrent()
    {
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
        {
            stop();
            return;
        }
        // The old player is released before a new one is created, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        // TRACK_CHANGED is sent only when areSame reports a different item. Because stop clears
        // currentItem, the first track after a stop always counts as changed.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        if (changed)
        {
            broadcast(new Intent(TRACK_CHANGED));
        }
        // An empty or null title falls back to the URL.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // Folder "audio" and url "x.mp3" give "audio/x.mp3"; a null or empty folder uses
                // the url as it stands.
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                    fd.close();
                }
            }
            else
            {
                player.setDataSource(item.url);
            }
            // Preparing is not Playing, so setState drops the notification and the updater until
            // onPrepared starts playback.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // Any setup failure stops the service and broadcasts ERROR naming the track.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Seeks only for a positive offset. Resetting the offset to 0 makes the next prepared
        // track start at its beginning.
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        startPlaying();
    }

    private void startPlaying()
    {
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * At the end of a track the list advances as its repeat mode says; past the end it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null)
        {
            // An automatic advance follows the repeat mode. The new track's stored position is
            // zeroed so playback starts at its beginning, and playCurrent stops when no track is
            // left.
            playlist.advance(Playlist.AdvanceTrigger.AUTOMATIC);
            playlist.currentPosition = 0;
            playCurrent();
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(AudioItem item)
    {
        // A null item gives an empty name; otherwise the title is used, or the URL when the title
        // is empty.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
        stop();
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name)));
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            // Runs only from Playing. The saved position is what a later PLAY of the same track
            // resumes from.
            player.pause();
            if (playlist != null)
            {
                playlist.currentPosition = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        // Clearing the item makes the next playCurrent broadcast TRACK_CHANGED.
        currentItem = null;
        if (playlist != null)
        {
            playlist.currentPosition = 0;
        }
        setState(PlaybackState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
        // While screens are bound, stopSelf does not end the service; it ends once they unbind.
        stopSelf();
    }

    private boolean hasPlayer()
    {
        // Excludes Preparing, because position and duration calls are only used on a prepared
        // player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    /**
     * Records and broadcasts the state, and keeps the notification: foreground while playing,
     * left in place while paused, removed otherwise.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        if (newState != PlaybackState.Playing)
        {
            handler.removeCallbacks(positionUpdater);
        }
        if (newState == PlaybackState.Playing)
        {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else
        {
            // Paused keeps the notification but leaves the foreground; Preparing and Stopped
            // remove it.
            stopForeground(newState != PlaybackState.Paused);
        }
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private android.app.Notification buildNotification()
    {
        // Channels exist only from API 26. Creating a channel that already exists does not add
        // another, so this runs on every Playing.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentText(playlist != null ? playlist.title : null)
            .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null)
        {
            // Opens the screen that owns the list; the screens read "fromNotification".
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcast(Intent intent)
    {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
