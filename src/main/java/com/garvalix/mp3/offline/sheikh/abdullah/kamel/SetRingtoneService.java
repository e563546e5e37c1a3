/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, asset
 * folder and sound type from extras, and copyTrack writes the track into the public Alarms,
 * Notifications or Ringtones folder. The copy is then inserted into the media store with flags for
 * that type and made the system default for it. An IOException or RuntimeException on the way, or
 * an insert that returns null, leaves the result at ERROR, and exactly one local broadcast
 * carrying the result is sent per request.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage, registers the copy in the media store and sets it as the
 * default ringtone, notification or alarm sound; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the copy is handled as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try
        {
            File copy = copyTrack(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(copy.getName()));
            // Each flag is true only for its own type; a type that is none of the three sets no
            // flag, and copyTrack then writes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            if (uri != null)
            {
                // Writing a default sound needs permission to write system settings; without it
                // the call throws a SecurityException, which the catch below turns into ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            // reported as ERROR
        }
        // The action carries CATEGORY_DEFAULT, so a receiver's filter has to list that category to
        // match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the asset, the file of the shared audio cache, or the remote file into the public folder
     * of the sound type.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException
    {
        // The copy takes the URL's last path segment as its file name, and the FileOutputStream
        // below overwrites any file already there with that name.
        String name = Uri.parse(item.url).getLastPathSegment();
        File directory = Environment.getExternalStoragePublicDirectory(
            type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Cannot create " + directory);
        }
        File target = new File(directory, name);
        InputStream in;
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Sources are tried in order: bundled asset, then cached file, then network. An asset path
        // joins folder and url, so folder "Audio452837" with url "track1.ogg" opens
        // "Audio452837/track1.ogg"; a null or empty folder opens the url alone.
        if (item.isAsset())
        {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        }
        else if (cache != null && cache.isCached(item.url))
        {
            in = new FileInputStream(cache.getPath(item.url));
        }
        else
        {
            in = new URL(item.url).openStream();
        }
        try
        {
            // This is opened inside the outer try, so if the target cannot be created the input
            // stream is still closed.
            OutputStream out = new FileOutputStream(target);
            try
            {
                byte[] buffer = new byte[8192];
                // With an 8192-byte buffer read never returns 0, so the loop ends only at -1, the
                // end of the stream.
                for (int count; (count = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return target;
    }

    private static String mimeType(String name)
    {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        return type != null ? type : "audio/*";
    }
}
