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
    private final List<Intent> broadcasts = host.record(BROADCAST_RINGTONE_SET, BROADCAST_ERROR);

    private Intent run(String url, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(extra_AUDIO_ITEM, new AudioItem(url, "Ayat 1-3", null, AudioItem.Type.AUDIO));
        intent.putExtra(extra_AUDIO_FOLDER, folder);
        intent.putExtra(extra_RINGTONE_TYPE, type);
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
            assertTrue(uri.toString(), cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        return values;
    }

    @Test
    public void setsEachTypeFromAnAssetInThePlaylistFolder() throws Exception {
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        byte[] asset = Files.readAllBytes(new File("src/main/assets/Html68148/index.html").toPath());
        for (int i = 0; i < types.length; i++) {
            assertEquals(BROADCAST_RINGTONE_SET, run("index.html", "Html68148", types[i]).getAction());
            ContentValues values = defaultOf(types[i]);
            for (int j = 0; j < flags.length; j++) {
                assertEquals(flags[j], i == j ? 1 : 0, (int) values.getAsInteger(flags[j]));
            }
            assertEquals("Ayat 1-3", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertArrayEquals(asset, Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
            for (int t : types) {
                assertEquals(t == types[i], RingtoneManager.getActualDefaultRingtoneUri(app, types[i])
                        .equals(RingtoneManager.getActualDefaultRingtoneUri(app, t)));
            }
        }
    }

    @Test
    public void downloadsARemoteEpisodeAndReportsAnHttpError() throws Exception {
        byte[] audio = "ID3 audio".getBytes(StandardCharsets.US_ASCII);
        host.serve("http://podcast.example.test/ep1.mp3", 200, "audio/mpeg", audio);
        assertEquals(BROADCAST_RINGTONE_SET, run("http://podcast.example.test/ep1.mp3", null, RingtoneManager.TYPE_NOTIFICATION).getAction());
        ContentValues values = defaultOf(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("ep1.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(audio, Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));

        Intent error = run("http://podcast.example.test/gone.mp3", null, RingtoneManager.TYPE_ALARM);
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra(extra_ERROR_MESSAGE).contains("404"));
    }
}
