/*
 * Runs SetRingtoneService's onHandleIntent on the test thread with an audio item, its folder and a
 * ringtone type, then checks the outcome through the platform: the default alarm URI must point at
 * a media row flagged as alarm but not as ringtone, stored under the alarms directory and holding
 * a copy of the asset. A second call with an asset that does not exist must broadcast ERROR after
 * the earlier success broadcast.
 */
package com.car.insurance.music.kenny.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names in arrival order, so the final check also checks the order of results.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * The service is created with the intent and then given the same intent directly, so the work
     * runs synchronously; idling afterwards delivers its local broadcasts.
     */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An asset becomes the alarm sound; a missing asset gives ERROR. */
    @Test
    public void setsAssetAsAlarmSound() throws IOException {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Descriptions are an all-null array; only the first track exists in the folder.
        Playlist playlist = new Playlist.PlaylistExpander("Audio570543", "Audio570543/playlist_2")
                .addTracks(new String[] {"track1.mp3", "missing.mp3"}, new String[] {"Track 1", "Missing"},
                        new String[2], new String[] {"asset", "asset"}).build();

        setSound(playlist.getItem(0), playlist.folder, RingtoneManager.TYPE_ALARM);
        // After the call, the system's default alarm sound is expected to be the row the service
        // inserted.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        assertEquals(0, cursor.getInt(1));
        assertTrue(cursor.getString(2).startsWith(Environment.DIRECTORY_ALARMS));
        cursor.close();
        InputStream copy = context.getContentResolver().openInputStream(uri);
        InputStream asset = context.getAssets().open("Audio570543/playlist_2/track1.mp3");
        // Equal available byte counts on both streams are taken as a sign that the whole asset was
        // copied.
        assertEquals(asset.available(), copy.available());
        copy.close();
        asset.close();

        setSound(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_RINGTONE);
        // Exactly two broadcasts are expected: success for the alarm, then ERROR for the missing
        // asset, whatever the requested type.
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR), broadcasts);
    }
}
