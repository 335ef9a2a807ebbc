/*
 * Starts SetRingtoneService with the extras Podcast28958 sends: an audio item, an optional asset
 * folder and a RingtoneManager type. It then checks the local broadcast the service answers with
 * and the media-store row that becomes the default sound. run() waits for exactly one new
 * broadcast and returns it, and defaultOf() copies every column of the row the default URI points
 * to. The asset case copies a bundled file, the cached case resolves the URL through an installed
 * audio cache map, and an unserved URL yields an error broadcast carrying the HTTP status.
 */
package com.ValraDex.SurahYusuf;

import static com.ValraDex.SurahYusuf.SetRingtoneService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Drives SetRingtoneService with the intent Podcast28958.setRingtone sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final TestHost host = new TestHost();
    private final Context app = host.app();
    /**
     * Records both success and error broadcasts, so run() returns whichever arrives first.
     */
    private final List<Intent> broadcasts = host.record(BROADCAST_RINGTONE_SET, BROADCAST_ERROR);

    private Intent run(String url, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(extra_AUDIO_ITEM, new AudioItem(url, "Ayat 1-3", null, AudioItem.Type.AUDIO));
        intent.putExtra(extra_AUDIO_FOLDER, folder);
        intent.putExtra(extra_RINGTONE_TYPE, type);
        // The size is taken before starting, so run() returns the answer to this intent even when
        // earlier broadcasts are already recorded.
        int seen = broadcasts.size();
        app.startService(intent);
        host.until(() -> broadcasts.size() > seen);
        return broadcasts.get(seen);
    }

    /** The media-store row of the default sound of the type. */
    private ContentValues defaultOf(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentValues values = new ContentValues();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // Fails with the URI in the message when the default sound points at no row.
            assertTrue(uri.toString(), cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        return values;
    }

    @Test
    public void takesAnAssetFromThePlaylistFolder() throws Exception {
        // The url names a file inside the folder, which the service reads from the app's assets.
        assertEquals(BROADCAST_RINGTONE_SET, run("index.html", "Html68148", RingtoneManager.TYPE_ALARM).getAction());
        ContentValues values = defaultOf(RingtoneManager.TYPE_ALARM);
        assertEquals(1, (int) values.getAsInteger(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(0, (int) values.getAsInteger(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ayat 1-3", values.getAsString(MediaStore.MediaColumns.TITLE));
        // The written media file must match the source asset in the project tree byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Html68148/index.html").toPath()),
                Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void takesACachedEpisodeFromItsFileAndReportsAnHttpError() throws Exception {
        String url = "http://podcast.example.test/ep1.mp3";
        File cached = new File(app.getFilesDir(), "ep1.mp3");
        byte[] audio = "ID3 audio".getBytes(StandardCharsets.US_ASCII);
        Files.write(cached.toPath(), audio);
        // A cache holding only this URL, marked persistent, maps it to the file written above. It
        // is installed under the name AudioCacheService uses and removed in the finally block even
        // when run fails.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(url, cached.getPath());
        cache.setPersistent(url, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            assertEquals(BROADCAST_RINGTONE_SET, run(url, null, RingtoneManager.TYPE_NOTIFICATION).getAction());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
        ContentValues values = defaultOf(RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(audio, Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));

        // gone.mp3 is not served, so TestHost answers 404, and the error message must carry that
        // code.
        Intent error = run("http://podcast.example.test/gone.mp3", null, RingtoneManager.TYPE_ALARM);
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra(extra_ERROR_MESSAGE).contains("404"));
    }
}
