/*
 * Each request runs on the IntentService worker thread. It picks the folder for the sound type,
 * copies the track's bytes from the app's assets or from a URL, adds the copy to the media store
 * with that type's flag, and makes it the system default for the type. onHandleIntent always ends
 * with exactly one local broadcast, success or error, and that broadcast carries the type.
 */
package com.alrebex.songandlyrics.bestapps;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its file into the shared
 * folder for that sound type, adds it to the media store and sets it as the default. Tells the
 * player screen by a local broadcast whether it worked.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.alrebex.songandlyrics.bestapps.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.alrebex.songandlyrics.bestapps.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.alrebex.songandlyrics.bestapps.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.alrebex.songandlyrics.bestapps.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.alrebex.songandlyrics.bestapps.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type falls back to the ringtone, and the same value is echoed back in the
        // result broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and becomes the success action only after setSound returns
        // without throwing.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A receiver's filter must list the default category for this intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, unknown values included, uses the ringtones
        // folder. For example, RingtoneManager.TYPE_ALARM picks DIRECTORY_ALARMS.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy is named after the last segment of the item's URI, so a later copy with the
        // same name overwrites the earlier file.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);

        // Assets are prefixed with the playlist's folder when one is set.
        InputStream in;
        if (item.isAsset()) {
            // For example, folder "music" and uri "song.mp3" open the asset "music/song.mp3",
            // while a null or empty folder opens "song.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            // The folder is created only after the source has opened, and the outer finally still
            // closes the source if creating the folder fails.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true. Any other type sets none
        // of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means no row was added. Throwing here makes onHandleIntent report
        // ACTION_ERROR rather than set a default that does not exist.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        // Setting the default is the last step, so a failed copy or insert never changes the
        // current sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
