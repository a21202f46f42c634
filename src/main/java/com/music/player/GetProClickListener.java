/*
 * Dialog button handler that starts a VIEW activity for a market: URI built from the running app's
 * package name.
 */
package com.music.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The help dialog's "get" button: opens the pro version's page in the app store.
 */
public class GetProClickListener implements DialogInterface.OnClickListener {
    public Activity activity;

    public GetProClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName() + ".pro")));
    }
}
