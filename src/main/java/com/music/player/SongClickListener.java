/*
 * Maps the tapped row view back to its adapter position, then passes that position to both the
 * service and the adapter.
 */
package com.music.player;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.crmusicplay.MainActivity;

/**
 * A tap on a list row: plays that row's song through the bound service and moves the
 * highlight to it.
 */
public class SongClickListener implements View.OnClickListener {
    public MainActivity activity;

    public SongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int position = activity.listView.getChildAdapterPosition(v);
        // Taps that come before the service connection, or on a row with no adapter position, are
        // dropped before they reach playTrack.
        if(!activity.serviceBound || position == RecyclerView.NO_POSITION){
            return;
        }
        activity.mediaService.playTrack(position);
        activity.adapter.select(position);
    }
}
