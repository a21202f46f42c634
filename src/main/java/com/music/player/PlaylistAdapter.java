/*
 * RecyclerView adapter over the playlist list it is given. Each row is a TextView inflated from
 * R.layout.row that shows a track title, and its activated state mirrors selectedStates. select
 * clears the old position and sets the new one, notifying both rows so that onBindViewHolder
 * redraws them. Row taps go to clickListener, which is set after construction.
 */
package com.music.player;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvavo.crmusicplay.MainActivity;
import com.galvavo.crmusicplay.MediaFileInfo;
import com.galvavo.crmusicplay.R;

import java.util.ArrayList;

/**
 * The song list: a row a title, highlighted while its selectedStates entry is true.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public ArrayList<MediaFileInfo> playlist;
    public MainActivity activity;
    /**
     * A position never put here reads as false through SparseBooleanArray.get, so only the
     * selected row is activated.
     */
    public SparseBooleanArray selectedStates = new SparseBooleanArray();
    /**
     * Starts at 0, so the first select call clears row 0 even though nothing was ever set there.
     */
    public int selectedPosition = 0;
    public View.OnClickListener clickListener;

    public PlaylistAdapter(ArrayList<MediaFileInfo> playlist, MainActivity activity) {
        this.playlist = playlist;
        this.activity = activity;
    }

    /** Moves the highlight from the selected row to the given one. */
    public void select(int position) {
        selectedStates.put(selectedPosition, false);
        notifyItemChanged(selectedPosition);

        // Clear first, then set. If the position did not change, the row ends highlighted.
        selectedStates.put(position, true);
        notifyItemChanged(selectedPosition = position);
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public RowHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after this holder was built
                    // still applies; with none set, the tap does nothing.
                    if(clickListener != null){
                        clickListener.onClick(v);
                    }
                }
            });
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the root of the row layout to be a TextView; false leaves attaching
        // the row to RecyclerView.
        return new RowHolder((TextView) LayoutInflater.from(activity).inflate(R.layout.row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.get(position).getTitle());
        // A recycled holder always gets its activated state reset here, so a highlight never
        // carries over to another title.
        holder.title.setActivated(selectedStates.get(position));
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }
}
