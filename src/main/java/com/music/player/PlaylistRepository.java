/*
 * Queries MediaStore's external audio table for rows whose IS_MUSIC is not 0, sorted by title, and
 * appends each one to the caller's list as a MediaFileInfo. The query runs synchronously on the
 * calling thread. The list is not cleared first, so calling load twice doubles the entries.
 */
package com.music.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.lifecycle.MutableLiveData;

import com.galvavo.crmusicplay.MediaFileInfo;

import java.util.ArrayList;

/**
 * Reads the device's music from MediaStore; playlistReady turns true once the list holds it.
 */
public class PlaylistRepository {
    public MutableLiveData<Boolean> playlistReady = new MutableLiveData<>();
    public ContentResolver contentResolver;

    public PlaylistRepository(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void load(ArrayList<MediaFileInfo> playlist) {
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA};
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE);
        if(cursor != null){
            while(cursor.moveToNext()){
                // Column indexes 0, 1 and 2 follow the projection order: _ID, TITLE, DATA.
                playlist.add(new MediaFileInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        // Set even when the query returns null, so observers are told the list is ready while it
        // is empty; setValue must be called on the main thread.
        playlistReady.setValue(true);
    }
}
