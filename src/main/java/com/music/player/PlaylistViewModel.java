/*
 * Creates the repository from the application's content resolver and fills the list during
 * construction. The list is therefore loaded by the time the ViewModel is first obtained, and it
 * lasts as long as the ViewModel does.
 */
package com.music.player;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.galvavo.crmusicplay.MediaFileInfo;

import java.util.ArrayList;

/**
 * Holds the device's music for the screen; MainActivity hands the same list to MediaService.
 */
public class PlaylistViewModel extends AndroidViewModel {
    public ArrayList<MediaFileInfo> playlist = new ArrayList<>();
    public PlaylistRepository repository;

    public PlaylistViewModel(Application application) {
        super(application);
        repository = new PlaylistRepository(application.getContentResolver());
        repository.load(playlist);
    }
}
