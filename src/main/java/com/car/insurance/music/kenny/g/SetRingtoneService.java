/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from extras. saveSound then picks the public folder for the type,
 * opens the asset or URL, inserts a media store row and copies the bytes into it. A non-null row
 * uri is then set as the system default for that type. Success or failure is sent as a local
 * broadcast carrying CATEGORY_DEFAULT.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Sets one audio item as the default ringtone, notification or alarm sound. The item is copied to
 * the matching public folder, added to the media store and made the default of its type. The
 * outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The class-qualified prefix keeps these extra and action names apart from those of other
     * components.
     */
    private static final String PREFIX = "com.car.insurance.music.kenny.g.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. A value other than the three known types is saved to the
        // ringtones folder, but sets none of the three IS_ flags.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        try {
            // Only IOException is caught here; it comes from opening, reading or writing the
            // sound, and ends as the ERROR broadcast.
            final Uri uri = saveSound(item, folder, type);
            if (uri != null) {
                // Changing the system default writes system settings, which needs the app to hold
                // the write-settings permission.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // With a category on the intent, a receiver's filter must list CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies an asset (folder + "/" + uri, or uri alone without a folder) or a remote file into
     * the public folder for the sound type and adds it to the media store, flagged for that type.
     *
     * @return the media store uri, or null when the media store refused the entry
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        final String dirName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                dirName = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // Both the file name and the display name come from here: "sounds/bell.mp3" gives
        // "bell.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final InputStream in;
        // Assets resolve under the folder when one is given: folder "sounds" and uri "bell.mp3"
        // open "sounds/bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // The extension maps through the platform table, so "bell.mp3" gives "audio/mpeg"; an
            // unknown extension leaves the MIME column unset.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Flags the entry as non-music in the media store.
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            final Uri uri;
            final OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the public folder and hands
                // out a stream to write it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert leaves both uri and out null, which the check below turns into
                // a null result and the ERROR broadcast.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The mkdirs result is ignored; a folder that cannot be made shows up as an
                // IOException from FileOutputStream.
                dir.mkdirs();
                final File file = new File(dir, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Here the file is opened before the insert and the row points at it through DATA,
                // so a null insert result still lets the copy run before null is returned.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Only the scoped-storage branch can reach this with a null stream.
            if (out == null) {
                return null;
            }
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed in its own finally, so the written data is flushed before
                // the outer finally closes the input.
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
