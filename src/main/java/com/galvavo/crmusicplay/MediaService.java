/*
 * Runs a music playback service that owns one MediaPlayer, plays tracks from a playlist by index,
 * and publishes position, duration, title, playing and bound state through LiveData. Clients bind
 * through LocalBinder to reach the instance directly. onBind and onRebind restore the saved track
 * index and position from the "myPrefs" preferences, and onUnbind writes them back. Notification
 * buttons send intents that onStartCommand turns into seek, play, pause, next or previous actions.
 * Each of these paths rebuilds the custom notification, either as playing (foreground) or as
 * paused. playTrack needs the playlist to be set first, and its prepared and completion listeners
 * chain one track into the next.
 */
package com.galvavo.crmusicplay;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;

import com.music.player.MediaServiceClient;

import java.util.ArrayList;

public class MediaService extends Service {
    
    /**
     * Handed out by onBind and onRebind; a client calls getService on it to reach this instance.
     */
    public IBinder binder = new LocalBinder();
    /**
     * A single player serves the whole service lifetime: playTrack resets and reuses it, and only
     * onDestroy releases it.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    //live data that keep track of position and duration of playing media
    public MutableLiveData<Integer > positionData = new MutableLiveData<>();
    /**
     * Set in onPrepared from the prepared track's length in milliseconds.
     */
    public MutableLiveData<Integer > durationData = new MutableLiveData<>();
    //live data that keep track of currently playing audio file
    public MutableLiveData<String> titleData = new MutableLiveData<>();
    /**
     * True after a track is prepared or a PLAY action arrives; false after PAUSE, at the end of
     * the playlist, or when a track fails to open.
     */
    public MutableLiveData<Boolean> playingData = new MutableLiveData<>();
    /**
     * True from onBind (and so from onRebind), false from onUnbind.
     */
    public MutableLiveData<Boolean> boundData = new MutableLiveData<>();

    /**
     * Assigned from outside; playTrack, playNext and playPrevious index into it through
     * currentIndex. It stays null until a client sets it.
     */
    public ArrayList<MediaFileInfo > playlist;

    /**
     * Supplies the PendingIntents for the notification buttons and the system notification manager
     * used to post them.
     */
    public MediaNotificationManager notificationManager;
    /**
     * Built once in onCreate and reused by both notification methods, which replace its content
     * views each time.
     */
    public NotificationCompat.Builder notificationBuilder;
    public RemoteViews collapsedView, expandedView;

