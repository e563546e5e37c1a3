/*
 * Abstract base for tests of the audio screens: each subclass names its screen in type(), and the
 * shared tests drive that screen as a user would. setUp starts the content server, makes every
 * media source report a 60-second duration and creates the real AudioService and
 * AudioCacheService, handing their binders to Robolectric so the screen's bindService calls reach
 * them. Helpers click, tap, open context and options menus and read dialogs. settle() runs pump()
 * and looper idling three times, and waitFor() repeats settle() for up to ten seconds. tearDown
 * closes the screen, destroys every service and clears two cache registrations.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import contentserver.ContentServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs both audio screens share, run through the real screen of each subclass with the real
 * AudioService and AudioCacheService bound to it, and every service the screen starts run for
 * real; the content server answers for the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobsTest
{
    /**
     * Milliseconds reported for every media source, so the seek bar maximum equals this value and
     * a seek to 30000 lands halfway, shown as "0:30".
     */
    static final int DURATION = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the two bound services from setUp under their class names, so when the screen also
     * starts them, pump() delivers the start to the same instance instead of building another.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/content"));
    /**
     * Null until a test opens a screen; tearDown only closes it when one was opened.
     */
    ActivityController<? extends AndromoActivity> screen;
    AudioService audio;
    AudioCacheService cache;
    private int startId;

    /** The screen under test. */
    abstract Class<? extends AndromoActivity> type();

    @Before
    public void setUp() throws Exception
    {
        server.start();
        // Zero preparation delay, so a prepared player is ready without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // AudioService is matched by component name alone, while AudioCacheService is matched only
        // for a bind with this exact intent.
        audio = (AudioService) bind(AudioService.class, null);
        cache = (AudioCacheService) bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            // Runs the screen through its normal teardown so it unbinds and releases what it holds
            // before the services are destroyed.
            screen.pause().stop().destroy();
        }
        running.values().forEach(ServiceController::destroy);
        server.stop();
        // Clears both the shared cache name and the per-screen one, e.g. "AudioActivity_cache.dat"
        // for a screen class named AudioActivity.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(type().getSimpleName() + "_cache.dat", null);
    }

    /** Creates the real service and hands its binder to the screens that bind it. */
    private Service bind(Class<? extends Service> type, Intent intent)
    {
        // The service is created but not started; onBind gets the same intent the binding is
        // registered for, null in the AudioService case.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        ComponentName name = new ComponentName(app, type);
        if (intent == null)
        {
            // Any bind to this component gets this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(intent));
        }
        else
        {
            // Only a bind with an equal intent gets this binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        }
        return controller.get();
    }

    /** Opens the screen as the launcher does and waits until it shows its list, handed to the service. */
    AndromoActivity open() throws Exception
    {
        screen = Robolectric.buildActivity(type()).setup();
        // The shared tests assume the screen lists exactly three tracks, the last one remote, and
        // that the screen has already handed its playlist to AudioService.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3 && audio.getPlaylist() != null);
        return screen.get();
    }

    /** Runs each service started since the last call, one instance per service while it lives. */
    void pump() throws Exception
    {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName()))
            {
                continue; // Robolectric lists the bind intents too; the cache service's has no action
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null)
            {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void settle() throws Exception
    {
        // A fixed three rounds lets work started by one round, such as a start command that posts
        // to the main looper and then starts another service, run in the next; it does not loop
        // until things are quiet.
        for (int i = 0; i < 3; i++)
        {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void waitFor(BooleanSupplier condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            settle();
            if (condition.getAsBoolean())
            {
                return;
            }
        }
        fail("timed out");
    }

    RecyclerView list()
    {
        return screen.get().findViewById(R.id.recycler);
    }

    AudioItem item(int row)
    {
        // Rows are read from the adapter, so the titles compared in the tests are the adapter's
        // own.
        return ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    String text(int id)
    {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    boolean shows(int id)
    {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception
    {
        screen.get().findViewById(id).performClick();
        settle();
    }

    void tap(int row) throws Exception
    {
        // findViewByPosition returns null for a row that is not laid out, so this needs the row on
        // screen.
        list().getLayoutManager().findViewByPosition(row).performClick();
        settle();
    }

    /** Opens the row's context menu and picks the entry with that label. */
    void choose(int row, int label) throws Exception
    {
        // Builds the menu the way the system would, by asking the row view to fill it, then picks
        // the first entry whose title equals the label's string.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list().getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(label)))
            {
                screen.get().onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        fail("no menu entry " + app.getString(label));
    }

    MenuItem menuItem(int id)
    {
        // Options are looked up on the toolbar's menu, which is also where the checked states of
        // the shuffle and repeat entries are read.
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void option(int id) throws Exception
    {
        screen.get().onOptionsItemSelected(menuItem(id));
        settle();
    }

    /**
     * Asks for the row's track info and returns the fields of the dialog that shows it, "-" for
     * a hidden one; then closes the dialog.
     */
    String trackInfo(int row) throws Exception
    {
        choose(row, R.string.audio_context_menu_track_info);
        // Waits until the latest dialog is showing and has inflated its custom view with the title
        // field.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
        {
            TextView view = dialog.findViewById(id);
            // Each field ends with '|', so a dialog that shows only the title "X" and the
            // description "D" gives "X|-|-|-|-|D|".
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every show, Robolectric only when it creates one
        screen.get().removeDialog(2);
        settle();
        return text.toString();
    }

    String shared()
    {
        // getNextStartedActivity removes the intent, so each share the test makes is read exactly
        // once.
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    String prefs(String key)
    {
        // Reads the screen's preferences file, named from PlaylistManagerTest.K plus
        // ".AudioActivity".
        return app.getSharedPreferences(PlaylistManagerTest.K + ".AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void aRowOrPlayPlaysThroughTheServiceAndTheControlsFollowIt() throws Exception
    {
        open();
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(item(0).title, text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals(item(1).title, text(R.id.track_title));
        click(R.id.prev);
        // Going back from the second track returns the service to the first item, not only the
        // title text.
        assertEquals(item(0), audio.getCurrentItem());

        SeekBar bar = screen.get().findViewById(R.id.seekbar);
        assertEquals(DURATION, bar.getMax());
        // fromUser is true, as for a drag on the bar, so the screen passes the seek on to the
        // service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertTrue(shows(R.id.play));
        // the last row is played from the network: the remote file or the live stream
        tap(2);
        // Whichever kind of remote the last row holds, the service reports streaming for it.
        assertTrue(audio.isStreaming());
        assertEquals(item(2).title, text(R.id.track_title));
    }

    @Test
    public void aNewScreenTakesUpTheListTheServicePlaysButNotAnotherList() throws Exception
    {
        open();
        tap(1);
        // The first screen is destroyed while the service keeps playing the second track.
        screen.pause().stop().destroy();
        open();
        assertEquals(item(1).title, text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        // The row the service plays is marked with the "Playing" state text in the new screen.
        TextView state = list().getLayoutManager().findViewByPosition(1).findViewById(R.id.row_state);
        assertEquals("Playing", state.getText().toString());

        // The service is switched to a different one-track list and told to play it; the open
        // screen keeps showing its own track title rather than the other list's.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("Audio448951/playlist_875064_391844_448951", "o");
        audio.setPlaylist(other.addTracks(new String[] {"track1.ogg"}, new String[] {"Other"}, new String[] {""}, new String[] {"asset"}).build());
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra(PlaylistManagerTest.K + ".extra.TRACK_INDEX", 0));
        settle();
        assertEquals("Other", audio.getNowPlayingText());
        assertEquals(item(1).title, text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptForTheNextScreen() throws Exception
    {
        open();
        // Three clicks cycle repeat from one track to all tracks to off, each step checked by
        // toast or service state.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu choice is stored in the preferences as the enum name and applied to the
        // service.
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Switching shuffle off and on through the menu must still leave "SHUFFLE" in the
        // preferences.
        option(R.id.shuffle_mode_off);
        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));

        // A new screen must restore the menu check marks and the playlist's shuffle mode from what
        // was stored.
        screen.pause().stop().destroy();
        open();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception
    {
        open();
        option(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
        AudioItem remote = item(2);
        choose(2, R.string.audio_context_menu_share);
        // Sharing a row puts title and URL inside the formatted text; sharing what is playing
        // formats the title alone and adds the URL after it.
        assertEquals(app.getString(R.string.listening_to, remote.title + " " + remote.url), shared());
        tap(2);
        option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, remote.title) + " " + remote.url, shared());
    }

    @Test
    public void setsATrackAsASoundAfterAskingForSettingsAndStorage() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored write-settings op makes the screen ask before anything is set.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog opens the system write-settings page for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The op is allowed before the result comes back, so the screen's check passes and it
        // moves on to asking for storage.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.get()).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage lets the screen start the service that copies the track.
        screen.get().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        // the service copies the track into the alarms folder; Robolectric's media store then
        // refuses the file path that targetSdk 28 may give it, so the sound itself is not set here
        Intent set = shadowOf(app).peekNextStartedService();
        // peek leaves the intent queued, so the waitFor below still runs the service through
        // pump().
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(PlaylistManagerTest.K + ".SetRingtoneService.RINGTONE_TYPE", 0));
        // The copy is expected under the first row's file name in the public alarms folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), Uri.parse(item(0).url).getLastPathSegment());
        waitFor(copy::exists);
    }

    @Test
    public void keepsTheCacheServiceBoundWhileStartedOnTheSharedFile() throws Exception
    {
        String old = type().getSimpleName() + "_cache.dat";
        // An old per-screen cache file holding one downloaded record is written before the screen
        // opens.
        AudioCacheMap records = new AudioCacheMap(null);
        records.setStatus("http://localhost:8733/audio/remote1.ogg", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, old, records);
        open();
        // The screen moves the old records into the shared cache file and deletes the old one; the
        // record must then be available through the bound service.
        waitFor(() -> !app.getFileStreamPath(old).exists());
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
        assertTrue(cache.isItemAvailable("http://localhost:8733/audio/remote1.ogg"));
        // While the screen is open, neither service connection has been unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());

        screen.pause().stop();
        // Stopping the screen unbinds both connections, one per service.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void playsTheTrackItIsOpenedWithOnceAndNotAgainWhenRecreated() throws Exception
    {
        // The screen is opened with the second row as the track to play at start.
        screen = Robolectric.buildActivity(type(), new Intent(app, type()).putExtra("AutoPlayTrack", 1)).setup();
        waitFor(() -> audio.isPlaying() && list().getAdapter() != null);
        assertEquals(item(1), audio.getCurrentItem());
        SeekBar bar = screen.get().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        screen.recreate();
        settle();
        assertTrue(audio.isPlaying());
        // A position of at least 30000 after recreation shows the track was not started again from
        // the beginning.
        assertTrue(audio.getPosition() >= 30000);
    }
}
