/*
 * Dialog button handler that dismisses the dialog it was pressed in, whichever button id arrives.
 */
package com.music.player;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The help dialog's "no" button: closes the dialog.
 */
public class DeclineClickListener implements DialogInterface.OnClickListener {
    public Activity activity;

    public DeclineClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
