/*
 * Tests SetRingtoneService under Robolectric by calling its onHandleIntent directly with an
 * asset-backed AudioItem, then checking the side effects: the copied file on external storage, the
 * row inserted into a substitute media store, the system sound setting and the local broadcast.
 * Before each test, listen installs LegacyMediaStore under the media authority so the service's
 * inserts land in its rows list, and registers a receiver that records each broadcast's action.
 * setSound builds the intent, runs it on the test thread and then idles the main looper, so queued
 * broadcasts are delivered before any assertion.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The media store as an app that targets SDK 28 sees it: it takes a file by its path, which
     * Robolectric's own media store refuses as later SDKs do.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Keeps every inserted row in order; the id handed back is the 1-based position, which is
         * why the first insert becomes the ".../1" that the notification test expects.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the first insert into EXTERNAL_CONTENT_URI returns EXTERNAL_CONTENT_URI
            // + "/1", the second "/2".
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Query always returns null, and delete and update report zero rows, so insert is the
            // only call this provider records.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final List<String> broadcasts = new ArrayList<>();
    private Context context;
    private LegacyMediaStore mediaStore;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY puts this provider in place of Robolectric's
        // media store for every resolver call in the test.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept, so tests check which broadcast arrived and how many.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem(AudioItem.Source.ASSET, "tone1.wav", "Tone", "A tone"));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // create() runs the service's onCreate, and onHandleIntent is then called directly on the
        // test thread instead of a worker, so all its work has finished when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so without
        // this idle the broadcasts list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetIsCopiedAndBecomesTheDefaultNotificationSound() throws Exception {
        // A null folder leaves the asset's name unprefixed, so "tone1.wav" is read from the assets
        // root.
        setSound(null, RingtoneManager.TYPE_NOTIFICATION);

        // The copy is expected in the public Notifications directory under the asset's own file
        // name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone1.wav");
        try (InputStream in = context.getAssets().open("tone1.wav")) {
            assertArrayEquals(ByteStreams.toByteArray(in), Files.readAllBytes(copy.toPath()));
        }
        ContentValues values = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        String sound = Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // "/1" is the id the fake store gave its only row.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", sound);
        // Only the setting for the requested type changes; the ringtone stays unset.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0));
    }

    @Test
    public void missingAssetSendsError() {
        // The folder prefixes the asset's name, and there is no such folder.
        setSound("nosuchfolder", RingtoneManager.TYPE_RINGTONE);

        // On failure no setting is written and the only broadcast is the error, with no success
        // broadcast alongside it.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0));
    }
}
