/*
 * Drives a music player screen backed by a bound MediaService. onStart starts and binds the
 * service. Once it connects, the activity registers itself as the service's activityRef and
 * observes the service's LiveData for position, duration, title, playing state and bound status,
 * which update the seek bar, time labels, title and play/pause icon. After storage permission is
 * granted, setupViewModel loads PlaylistViewModel, wires the buttons and seek bar, and builds the
 * list adapter when the repository reports the playlist ready. The playlist reaches the service
 * from whichever of setupViewModel or the boundData observer runs once both exist, and onPause
 * saves the current index for scrolling the list.
 */
package com.galvavo.crmusicplay;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.music.player.AdCounter;
import com.music.player.DeclineClickListener;
import com.music.player.GetProClickListener;
import com.music.player.InterstitialAdListener;
import com.music.player.MediaServiceClient;
import com.music.player.PlaylistAdapter;
import com.music.player.PlaylistViewModel;
import com.music.player.SongClickListener;

import java.text.DecimalFormat;

/**
 * Implements MediaServiceClient so the service can call setTimerAndUpdate on a track change, and
 * handles every button click through onClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, MediaServiceClient {

    public String logTag = "MainActiviy";
    public PlaylistViewModel viewModel;
    public RecyclerView.LayoutManager layoutManager;
    public PlaylistAdapter adapter;

    /**
     * Pads with zeros to a fixed width, so 5 formats as "05" and 42 as "042" with the other
     * format.
     */
    public DecimalFormat twoDigitFormat = new DecimalFormat("00");
    public DecimalFormat threeDigitFormat = new DecimalFormat("000");

    public ImageView showButton;
    public ImageView nextButton;
    public ImageView pauseButton;
    public ImageView previousButton;
    public ImageView helpButton;

    public ImageView coverImage;

    public TextView mainTitle;
    public TextView timeElapsed;
    public TextView timeTotal;
    public SeekBar seekBar;
    public RecyclerView listView;

    public Animation rotateAnimation;

    /**
     * Set true on connect and false on an unexpected disconnect; the click, seek, back and pause
     * handlers check it before touching mediaService, which is null until the first connection.
     */
    public boolean serviceBound = false;
    public MediaService mediaService;

    //binding with MediaService
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder to reach the MediaService object
            // directly.
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            mediaService = binder.getService();
            serviceBound = true;

            // Gives the service this activity so it can call back into the UI, as playTrack does
            // with setTimerAndUpdate.
            mediaService.activityRef = MainActivity.this;

            Log.d(logTag, "onServiceConnected: SERVICE IS BOUND");
            if(serviceBound){
                // LiveData observers bound to this activity's lifecycle deliver only while it is
                // started and are removed when it is destroyed. Position is in milliseconds and
                // drives both the seek bar progress and the elapsed label.
                mediaService.positionData.observe(MainActivity.this, new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer position) {
                        seekBar.setProgress(position);
                        setTimeElapsed(position);
                    }
                });

                // A new duration means a new track is loaded, so the seek bar range, total label
                // and title (read from the playlist at currentIndex) are all refreshed together.
                mediaService.durationData.observe(MainActivity.this, new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer duration) {
                        seekBar.setMax(duration);
                        setTimeTotal(duration);

                        String title = mediaService.playlist.get(mediaService.currentIndex).getTitle();
                        mainTitle.setText(title);
                        // Selecting the TextView is what starts its marquee scrolling when the
                        // layout gives it marquee ellipsizing.
                        mainTitle.setSelected(true);

                        Log.d(logTag, "onChanged: OF DURATION AND SO TITLE");
                    }
                });

                mediaService.titleData.observe(MainActivity.this, new Observer<String>() {
                    @Override
                    public void onChanged(String title) {
                        mainTitle.setText(title);
                    }
                });

                mediaService.playingData.observe(MainActivity.this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean isPlaying) {
                        if(isPlaying){
                            pauseButton.setImageResource(R.drawable.playingstate);
                            // Restarts the service's position updates 1 ms later on its handler;
                            // the paused branch stops them, so the seek bar only advances while
                            // playing.
                            mediaService.handler.postDelayed(mediaService.progressRunnable, 1);
                        }else{
                            pauseButton.setImageResource(R.drawable.pausedstate);
                            mediaService.stopProgressUpdates();
                        }
                    }
                });
                
                mediaService.boundData.observe(MainActivity.this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean boundData) {
                        if(boundData){
                            // viewModel is still null when storage permission has not been
                            // granted, because setupViewModel has not run; the resulting exception
                            // is caught and printed, and setupViewModel hands over the playlist
                            // later instead.
                            try {
                                mediaService.playlist = viewModel.playlist;
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // A duration of 0 means the player has no prepared track. The seek bar
                            // then falls back to the service's lastDuration and savedPosition, so
                            // it shows the stored spot until playback restarts.
                            if(mediaService.mediaPlayer.getDuration()==0){
                                seekBar.setMax(mediaService.lastDuration);
                                seekBar.setProgress(mediaService.savedPosition);
                            }
                        }
                    }
                });
            }
        }

        // Android calls this only when the service is lost unexpectedly, not on unbindService.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed() {
        // Stops the started service on leaving only when it is paused, so music that is playing
        // keeps going after the screen closes.
        if(serviceBound && !mediaService.mediaPlayer.isPlaying()){
            stopService(new Intent(MainActivity.this, MediaService.class));
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // an interstitial ad is loaded on every seventh click
        String inter_adID = getString(R.string.inter_ad_main);
        // Loads an ad whenever the counter is a multiple of 7 (0, 7, 14…); the counter rises after
        // the check on any click, whichever view was clicked.
        if(AdCounter.clickCount%7==0){
            InterstitialAd mInterstitialAd = new InterstitialAd(this);

            mInterstitialAd.setAdListener(new InterstitialAdListener(mInterstitialAd));
            mInterstitialAd.setAdUnitId(inter_adID);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            mInterstitialAd.loadAd(adRequestBuilder.build());
        }
        AdCounter.clickCount++;

        // Each case returns after its work except a successful previous or next, which breaks to
        // the highlight update below.
        switch(v.getId()){
            case R.id.previous_id:
                if(serviceBound){
                    // A false result shows "first song" and leaves the list highlight unchanged.
                    if(!mediaService.playPrevious()){
                        Toast.makeText(this, "first song", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                }
                // With no service bound there is nothing to play, and the highlight update below
                // would dereference a null mediaService.
                return;

            case R.id.pause_id:
                if(serviceBound){
                    // Three states. If the player is playing, it is paused. If it has no loaded
                    // track (duration under 1 ms), currentIndex is played from the start and then
                    // sought to savedPosition to resume. Otherwise the player is restarted.
                    // Setting playingData makes the observer swap the icon and start or stop
                    // progress updates.
                    if(mediaService.mediaPlayer.isPlaying()){
                        mediaService.mediaPlayer.pause();
                        mediaService.showPausedNotification();
                        mediaService.playingData.setValue(false);
                    }else if(mediaService.mediaPlayer.getDuration()<1){
                        mediaService.playTrack(mediaService.currentIndex);
                        mediaService.mediaPlayer.seekTo(mediaService.savedPosition);
                    }else{
                        mediaService.mediaPlayer.start();
                        mediaService.showPlayingNotification();
                        mediaService.playingData.setValue(true);
                    }
                }
                return;

            case R.id.next_id:
                if(serviceBound){
                    if(!mediaService.playNext()){
                        Toast.makeText(this, "last song", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                }
                return;

            case R.id.btn_show_id:
                // Opening the list hides the cover (alpha 0) and the title; closing it restores
                // them. The same half-turn animation, kept at its end state by setFillAfter, flips
                // the arrow each time.
                if(listView.getVisibility()==View.VISIBLE){
                    showButton.startAnimation(rotateAnimation);
                    showButton.setImageResource(R.drawable.arr_down);
                    listView.setVisibility(View.INVISIBLE);
                    coverImage.setAlpha(1.0f);
                    mainTitle.setVisibility(View.VISIBLE);
                }
                else if(listView.getVisibility()==View.INVISIBLE){
                    listView.setVisibility(View.VISIBLE);

                    showButton.startAnimation(rotateAnimation);
                    showButton.setImageResource(R.drawable.arr_up);
                    coverImage.setAlpha(0.0f);
                    mainTitle.setVisibility(View.GONE);

                    try{
                        // Half a second after the list is shown it scrolls to the index onPause
                        // last saved, defaulting to 0. That value reflects the last pause, not the
                        // live currentIndex.
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                                int pos = prefs.getInt("savedPos", 0);

                                listView.smoothScrollToPosition(pos);
                            }}, 500);

                    }catch(Exception e){
                    }

                }
                return;
                
            case R.id.img_help:
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("why ads?");
                alert.setMessage("get the pro version of this app");

                // Cancelable, so the back key dismisses the dialog without calling either button
                // listener.
                alert.setCancelable(true);
                alert.setNegativeButton("no", new DeclineClickListener(this));

                alert.setPositiveButton("get", new GetProClickListener(this));

                alert.create().show();
                return;

            default:
                return;
        }

        // move the highlighted row from the previous track to the current one
        adapter.select(mediaService.currentIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        showButton =  findViewById(R.id.btn_show_id);
        mainTitle =  findViewById(R.id.main_title);
        timeElapsed =  findViewById(R.id.timeElapsed_id);
        timeTotal =  findViewById(R.id.timeRemaining_id);

        coverImage =  findViewById(R.id.coverImage_id);
        previousButton =  findViewById(R.id.previous_id);
        pauseButton =  findViewById(R.id.pause_id);
        nextButton =  findViewById(R.id.next_id);
        seekBar =  findViewById(R.id.seekBar);
        listView = findViewById(R.id.listview_id);
        helpButton = findViewById(R.id.img_help);

        mainTitle.setSelected(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);

        // Without permission, checkStoragePermission has already requested it, and setupViewModel
        // runs from onRequestPermissionsResult instead.
        if(checkStoragePermission()){
            setupViewModel();   //passes titles to adapter
        }

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_half);
        rotateAnimation.setFillAfter(true);

        // Help is the only control wired regardless of permission; the show, transport and seek
        // listeners are set in setupViewModel.
        helpButton.setOnClickListener(this);


        String admob_AppID = getString(R.string.AppID);
        MobileAds.initialize(this, admob_AppID);
    }

    /**
     * Runs from onCreate when permission is already held, or from onRequestPermissionsResult after
     * it is granted. ViewModelProvider returns the same PlaylistViewModel from this activity's
     * store across configuration changes.
     */
    public final void setupViewModel() {
        Application app = getApplication();
        if(app==null) throw new IllegalStateException("Your activity/fragment is not yet attached to "
                + "Application. You can't request ViewModel before onCreate call.");

        ViewModelProvider viewModelProvider = new ViewModelProvider(getViewModelStore(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(app));
        viewModel = viewModelProvider.get(PlaylistViewModel.class);
        // On a first run permission comes after the service is bound, so it gets the playlist here.
        if(serviceBound){
            mediaService.playlist = viewModel.playlist;
        }

        showButton.setOnClickListener(this);



        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {    //user lifting finger off seekbar dial
                // Seeks only when the finger lifts, so dragging sends one seek, and progress set
                // by the position observer never triggers one because onProgressChanged does
                // nothing.
                if(serviceBound){
                    mediaService.mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

        nextButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        viewModel.repository.playlistReady.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean playlistReady) {
                // The adapter is built only once the repository reports the playlist loaded; until
                // then the list has no adapter.
                if(playlistReady){

                    adapter = new PlaylistAdapter(viewModel.playlist, MainActivity.this);
                    listView.setAdapter(adapter);

                    adapter.clickListener = new SongClickListener(MainActivity.this);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the binding; the service, having also been started, keeps running unless it is
        // stopped, as onBackPressed does when playback is paused.
        unbindService(serviceConnection);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Prefs name and key must match the scroll runnable in onClick.
        SharedPreferences.Editor editor = getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        // Read back as the scroll target when the list is opened. Before the service connection
        // arrives (the first-launch permission dialog pauses the screen) there is no index to save.
        if(serviceBound){
            editor.putInt("savedPos", mediaService.currentIndex);
        }
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both answers are granted only when their sum is PERMISSION_GRANTED (0). A refusal, or an
        // empty result for a cancelled request, asks no more until the next start.
        if(grantResults.length == 2 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED){
            setupViewModel();
        }else{
            Toast.makeText(this, "permissions required", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting before binding keeps the service alive after unbindService, so playback can
        // outlast this screen.
        startService(new Intent(MainActivity.this, MediaService.class));
        Intent intent = new Intent(MainActivity.this, MediaService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(logTag, "onStart: called");
    }


    public final boolean checkStoragePermission() {
        // API 22 and below grant permissions at install time, so no runtime check is made.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }else{
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted; one denial gives -1 and two give -2.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, and its answer arrives in
                // onRequestPermissionsResult with request code 1; until then this returns false.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }else{
                return true;
            }
            return false;
        }
    }

    /**
     * Called by MediaService.playTrack once currentFile is the new track: shows its title and
     * starts the time display over.
     */
    @Override
    public void setTimerAndUpdate() {
        mainTitle.setText(mediaService.currentFile.getTitle());
        mainTitle.setSelected(true);
        // The seek bar's maximum is left as it is here; the duration observer resets it for the
        // new track.
        seekBar.setProgress(0);
        setTimeElapsed(0);
    }

    /**
     * Splits milliseconds into minutes, seconds and milliseconds, for example 125042 becomes 2
     * min, 5 s, 42 ms and shows as "2:05:042". Minutes are not padded or capped, so 61 minutes
     * shows as "61:…".
     */
    private void setTimeElapsed(int millis){
        int mins, secs, ms;
        ms = millis%1000;
        secs = millis/1000;
        mins = secs/60;
        secs = secs%60;

        String timeDisplay = mins + ":" + twoDigitFormat.format(secs) + ":" + threeDigitFormat.format(ms);
        timeElapsed.setText(timeDisplay);
    }

    /**
     * Same arithmetic as setTimeElapsed, written to the total-time label.
     */
    private void setTimeTotal(int millis){
        int mins, secs, ms;
        ms = millis%1000;
        secs = millis/1000;
        mins = secs/60;
        secs = secs%60;



        String timeDisplay = mins + ":" + twoDigitFormat.format(secs) + ":" + threeDigitFormat.format(ms);
        timeTotal.setText(timeDisplay);

        Log.d(logTag, "setTimeTotal: CALLED");
    }
}
