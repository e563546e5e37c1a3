/*
 * Runs one set of Robolectric checks against each of the two asset audio screens, reaching each
 * one by clicking its launcher entry. setUp creates real AudioService and AudioCacheService
 * instances and registers their binders, so the screen's bind calls connect to them. drive() then
 * drains the queue of started services: it feeds AudioService intents to the bound instance and
 * SetRingtoneService intents to a fresh one, and returns a short label for each so tests can
 * assert what the screen asked for. Helpers read rows, menus, dialogs and shared text, and
 * tearDown destroys the activity before the services it binds to.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The two asset screens, Audio448951 and Audio452827, each opened from the launcher with the real
 * AudioService and AudioCacheService bound; the services they start are handed to the real
 * services, as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest
{
    /**
     * Serves both as the prefix of intent action strings and as the package that Class.forName
     * resolves screen names in, so it must match the screens' package.
     */
    private static final String K = PlaylistManagerTest.K;
    /**
     * Every media source reports this length in milliseconds, so the seek bar max is 125000 and
     * the total time reads "2:05".
     */
    private static final int DURATION = 125000;

    /**
     * Each run is labelled by the screen name in the first slot.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // The second value is the screen's row in the launcher list. It also selects which title
        // string and which tag-title expectation apply.
        return Arrays.asList(new Object[] {"Audio448951", 0}, new Object[] {"Audio452827", 1});
    }

    private final String name;
    private final int entry;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sounds = new ArrayList<>();
    /**
     * Collects the outcome broadcasts of SetRingtoneService so a test can assert that exactly one
     * arrived.
     */
    private final BroadcastReceiver soundReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Keeps only the part after the last dot, so an action ending in
            // ".SetRingtoneService.RINGTONE_SET" is recorded as "RINGTONE_SET".
            sounds.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    /**
     * Incremented on each delivery, so every onStartCommand call gets a distinct start id, as it
     * would from the system.
     */
    private int startId;
    /** The services the screen started as it opened. */
    private List<String> opened;

    /**
     * Receives one Object[] from screens(): the screen name and its launcher position.
     */
    public AudioScreensTest(String name, int entry)
    {
        this.name = name;
        this.entry = entry;
    }

    @Before
    public void setUp()
    {
        // The second argument is the preparation delay, here zero, so players become prepared
        // without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Registers null under the shared cache name before each run, and again in tearDown, so a
        // cache left by one run is not seen by the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Both services are only created, never started; the screen reaches them through the
        // binders registered below.
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        // The registered intent carries the START action, so only a bind with that same action and
        // component receives this binder.
        bind(new Intent(K + ".audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cacheController.get());
        // Listens only for the two SetRingtoneService outcomes.
        IntentFilter filter = new IntentFilter(K + ".SetRingtoneService.RINGTONE_SET");
        filter.addAction(K + ".SetRingtoneService.ERROR");
        // An intent that carries a category matches only filters that list it, so DEFAULT is added
        // here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(soundReceiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(soundReceiver);
        // Null when a test has already destroyed the screen itself.
        if (controller != null)
        {
            // The screen is taken down first, so it unbinds while both services still exist.
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** A bind with this intent gets the real service's binder. */
    private void bind(Intent intent, Service service)
    {
        // Maps this exact intent to the component and to the binder that the service's own onBind
        // returns, so an equal bindService call is connected to the live instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Opens the screen from its launcher entry. */
    private void open() throws Exception
    {
        // setupActivity takes the launcher through create, start and resume, so its list is
        // populated before the click.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher reacts to the row click by starting the chosen screen; that start is
        // captured instead of run.
        shadowOf(launcher.getListView()).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is rebuilt from the captured intent's class name and the intent itself, so
        // any extras the launcher added reach it.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class), intent).setup();
        screen = controller.get();
        // Records what the screen started while opening; keepsTheCacheServiceBoundWhileStarted
        // asserts it.
        opened = drive();
    }

    private static void idle()
    {
        // Advances the main looper clock by 20 ms and runs whatever was posted or comes due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Hands each service the screen started to the real service (AudioService, SetRingtoneService)
     * and lists them: the AudioService action, or the service's name and file extra.
     */
    private List<String> drive()
    {
        // Runs posted work first, so the services it starts are already in the queue.
        idle();
        List<String> started = new ArrayList<>();
        // Each call removes the intent it returns, so later drives see only services started since
        // this one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            // The short class name of a class in the app's package starts with a dot, so
            // ".AudioService" becomes "AudioService".
            String service = intent.getComponent().getShortClassName().substring(1);
            // The action's last segment, for example "PLAY" or "NEXT"; null when the intent has no
            // action.
            String action = intent.getAction() != null ? intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) : null;
            // An AudioCacheService start that has an action is not skipped; it falls through to
            // the general branch below.
            if ("START".equals(action) || (action == null && service.equals("AudioCacheService")))
            {
                continue; // the bind intents
            }
            if (service.equals("AudioService"))
            {
                started.add(action);
                // Delivered to the bound instance, so the service state the test asserts is the
                // same state the screen reads.
                audio.onStartCommand(intent, 0, ++startId);
            }
            else if (service.equals("SetRingtoneService"))
            {
                started.add(service);
                // Uses a fresh instance each time and calls onHandleIntent directly, so the work
                // finishes on the test thread before drive returns.
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
            else
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Builds labels such as "AudioCacheLoader audio_cache.dat" or "AudioCacheLoader
                // Audio448951_cache.dat merge".
                started.add(service + (action != null ? " " + action : "") + (file != null ? " " + file : "")
                    + (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false) ? " merge" : ""));
            }
        }
        // Lets broadcasts sent by the services reach the screen before the test asserts on the
        // screen's views.
        idle();
        return started;
    }

    private String[] array(String kind)
    {
        // Resolves a per-screen array by name, for example "Audio448951_track_titles", so both
        // screens share one test body.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    private View row(int index)
    {
        // Counts only rows that are laid out, so an index refers to a row shown on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String text(View parent, int id)
    {
        TextView view = parent.findViewById(id);
        // Returns null for a view that is INVISIBLE or GONE, so assertions can tell a hidden field
        // from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String text(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean visible(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> click(int id)
    {
        // Returns what the click caused the screen to start, for example ["PAUSE"].
        screen.findViewById(id).performClick();
        return drive();
    }

    private Menu menu()
    {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private List<String> pick(int menuId)
    {
        // Goes through the screen's options-item handling, the same path a toolbar menu selection
        // takes.
        shadowOf(screen).clickMenuItem(menuId);
        return drive();
    }

    /** Long-presses the row and picks the entry of its context menu, if the menu has it. */
    private boolean contextMenu(int index, int title)
    {
        // The long press has to be consumed, and the menu is expected to appear as an AlertDialog
        // with a list.
        assertTrue(row(index).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Entries are matched by their visible label, not by position.
            if (items.getItemAtPosition(i).toString().equals(app.getString(title)))
            {
                shadowOf(items).performItemClick(i);
                return true;
            }
        }
        // When the entry is absent, the dialog is dismissed so a later getLatestDialog does not
        // return it; the false result lets a test assert the entry was left out.
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    /** Answers OK to the screen's question. */
    private void confirm(int message)
    {
        // This is the support-library AlertDialog, not the framework one used for context menus.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the message first, so the answer goes to the expected question.
        assertEquals(app.getString(message), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text the screen shares. */
    private String shared()
    {
        // Removes the started activity from the queue, and it must be a SEND intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Lets the screen's track-info task finish, then shows its dialog. */
    private Dialog trackInfo(int index) throws Exception
    {
        assertTrue(contextMenu(index, R.string.audio_context_menu_track_info));
        // The two screen classes keep their metadata task in differently named fields; null means
        // none was started.
        AsyncTask<?, ?, ?> task = screen instanceof Audio448951 ? ((Audio448951) screen).currentTask : ((Audio452827) screen).infoTask;
        if (task != null)
        {
            // Blocks for the background result, up to 30 seconds, before the dialog is read.
            task.get(30, TimeUnit.SECONDS);
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // it: the shown one is dropped so that the next request prepares its own.
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() throws Exception
    {
        open();
        // The expected toolbar title is picked by launcher position.
        assertEquals(app.getString(entry == 0 ? R.string.Audio448951_activity_title : R.string.Audio452827_activity_title),
            ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = array("titles");
        assertEquals(titles[0], text(row(0), R.id.row_title));
        assertEquals(titles[1], text(row(1), R.id.row_title));
        assertEquals(array("descriptions")[1], text(row(1), R.id.row_description));
        // Asset screens have no refresh item.
        assertNull(menu().findItem(R.id.refresh));
        // Before anything plays, the player bar shows the no-track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // A row click sends exactly one PLAY to the service.
        row(1).performClick();
        assertEquals(Arrays.asList("PLAY"), drive());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.row_state));
        // A row that is not playing hides its state field, so text reads null.
        assertNull(text(row(0), R.id.row_state));
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));

        // The list is a DetachingRecyclerView: it gives up its adapter when the screen goes.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        // The screen is destroyed here and controller cleared, so tearDown does not destroy it a
        // second time.
        controller.pause().stop().destroy();
        controller = null;
        assertNull(list.getAdapter());
    }

    @Test
    public void keepsTheCacheServiceBoundWhileStarted() throws Exception
    {
        open();
        // Bound, the cache service switches to the shared file and merges the screen's old one.
        assertEquals(Arrays.asList("AudioCacheLoader audio_cache.dat", "AudioCacheLoader " + name + "_cache.dat merge"), opened);
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
        // Two connections: one to AudioService and one to AudioCacheService.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        // Stopping the screen drops both bindings, and starting it again restores both.
        controller.pause().stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        controller.start();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void playsTheTrackItIsOpenedWithOnceAndNotAgainWhenRecreated() throws Exception
    {
        // The AutoPlayTrack extra names the second track (index 1), as the title assertion below
        // confirms; this screen is built directly rather than through the launcher.
        Intent intent = new Intent(app, Class.forName(K + "." + name)).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Class.forName(K + "." + name).asSubclass(AndromoActivity.class), intent).setup();
        assertTrue(drive().contains("PLAY"));
        assertEquals(array("titles")[1], audio.getCurrentItem().title);
        // After recreation the same extra is present, yet no second PLAY is sent.
        controller.recreate();
        assertFalse(drive().contains("PLAY"));
    }

    @Test
    public void pausesStopsSkipsAndSeeksThroughTheServiceAndFollowsItsBroadcasts() throws Exception
    {
        open();
        String[] titles = array("titles");
        // The row click only queues PLAY; drive delivers it, and the result is not asserted here.
        row(0).performClick();
        drive();
        assertEquals(Arrays.asList("PAUSE"), click(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals(Arrays.asList("PLAY"), click(R.id.play));
        assertTrue(visible(R.id.pause));
        // NEXT from the first track moves to the second, and PREVIOUS brings it back.
        assertEquals(Arrays.asList("NEXT"), click(R.id.next));
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(Arrays.asList("PREVIOUS"), click(R.id.prev));
        assertEquals(titles[0], text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals("2:05", text(R.id.time_total));
        // Reports a change made by the user (fromUser true), which the screen forwards to the
        // service as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        // Drains the looper completely rather than for 20 ms, so the seek and the time label
        // update both run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65000, audio.getPosition());
        // 65000 ms reads as "1:05".
        assertEquals("1:05", text(R.id.time_current));

        // Stop comes from the options menu; afterwards the time label returns to "0:00".
        assertEquals(Arrays.asList("STOP"), pick(R.id.stop));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));

        // Another screen's playback leaves these controls alone.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
        other.id = "Audio452837/playlist_875064_391844_452837";
        audio.setPlaylist(other.fromResources(app, R.array.Audio452837_track_files, R.array.Audio452837_track_titles,
            R.array.Audio452837_track_descriptions, R.array.Audio452837_track_types).build());
        // Playback is started on the service directly, bypassing the screen.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(K + ".extra.TRACK_INDEX", 0), 0, ++startId);
        idle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // The service is Playing, yet this screen still shows its play button and a zero time.
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptInPreferences() throws Exception
    {
        open();
        row(0).performClick();
        drive();
        String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
            app.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click advances the repeat mode one step: ONE_TRACK, then ALL_TRACKS, then OFF, each
        // with its own toast.
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        pick(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // Shuffle is turned off from the menu and then on again with the button, so it ends on,
        // with repeat on a single track.
        pick(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        pick(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // A new screen reads them back from the preferences.
        controller.pause().stop().destroy();
        open();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        row(1).performClick();
        drive();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Repeat is checked on the service's playlist after the new screen has started playback.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void sharesATrackFromItsContextMenuAndWhatIsPlayingFromTheMenu() throws Exception
    {
        open();
        // Nothing playing and no current track: the app itself.
        pick(R.id.share);
        // With no current track, the app name stands in for the title.
        assertEquals("Listening to " + app.getString(R.string.app_name), shared());
        String[] titles = array("titles");
        // The context-menu share uses the pressed row's title, even while nothing plays.
        assertTrue(contextMenu(1, R.string.audio_context_menu_share));
        assertEquals("Listening to " + titles[1], shared());
        row(0).performClick();
        drive();
        // After playback starts, the menu share uses the playing track's title.
        pick(R.id.share);
        assertEquals("Listening to " + titles[0], shared());
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception
    {
        // Data sources built from file descriptors are keyed by their offset, so the source built
        // here matches the one the screen builds for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(name + "/track1.ogg");
        // Describes the same asset and range the screen opens for its first track.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sheikh Abdullah Kamel");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Recitations");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        open();
        Dialog dialog = trackInfo(0);
        // Audio448951 prefers the tag's title, Audio452827 keeps the list's.
        assertEquals(entry == 0 ? "Tagged title" : array("titles")[0], text(dialog.getWindow().getDecorView(), R.id.title_text));
        View info = dialog.getWindow().getDecorView();
        // No value was added for the shoutcast field, so it stays hidden and reads null; the
        // description comes from the screen's array.
        assertEquals(Arrays.asList("Sheikh Abdullah Kamel", "Recitations", "2020", null, array("descriptions")[0]),
            Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text),
                text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
    }

    /** The media store: keeps the rows the app inserts; a row's type is its MIME type. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * Rows are kept in insertion order; a row's id is its 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate()
        {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The first insert returns an id of 1, the second an id of 2, and so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public String getType(Uri uri)
        {
            // The id maps back to its row by subtracting one, so an id outside 1 to size throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Nothing is queried back in these checks.
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    @Test
    public void setsATrackAsRingtone() throws Exception
    {
        // Registered under the media authority, so the app's media-store inserts land here.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        AssetFileDescriptor track = app.getAssets().openFd(name + "/track2.ogg");
        // Only the asset's length is used after closing; it is compared with the copy below.
        track.close();
        assertTrue(contextMenu(1, R.string.audio_context_menu_ringtone));
        assertEquals(Arrays.asList("SetRingtoneService"), drive());
        // The copy keeps the asset's file name and is placed in the public ringtones directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track2.ogg");
        assertEquals(track.getLength(), copy.length());
        // The default ringtone points at id 1, the first row inserted.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        // Only the ringtone flag is set on the inserted row.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
            media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION), media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
        assertEquals(Arrays.asList("RINGTONE_SET"), sounds);
    }

    @Test
    public void soundsWaitForTheirPermissionsAndRefuseWhatCannotBeSet() throws Exception
    {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored settings-write app-op means the screen cannot yet change system sounds.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Without the settings access, the system page first; back from it with access, the storage permission.
        assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound));
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The settings page is opened for this package, and its result comes back with request
        // code 50.
        assertEquals(Arrays.asList(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:" + app.getPackageName(), 50),
            Arrays.asList(settings.intent.getAction(), settings.intent.getDataString(), settings.requestCode));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result is delivered, so the screen moves on to the storage
        // permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertEquals(3, request.requestCode);
        // Until the storage permission is answered, nothing is started.
        assertEquals(Arrays.asList(), drive());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted before the grant, so the request goes ahead and starts
        // SetRingtoneService.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("SetRingtoneService"), drive());

        // A refusal sets nothing; after one, the reason is given first.
        assertTrue(contextMenu(0, R.string.audio_context_menu_notification_sound));
        // A denied result for the notification-sound request starts nothing.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(), drive());
        // Once a rationale is due, the screen explains why before asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(contextMenu(0, R.string.audio_context_menu_ringtone));
        confirm(R.string.file_save_permission_request);
        // The ringtone request asks under its own request code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Granted, what cannot be set is refused: no storage, a ringtone without a phone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed, the screen refuses at once with a toast and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device without a phone, the ringtone entry is left out of the menu, while the alarm
        // entry still works.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(1, R.string.audio_context_menu_ringtone));
        assertEquals(Arrays.asList(), drive());
        assertTrue(contextMenu(1, R.string.audio_context_menu_alarm_sound));
        assertEquals(Arrays.asList("SetRingtoneService"), drive());
    }
}
