/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, its folder and the sound type from the intent, and copyOut streams the track through
 * openTrack into a new MediaStore audio entry. RingtoneManager then makes that entry the default
 * sound of the type. A success, or any IOException or RuntimeException, becomes one local
 * broadcast, RINGTONE_SET or ERROR, followed by a toast posted to the main thread. From Android 10
 * the entry is inserted first and written through the resolver; on older versions the file is
 * written into the public folder first and registered afterwards by its path.
 */
package com.ixlerel.dev14624.app612707;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm: copies the track (an asset
 * of the playlist's folder, a file on the device, or a file on a server) out to the shared
 * Ringtones, Notifications or Alarms folder through MediaStore, and makes it the default sound of
 * that type with RingtoneManager. Answers with a local RINGTONE_SET or ERROR broadcast and tells
 * the user with a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix shared by every extra key and broadcast action below, which keeps them apart from
     * other components' keys.
     */
    private static final String P = "com.ixlerel.dev14624.app612707.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    static final String BROADCAST_ERROR = P + "ERROR";

    /**
     * onHandleIntent runs on a worker thread, so the toast is shown through a handler on the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track, so the request ends with no broadcast and no toast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the ringtone; any value other than alarm or notification is also
        // named, foldered and flagged as a ringtone, both here and in copyOut.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // The messages name the track by its title, or by its uri when the title is null or empty.
        final String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent answer;
        String message;
        try {
            final Uri sound = copyOut(item, folder, type, title);
            // This runs only after the copy succeeded, so a failed copy leaves the default sound
            // unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = new Intent(BROADCAST_RINGTONE_SET);
            message = getString(R.string.ringtone_set, title, typeName);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            message = getString(R.string.unable_to_set_sound, title, typeName);
            answer = new Intent(BROADCAST_ERROR);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        // message is assigned in both the try and the catch, so it is not effectively final; the
        // Runnable captures this copy instead.
        final String toastText = message;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the track into the shared folder of the sound type and returns its MediaStore uri.
     */
    private Uri copyOut(AudioItem item, String folder, int type, String title) throws IOException {
        // The shared file takes the last path segment of the uri, e.g. "tones/b.mp3" gives
        // "b.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        // A uri with no path segment falls back to the name "sound".
        final String fileName = name != null && name.length() > 0 ? name : "sound";
        final String mimeType = URLConnection.guessContentTypeFromName(fileName);
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three IS_ flags is true, matching the folder chosen above, and
        // IS_MUSIC is false, so the copy is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        Uri sound;
        // The track is opened before any row is inserted or any file is written, so a missing
        // asset or an unreachable server fails first; try-with-resources closes the stream on
        // every path.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the folder is given as a path relative to shared storage, and
                // MediaStore places the new file there.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when MediaStore does not take the row; the IOException turns
                // that into the ERROR broadcast.
                if (sound == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    if (out == null) {
                        throw new IOException("Cannot write " + sound);
                    }
                    copy(in, out);
                }
            } else {
                // Before Android 10 the bytes go straight into the public folder, which is created
                // if it is missing; if mkdirs fails, the request ends with an IOException.
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot make " + dir);
                }
                // FileOutputStream truncates any file of the same name, so an earlier copy is
                // overwritten.
                final File file = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // The row is added only after the bytes are written, and DATA ties it to that
                // file's absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the MediaStore audio table that covers the file's
                // path.
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (sound == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        }
        return sound;
    }

    /**
     * An asset is read from the playlist's folder ("" or null: the assets' root), a device file
     * from its path or file: uri, a remote track from its server.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // e.g. folder "p1" and uri "a.mp3" open the asset "p1/a.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        final String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    /**
     * Copies in 8 KiB chunks until the end of the stream; neither stream is closed here, because
     * the callers' try blocks own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
