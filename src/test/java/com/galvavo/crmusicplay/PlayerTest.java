/*
 * Each test builds a fresh host, serves generated WAV files of the given lengths and launches the
 * screen with storage granted. It then drives taps, notification clicks and looper time, and
 * asserts on the views, the service's MediaPlayer and the shared preferences. open sets screen and
 * service for the helpers. Tests of the permission path and of restarts build their own controller
 * or extra MediaService instances.
 */
package com.galvavo.crmusicplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.InterstitialAd;
import com.music.player.AdCounter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player's jobs (J1 to J11 of the guide), through MainActivity and MediaService on the start's host. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Each test gets its own empty folder for the WAV files, deleted after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final PlayerHost host = new PlayerHost();
    private MainActivity screen;
    private MediaService service;

    /**
     * Permission is granted before launch, so the launch path runs with storage already allowed.
     */
    private void open(int... millis) throws Exception {
        host.grantStorage();
        host.serveAudio(PlayerHost.writeWavs(folder.getRoot(), millis));
        screen = host.launch();
        service = host.service;
    }

    private SharedPreferences prefs() {
        // The preference file whose savedPos, savedDur and lastDur keys these tests seed and read.
        return host.app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    private String title() {
        return screen.mainTitle.getText().toString();
    }

    private View row(int position) {
        // Returns the row view for an adapter position; a position with no laid-out holder gives
        // null, and this throws.
        return screen.listView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void permissionRefusedAsksNoMoreAndGrantedSetsUpTheListAndNextPlays() throws Exception {
        host.serveAudio(PlayerHost.writeWavs(folder.getRoot(), 1000, 2000));
        // The permission dialog pauses the screen before the service connection arrives.
        ActivityController<MainActivity> controller = host.open();
        screen = controller.create().start().resume().pause().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(asked);
        // grantStorage has not run, so both results are denied.
        host.answerPermissionRequest();
        controller.resume();
        assertEquals("permissions required", ShadowToast.getTextOfLatestToast());
        // The same request object shows no second request was made after the refusal.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        // A null adapter shows the list was never set up.
        assertNull(screen.adapter);

        // A second launch on the same host builds a new service and screen; granting and then
        // answering sets up the list with the two served songs.
        screen = host.launch();
        host.grantStorage();
        host.answerPermissionRequest();
        assertEquals(2, screen.adapter.getItemCount());
        host.tap(R.id.next_id);
        assertEquals("song2", title());
        assertTrue(host.service.mediaPlayer.isPlaying());
    }

    @Test
    public void listShowsTheTitlesAndTheArrowShowsAndHidesIt() throws Exception {
        open(1000, 2000, 3000);
        // Adapter position 2 is the third song, and the list starts INVISIBLE rather than GONE.
        assertEquals("song3", ((TextView) row(2)).getText().toString());
        assertEquals(View.INVISIBLE, screen.listView.getVisibility());

        // Showing the list hides the title, makes the cover fully transparent and turns the arrow
        // up; a second tap reverses all three.
        host.tap(R.id.btn_show_id);
        assertEquals(View.VISIBLE, screen.listView.getVisibility());
        assertEquals(View.GONE, screen.mainTitle.getVisibility());
        assertEquals(0f, screen.coverImage.getAlpha(), 0f);
        assertEquals(R.drawable.arr_up, shadowOf(screen.showButton.getDrawable()).getCreatedFromResId());

        host.tap(R.id.btn_show_id);
        assertEquals(View.INVISIBLE, screen.listView.getVisibility());
        assertEquals(View.VISIBLE, screen.mainTitle.getVisibility());
        assertEquals(1f, screen.coverImage.getAlpha(), 0f);
    }

    @Test
    public void rowTapPlaysThatSongAndMovesTheHighlight() throws Exception {
        open(1000, 2000, 3000);
        row(2).performClick();
        // The row click bypasses host.tap, so run(0) is needed for the layout pass after
        // notifyItemChanged before isActivated is read.
        host.run(0);
        assertEquals("song3", title());
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(row(2).isActivated());

        row(0).performClick();
        host.run(0);
        assertEquals("song1", title());
        assertTrue(row(0).isActivated());
        // select cleared the earlier highlight when it set the new one.
        assertFalse(row(2).isActivated());
    }

    @Test
    public void pauseResumesAndAfterARestartPlaysTheSavedTrackFromItsPosition() throws Exception {
        // Seeds a saved state (track index 1, position 700 ms, duration 2000 ms), which the screen
        // restores before any playback.
        prefs().edit().putInt("savedPos", 1).putInt("savedDur", 700).putInt("lastDur", 2000).commit();
        open(1000, 2000, 3000);
        // The seek bar shows the saved duration and position before the player has loaded
        // anything.
        assertEquals(2000, screen.seekBar.getMax());
        assertEquals(700, screen.seekBar.getProgress());

        // The first pause tap plays the saved track from its saved position, not the first track
        // from the start.
        host.tap(R.id.pause_id);
        assertEquals("song2", title());
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(service.mediaPlayer.getCurrentPosition() >= 700);

        host.tap(R.id.pause_id);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pausedstate, shadowOf(screen.pauseButton.getDrawable()).getCreatedFromResId());
        int paused = service.mediaPlayer.getCurrentPosition();
        // Half a second of looper time must not move a paused player.
        host.run(500);
        assertEquals(paused, service.mediaPlayer.getCurrentPosition());

        host.tap(R.id.pause_id);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(R.drawable.playingstate, shadowOf(screen.pauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsAndMoveTheHighlight() throws Exception {
        open(1000, 2000);
        host.tap(R.id.previous_id);
        // At index 0, previous only shows a toast.
        assertEquals("first song", ShadowToast.getTextOfLatestToast());

        host.tap(R.id.pause_id);
        host.run(500);
        // Clicked without host.run, so the asserts below see title, elapsed time and seek bar
        // already reset before posted work runs.
        screen.nextButton.performClick();
        assertEquals("song2", title());
        assertEquals("0:00:000", screen.timeElapsed.getText().toString());
        assertEquals(0, screen.seekBar.getProgress());
        // Only after the looper runs is the new index found in the preferences.
        host.run(0);
        assertEquals(1, prefs().getInt("savedPos", 0));
        assertTrue(row(1).isActivated());
        host.tap(R.id.next_id);
        // At the last index, next shows a toast and keeps the track.
        assertEquals("last song", ShadowToast.getTextOfLatestToast());

        host.tap(R.id.previous_id);
        assertEquals("song1", title());
        // The default of 1 means a 0 read here shows the index was written.
        assertEquals(0, prefs().getInt("savedPos", 1));
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    public void timesFollowPlaybackAndReleasingTheSeekBarSeeks() throws Exception {
        open(2000);
        host.tap(R.id.pause_id);
        // After 1000 ms of looper time, the seek bar and the player agree within 50 ms.
        host.run(1000);
        assertEquals("0:02:000", screen.timeTotal.getText().toString());
        assertEquals(2000, screen.seekBar.getMax());
        int shown = screen.seekBar.getProgress();
        assertEquals(service.mediaPlayer.getCurrentPosition(), shown, 50);
        // Elapsed time reads minutes:seconds:milliseconds, so 1000 ms shows 0:01:000.
        assertEquals(String.format("0:%02d:%03d", shown / 1000, shown % 1000), screen.timeElapsed.getText().toString());

        // A position set directly checks formatting past one minute: 125432 ms is 2 minutes, 5
        // seconds and 432 ms.
        service.positionData.setValue(125432);
        assertEquals("2:05:432", screen.timeElapsed.getText().toString());

        SeekBar.OnSeekBarChangeListener finger = shadowOf(screen.seekBar).getOnSeekBarChangeListener();
        // Only the release is simulated; the seek happens on stop tracking, so the player lands
        // near 300 ms, back from about 1000.
        screen.seekBar.setProgress(300);
        finger.onStopTrackingTouch(screen.seekBar);
        host.run(0);
        assertTrue(service.mediaPlayer.getCurrentPosition() < 400);
    }

    @Test
    public void theNextTrackStartsAtTheEndAndPlaybackStopsAfterTheLast() throws Exception {
        open(1000, 2000);
        host.tap(R.id.pause_id);
        // 1100 ms passes the end of the 1000 ms first track, so on completion the player moves to
        // song2.
        host.run(1100);
        assertEquals("song2", title());
        assertTrue(service.mediaPlayer.isPlaying());
        // 2100 ms passes the end of the 2000 ms last track; playback stops, and the index stays on
        // the last song.
        host.run(2100);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(1, service.currentIndex);
    }

    @Test
    public void notificationButtonsControlPlaybackAndShowTheState() throws Exception {
        // Tracks of 20 s leave room for 5 s jumps without reaching an end.
        open(20000, 20000, 20000);
        host.tap(R.id.next_id);
        // While playing, the notification shows pause and hides play, and the service stays in the
        // foreground.
        assertEquals(View.VISIBLE, host.notification().findViewById(R.id.pause_id).getVisibility());
        assertEquals(View.GONE, host.notification().findViewById(R.id.play_id).getVisibility());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("Notif_Channel"));

        host.notification().findViewById(R.id.pause_id).performClick();
        host.run(0);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, host.notification().findViewById(R.id.play_id).getVisibility());
        // Pausing from the notification takes the service out of the foreground, while the
        // notification can still be read.
        assertTrue(shadowOf(service).isForegroundStopped());

        host.notification().findViewById(R.id.play_id).performClick();
        host.run(0);
        assertTrue(service.mediaPlayer.isPlaying());
        int position = service.mediaPlayer.getCurrentPosition();
        host.notification().findViewById(R.id.forward_id).performClick();
        host.run(0);
        // Forward adds 5000 ms and rewind takes the same back, each within 50 ms of playback
        // drift.
        assertEquals(position + 5000, service.mediaPlayer.getCurrentPosition(), 50);
        host.notification().findViewById(R.id.rewind_id).performClick();
        host.run(0);
        assertEquals(position, service.mediaPlayer.getCurrentPosition(), 50);

        host.notification().findViewById(R.id.next_id).performClick();
        host.run(0);
        assertEquals("song3", title());
        host.notification().findViewById(R.id.previous_id).performClick();
        host.run(0);
        assertEquals("song2", title());

        // After a restart of the process the lingering notification's next reaches a service with no playlist.
        MediaService restarted = Robolectric.buildService(MediaService.class, new Intent().putExtra("ex", Constants.NEXT))
                .create().startCommand(0, 1).get();
        // Without a playlist, the NEXT action leaves the index at 0.
        assertEquals(0, restarted.currentIndex);
    }

    @Test
    public void whatUnbindSavesBindRestoresAndBackStopsOnlyWhenPaused() throws Exception {
        open(1000, 2000);
        host.tap(R.id.next_id);
        // Playing 300 ms into the second track and then pausing fixes the position to compare.
        host.run(300);
        host.tap(R.id.pause_id);
        int position = service.mediaPlayer.getCurrentPosition();

        // Removing the task takes the service out of the foreground.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A new service instance bound after onUnbind reads back the index, the position and the
        // track length.
        service.onUnbind(new Intent());
        MediaService restarted = Robolectric.buildService(MediaService.class).create().get();
        restarted.onBind(new Intent());
        assertEquals(1, restarted.currentIndex);
        assertEquals(position, restarted.savedPosition);
        // 2000 is the length of the second track.
        assertEquals(2000, restarted.lastDuration);

        // Back while paused stops the service.
        screen.onBackPressed();
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void backKeepsTheServiceWhilePlaying() throws Exception {
        open(1000);
        host.tap(R.id.pause_id);
        screen.onBackPressed();
        // While playing, back leaves the service running, and no stop is recorded.
        assertNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void helpDialogDeclinesOrOpensTheStorePage() throws Exception {
        open(1000);
        host.tap(R.id.img_help);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(0);
        assertFalse(dialog.isShowing());

        host.tap(R.id.img_help);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(0);
        // The positive button's intent is recorded, not launched.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
    }

    @Test
    public void everySeventhClickLoadsAnInterstitialThatIsShown() throws Exception {
        open(1000);
        // Both counters are static and survive earlier tests in the same process, so they are
        // reset here.
        AdCounter.clickCount = 0;
        InterstitialAd.shownCount = 0;
        host.tap(R.id.btn_show_id);
        // Clicks 1 and 8 show ads and clicks 2 to 7 do not; the stub loads at once, so each count
        // rises in the same tap.
        assertEquals(1, InterstitialAd.shownCount);
        for (int click = 2; click <= 7; click++) {
            host.tap(R.id.btn_show_id);
        }
        assertEquals(1, InterstitialAd.shownCount);
        host.tap(R.id.btn_show_id);
        assertEquals(2, InterstitialAd.shownCount);
    }
}
