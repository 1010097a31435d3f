/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, its folder
 * and a RingtoneManager type from the intent, opens the bytes through openTrack and stores them as
 * a media store row of that sound type. From SDK 29 the row is created first and written through
 * its uri; below that, the file is copied into the public folder and then registered by path. The
 * row's uri becomes the default sound for the type, and finish reports the outcome. Any exception
 * on the way becomes the ERROR broadcast.
 */
package com.mivorio.dev842139.app982151;

import android.app.IntentService;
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
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the device's ringtone, notification sound or alarm sound: copies it
 * (from the assets, a local file or the web) to the public Ringtones, Notifications or Alarms
 * folder, registered with the media store as that kind of sound, and makes it the default.
 * The pages start it after their own checks; it answers with a local RINGTONE_SET or ERROR
 * broadcast and tells the user with a toast, since the pages' receivers do nothing.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public static final String AUDIO_ITEM = "com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev842139.app982151.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.mivorio.dev842139.app982151.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev842139.app982151.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item gives null, and the NullPointerException that follows ends in the ERROR
        // path below.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone; the folder and message lookups also treat any unknown
        // value as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = writeToMediaStore(item, folder, type);
            } else {
                File file = copyToPublicFolder(item, folder, type);
                uri = register(file.getName(), file.getAbsolutePath(), item.title, type);
            }
            // Changing the default sound needs permission to write system settings; a refusal
            // throws and lands in the catch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(RINGTONE_SET, getString(getSetMessageId(type)));
        } catch (Exception e) {
            Log.e(TAG, "Unable to set sound type " + type, e);
            finish(ERROR, getString(R.string.unable_to_set_sound));
        }
    }

    /**
     * Copies the track to the public folder of its sound type and returns the copy.
     */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // The result is not checked; if the folder can't be made, the FileOutputStream below
        // throws.
        directory.mkdirs();
        // Named after the uri's last segment, e.g. "sounds/bell.mp3" gives "bell.mp3". An existing
        // file of that name is overwritten.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = openTrack(item, folder);
        try {
            // copy closes the output stream; the input is closed here.
            copy(in, new FileOutputStream(file));
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * From SDK 29 the media store takes no _data: it makes the file in the sound type's folder
     * from the row it registers, and the track's bytes are written through the row's uri.
     */
    private Uri writeToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The track is opened before the row is registered, so an unreadable track fails before
        // any row is created.
        InputStream in = openTrack(item, folder);
        try {
            Uri uri = register(Uri.parse(item.uri).getLastPathSegment(), null, item.title, type);
            // The bytes go through the content resolver to the file the media store created for
            // the row.
            copy(in, getContentResolver().openOutputStream(uri));
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Copies the bytes to the stream and closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream, so partial reads are written in full.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Opens the track's bytes: an asset under the playlist's folder, a remote URL or a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is built as the metadata code builds it.
            String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        Uri uri = Uri.parse(item.uri);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // getInputStream throws an IOException for error statuses, which ends in the ERROR
            // path.
            return connection.getInputStream();
        }
        // Any other scheme, or none, is read as a local file path.
        return new FileInputStream(uri.getPath());
    }

    /**
     * Registers the file with the media store as a sound of the given type and returns its uri:
     * below SDK 29 the copy at path, from SDK 29 a new file of that name in the type's folder.
     */
    private Uri register(String name, String path, String title, int type) throws IOException {
        ContentValues values = new ContentValues();
        // From SDK 29 the store places the new file by name and relative folder; below that it
        // registers the existing copy by its absolute path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
        } else {
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type comes from the name's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // At most one flag is true: the one matching the type. For any other type value all three
        // are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // insert returns null when the store refuses the row; that is turned into an IOException
        // and so into the ERROR path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Media store refused " + name);
        }
        return uri;
    }

    /**
     * Sends the local broadcast and shows the toast on the main thread.
     */
    private void finish(String action, final String message) {
        Intent intent = new Intent(action);
        // A receiver's filter matches only if it lists every category the intent carries, so
        // receivers must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // onHandleIntent runs on a worker thread that stops once its queue is empty, so the toast
        // is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the public folder name for a RingtoneManager type.
     */
    private static String getDirectoryName(int type) {
        // Any type other than notification or alarm goes to the Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Returns the success text for a RingtoneManager type.
     */
    private static int getSetMessageId(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound_set;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound_set;
            default:
                return R.string.ringtone_set;
        }
    }
}
