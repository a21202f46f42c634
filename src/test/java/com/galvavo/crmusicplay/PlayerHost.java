/*
 * Test host in which each method stands in for one thing Android provides on a device. serveAudio
 * must run before launch or open so that the activity's query finds the rows. open must come
 * before run, answerPermissionRequest, tap and notification, because they use the service and
 * activity it stores. run drains the main looper and hands every startService intent to the single
 * service instance, since Robolectric records those intents without delivering them.
 */
package com.galvavo.crmusicplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The host's part, which Android plays on a device and Robolectric does not do by itself:
 * storage permission, MediaStore's audio rows, the player's media lengths, the service's binder
 * and the intents started at it. The tests and PlayerStart share it.
 */
public class PlayerHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public MediaService service;
    public MainActivity activity;

    /**
     * Makes checkSelfPermission succeed for both storage permissions; answerPermissionRequest
     * reports whatever state this leaves.
     */
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Serves the WAV files, sorted by name, as MediaStore's music, and gives the player their lengths. */
    public void serveAudio(File[] files) throws Exception {
        // Files sort by path, which fixes the row ids and order; song10.wav would sort before
        // song2.wav.
        Arrays.sort(files);
        final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA});
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            // The title drops the extension, so song1.wav becomes song1; a name without a dot
            // makes lastIndexOf return -1, and substring throws.
            rows.addRow(new Object[]{i + 1, name.substring(0, name.lastIndexOf('.')), files[i].getPath()});
            try (AudioInputStream in = AudioSystem.getAudioInputStream(files[i])) {
                // Length in ms is frames divided by frame rate; a 1000 ms file from writeWavs has
                // 8000 frames at 8000 Hz, which gives 1000.
                int millis = (int) (1000 * in.getFrameLength() / in.getFormat().getFrameRate());
                // The length is keyed by the content URI built from the row's id, the form
                // MediaService opens. Ids start at 1 to match the rows.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1)), new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
        }
        // Registers a provider under MediaStore's authority so that ContentResolver.query reaches
        // it; any URI other than the external audio table gets null.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Selection, arguments and sort order are ignored, so rows come out in the order
                // added, already sorted by file name.
                return uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? rows : null;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** Creates the service, serves its binder to bindService and opens the player screen. */
    public MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible; run(0) then lets the bind
        // connection and posted work complete.
        open().setup();
        run(0);
        return activity;
    }

    /** Creates the service and serves its binder; the screen is built but not yet created. */
    public ActivityController<MainActivity> open() {
        // A service instance created here and never started by Android; the binder registered
        // below hands the activity this same object.
        service = Robolectric.buildService(MediaService.class).create().get();
        // A device's idle player answers getDuration() with 0; Robolectric's needs media to read it from.
        DataSource idle = DataSource.toDataSource("idle");
        ShadowMediaPlayer.addMediaInfo(idle, new ShadowMediaPlayer.MediaInfo(0, 0));
        shadowOf(service.mediaPlayer).doSetDataSource(idle);
        // Any bindService for MediaService now connects to this binder, so the activity and the
        // tests see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent(app, MediaService.class)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Stored now so that answerPermissionRequest, tap and notification work even while a test
        // steps through the lifecycle itself.
        activity = controller.get();
        return controller;
    }

    /** Runs what is due, lets the given time pass, and hands started intents to onStartCommand. */
    public void run(int millis) {
        // Intents are drained both before and after the time passes, because work done during
        // idleFor can start the service again.
        startIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        startIntents();
    }

    private void startIntents() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent is delivered with startId 1, and the looper idles after each one so its
        // posted work runs before the next intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the user's answer (granted if grantStorage ran) to the permission request, as Android does. */
    public void answerPermissionRequest() {
        // Clears the flag Activity keeps while a request is pending; delivering the result on a
        // device clears it, and left set, a later requestPermissions call is answered empty.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Uses request code 1 with write before read; each result is granted or denied as the
        // application holds the permission at this moment.
        activity.onRequestPermissionsResult(1, asked, new int[]{app.checkSelfPermission(asked[0]), app.checkSelfPermission(asked[1])});
        run(0);
    }

    public void tap(int viewId) {
        // performClick runs the listener synchronously; run(0) then handles the posted work and
        // any intents it started.
        activity.findViewById(viewId).performClick();
        run(0);
    }

    /** The expanded notification as the system would draw it. */
    public View notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Reads the notification posted with id 11, so this throws if there is none. Its expanded
        // RemoteViews are inflated into a new FrameLayout so their buttons can be clicked.
        return shadowOf(manager).getNotification(11).bigContentView.apply(app, new FrameLayout(app));
    }

    /** Writes 8 kHz mono WAV files of the given lengths, named song1.wav, song2.wav, ... */
    public static File[] writeWavs(File dir, int... millis) throws Exception {
        File[] files = new File[millis.length];
        // 8000 Hz, 8-bit, signed, one channel, little-endian: one byte per frame, so 8 bytes per
        // millisecond.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        for (int i = 0; i < millis.length; i++) {
            // Zero samples of millis*8 bytes; 2000 ms gives 16000 bytes.
            byte[] samples = new byte[millis[i] * 8];
            files[i] = new File(dir, "song" + (i + 1) + ".wav");
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                    AudioFileFormat.Type.WAVE, files[i]);
        }
        return files;
    }
}