    //handler for tracking playing media progress
    public Handler handler = new Handler();
    //event triggered at set intervals by handler to nudge seekbar to mediaplayer current position
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // setValue must run on the main thread. The handler was created with no looper
            // argument, so it posts to the thread that built the service.
            positionData.setValue(mediaPlayer.getCurrentPosition());
            if(handler!=null) {
                // The runnable reposts itself every 1 ms, so the loop keeps running until
                // stopProgressUpdates clears the handler.
                handler.postDelayed(this, 1);
            }

        }
    };
    /**
     * currentIndex is persisted under "savedPos", savedPosition (in ms) under "savedDur" and
     * lastDuration under "lastDur". The key names do not match the field names.
     */
    public int currentIndex = 0, savedPosition = 0, lastDuration = 0;
    /**
     * Set by playTrack to the playlist entry being loaded.
     */
    public MediaFileInfo currentFile = null;

    //reference to MainActivity
    public MediaServiceClient activityRef;

    @Override
    public IBinder onBind(Intent intent) {
        // The values read here are the ones onUnbind saved, so a client that binds again can
        // restore the last track and position. They default to 0 on first run.
        SharedPreferences sp = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        currentIndex = sp.getInt("savedPos", 0);
        savedPosition = sp.getInt("savedDur", 0);
        lastDuration = sp.getInt("lastDur", 0);

        boundData.setValue(true);
        return binder;
    }

    /**
     * Works only for clients in the same process, because getService returns the object itself.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any notification is shown; both notification methods read its actions.
        notificationManager = new MediaNotificationManager(this);
        notificationBuilder = new NotificationCompat.Builder(this, "Notif_Channel");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is swiped away during playback, the service stays in the foreground and
        // keeps playing. Otherwise it stops the progress loop and drops foreground status.
        if(!mediaPlayer.isPlaying()) {
            stopProgressUpdates();
            // false keeps the paused notification on screen.
            stopForeground(false);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SharedPreferences sp = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("savedPos", currentIndex).apply();
        // Stores the playback position in milliseconds.
        edit.putInt("savedDur", mediaPlayer.getCurrentPosition()).apply();
        edit.putInt("lastDur", mediaPlayer.getDuration()).apply();

        Log.d("MediaService", "onUnbind:"+currentIndex+"    "+mediaPlayer.getCurrentPosition());
        // No client is observing anymore, so the 1 ms polling stops.
        stopProgressUpdates();
        boundData.setValue(false);
        // true has the next bind to the running service call onRebind, which restores them again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        // Reuses onBind to reload the preferences and set boundData to true; the returned binder
        // is discarded.
        onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            // Notification buttons send the Constants action codes as "ex"; rewind and fast forward
            // move 5000 ms. A missing extra reads as 0 and runs no action.
            if ( intent.getIntExtra("ex", 0) != 0) {
                // The switch rereads the same extra.
                switch (intent.getIntExtra("ex", 0)) {
                    case Constants.PREVIOUS:
                        playPrevious();
                        break;
                    case Constants.FAST_REWIND:
                        try {
                            // Exceptions from seeking are printed and ignored, so a bad seek
                            // leaves playback unchanged.
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case Constants.PLAY:
                        // Resumes whatever the player already holds; no new track is loaded here.
                        mediaPlayer.start();
                        showPlayingNotification();
                        playingData.setValue(true);
                        break;
                    case Constants.PAUSE:
                        mediaPlayer.pause();
                        showPausedNotification();
                        playingData.setValue(false);
                        break;
                    case Constants.FAST_FORWARD:
                        try {
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case Constants.NEXT:
                        playNext();
                        break;
                }
            }
        }

        // Runs for every start request, even one with no action, so the notification always
        // matches the player's real state.
        if(mediaPlayer.isPlaying()){
            showPlayingNotification();
        }else{
            showPausedNotification();
        }
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        SharedPreferences sp = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Only the index is written here; the position is saved by onUnbind.
        edit.putInt("savedPos", currentIndex).apply();
        Log.d("MediaService", "onDestroy: OF MEDIA SERVICE: "+currentIndex);
        // After release the player cannot be used, so nothing may call playTrack past this point.
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Example: with 5 tracks and currentIndex 3, 4 < 5 plays index 4. At index 4 the test 5 < 5
     * fails and the method returns false.
     */
    public boolean playNext(){
        // The playlist is still null when a notification button restarts the service.
        if(playlist != null && currentIndex+1 < playlist.size()){
            playTrack(++currentIndex);
            //save the index to shared prefs
            SharedPreferences sp = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("savedPos", currentIndex).apply();
            return true;
        }else {
            return false;
        }
    }
    public boolean playPrevious(){
        // At index 0 the test -1 > -1 fails, so the first track has no previous and false is
        // returned.
        if(currentIndex-1 > -1) {
            playTrack(--currentIndex);
            SharedPreferences sp = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("savedPos", currentIndex).apply();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Loads the entry at index and starts it once asynchronous preparation finishes. Errors while
     * opening the track leave the service in the paused state.
     */
    public void playTrack(final int index){
        currentIndex = index;

        try{
            // reset returns the player to idle from any state, which setDataSource requires.
            mediaPlayer.reset();

            Uri contentUri;
            // On Android 10 and later the track is opened through a MediaStore content URI built
            // from its id. Earlier versions parse the stored path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, playlist.get(index).getId());
            }else{
                contentUri = Uri.parse(playlist.get(index).getPath());
            }
            mediaPlayer.setDataSource(this, contentUri);
            // currentFile is updated before the activity is told, so setTimerAndUpdate sees the
            // new track.
            currentFile = playlist.get(index);
            if(activityRef!=null){
                activityRef.setTimerAndUpdate();
            }

            // Returns right away; start, the playing notification and the duration update all wait
            // for onPrepared.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    showPlayingNotification();
                    playingData.setValue(true);
                    durationData.setValue(mp.getDuration());
                    // Each finished track advances to the next one. On the last track playNext
                    // returns false, so playback stops there and shows as paused.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if(!playNext()){
                                showPausedNotification();
                                playingData.setValue(false);
                            }
                        }
                    });
                }
            });
        }catch (Exception e){
            // The track could not be opened, so nothing plays.
            e.printStackTrace();
            showPausedNotification();
            playingData.setValue(false);
        }
    }

    /**
     * Rebuilds both layouts with pause shown and play hidden, then pins the service to the
     * foreground.
     */
    public void showPlayingNotification(){
        collapsedView=null;
        expandedView=null;
        // inflate->collapsedView
        collapsedView = new RemoteViews(getPackageName(),R.layout.notif_collapsed);
        // inflate->expandedView
        expandedView = new RemoteViews(getPackageName(), R.layout.notif_expanded);

        // bind listeners to the buttons
        collapsedView.setOnClickPendingIntent(R.id.previous_id, notificationManager.mPrevAction);
        collapsedView.setOnClickPendingIntent(R.id.play_id, notificationManager.mPlayAction);
        collapsedView.setOnClickPendingIntent(R.id.pause_id, notificationManager.mPauseAction);
        // Only one of play and pause is visible at a time; showPausedNotification swaps them.
        collapsedView.setViewVisibility(R.id.play_id, View.GONE);
        collapsedView.setViewVisibility(R.id.pause_id, View.VISIBLE);
        collapsedView.setOnClickPendingIntent(R.id.next_id, notificationManager.mNextAction);

        expandedView.setOnClickPendingIntent(R.id.previous_id, notificationManager.mPrevAction);
        expandedView.setOnClickPendingIntent(R.id.play_id, notificationManager.mPlayAction);
        expandedView.setOnClickPendingIntent(R.id.pause_id, notificationManager.mPauseAction);
        expandedView.setViewVisibility(R.id.play_id, View.GONE);
        expandedView.setViewVisibility(R.id.pause_id, View.VISIBLE);
        expandedView.setOnClickPendingIntent(R.id.next_id, notificationManager.mNextAction);

        // Only the expanded layout has rewind and forward buttons.
        expandedView.setOnClickPendingIntent(R.id.rewind_id, notificationManager.mRewindAction);
        expandedView.setOnClickPendingIntent(R.id.forward_id, notificationManager.mForwardAction);

        // show notification
        notificationBuilder.setCustomContentView(collapsedView);
        notificationBuilder.setCustomBigContentView(expandedView);
        notificationBuilder.setSmallIcon(R.drawable.ic_music);
        notificationBuilder.setStyle(null);
        // Notification id 11 is shared with the paused variant, so each update replaces the same
        // notification.
        startForeground(11, notificationBuilder.build());
        notificationManager.getNotificationManager().notify(11, notificationBuilder.build());
    }

    public void showPausedNotification(){
        // false keeps the notification visible but lets the service leave the foreground while
        // paused.
        stopForeground(false);

        collapsedView=null;
        expandedView=null;
        // inflate->collapsedView
        collapsedView = new RemoteViews(getPackageName(),R.layout.notif_collapsed);
        // inflate->expandedView
        expandedView = new RemoteViews(getPackageName(), R.layout.notif_expanded);

        // bind listeners to the buttons
        collapsedView.setOnClickPendingIntent(R.id.previous_id, notificationManager.mPrevAction);
        collapsedView.setOnClickPendingIntent(R.id.play_id, notificationManager.mPlayAction);
        collapsedView.setOnClickPendingIntent(R.id.pause_id, notificationManager.mPauseAction);
        // The reverse of the playing layout: play is shown so a tap resumes playback.
        collapsedView.setViewVisibility(R.id.pause_id, View.GONE);
        collapsedView.setViewVisibility(R.id.play_id, View.VISIBLE);
        collapsedView.setOnClickPendingIntent(R.id.next_id, notificationManager.mNextAction);

        // bind listeners to the buttons
        expandedView.setOnClickPendingIntent(R.id.previous_id, notificationManager.mPrevAction);
        expandedView.setOnClickPendingIntent(R.id.play_id, notificationManager.mPlayAction);
        expandedView.setOnClickPendingIntent(R.id.pause_id, notificationManager.mPauseAction);
        expandedView.setViewVisibility(R.id.pause_id, View.GONE);
        expandedView.setViewVisibility(R.id.play_id, View.VISIBLE);
        expandedView.setOnClickPendingIntent(R.id.next_id, notificationManager.mNextAction);

        expandedView.setOnClickPendingIntent(R.id.rewind_id, notificationManager.mRewindAction);
        expandedView.setOnClickPendingIntent(R.id.forward_id, notificationManager.mForwardAction);

        // show notification
        notificationBuilder.setCustomContentView(collapsedView);
        notificationBuilder.setCustomBigContentView(expandedView);
        notificationBuilder.setSmallIcon(R.drawable.ic_music);
        notificationBuilder.setStyle(null);
        // Posts without startForeground, so a paused service is not held in the foreground.
        notificationManager.getNotificationManager().notify(11, notificationBuilder.build());

    }

    public void stopProgressUpdates() {
        // The null token removes every pending callback and message on this handler, including the
        // progress loop.
        handler.removeCallbacksAndMessages(null);
    }
}
