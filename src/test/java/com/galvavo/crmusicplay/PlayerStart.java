/*
 * Driver that sets up the host as the tests do, then turns each comma-separated entry of the taps
 * property into one UI action and prints the screen's state after it. Each action is followed by
 * host.run(0), so posted work and service intents settle before print reads the views. launch sets
 * screen once, and every action goes through it.
 */
package com.galvavo.crmusicplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: runs the player under Robolectric, its host here, on a folder of WAV files, performs
 * the given taps in order and prints the screen after each. Not a test (plain `mvn test` leaves it
 * out): mvn test -Dtest=PlayerStart -Dsongs=DIR -Dtaps=next_id,row:1,notif:pause_id,dialog:get,seek:1500,wait:2000
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    private final PlayerHost host = new PlayerHost();
    private MainActivity screen;

    @Test
    public void start() throws Exception {
        host.grantStorage();
        // songs defaults to the working directory; listFiles returns null if the path is not a
        // readable directory, and serveAudio then throws when it sorts.
        host.serveAudio(new File(System.getProperty("songs", ".")).listFiles((dir, name) -> name.endsWith(".wav")));
        screen = host.launch();
        print("start");
        // An unset taps property splits into a single empty string, which the empty case skips, so
        // only the start line prints.
        for (String tap : System.getProperty("taps", "").split(",")) {
            // The colon separates action from argument, so row:1 gives row and 1; a plain view id
            // name has no argument.
            String[] part = tap.split(":");
            switch (part[0]) {
                case "":
                    continue;
                case "row":
                    // Rows are numbered from 1 for the user, so row:1 clicks adapter position 0; a
                    // row that is not laid out gives null, and the click throws.
                    screen.listView.findViewHolderForAdapterPosition(Integer.parseInt(part[1]) - 1).itemView.performClick();
                    break;
                case "notif":
                    // The notification is inflated again for each lookup, so the id is found in a
                    // fresh copy of its expanded layout.
                    host.notification().findViewById(id(part[1])).performClick();
                    break;
                // get presses the positive button and any other word presses the negative one,
                // always on the most recent dialog.
                case "dialog":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(part[1].equals("get")
                            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    break;
                case "seek":
                    // The listener is called around setProgress as a drag would call it (start,
                    // move to the given milliseconds, release), so the release handler sees the
                    // final progress.
                    SeekBar.OnSeekBarChangeListener finger = shadowOf(screen.seekBar).getOnSeekBarChangeListener();
                    finger.onStartTrackingTouch(screen.seekBar);
                    screen.seekBar.setProgress(Integer.parseInt(part[1]));
                    finger.onStopTrackingTouch(screen.seekBar);
                    break;
                case "wait":
                    // Lets the given milliseconds of main-looper time pass, so playback and timers
                    // advance.
                    host.run(Integer.parseInt(part[1]));
                    break;
                default:
                    // Any other word is treated as a view id name and clicked; getIdentifier
                    // returns 0 for an unknown name.
                    screen.findViewById(id(part[0])).performClick();
            }
            host.run(0);
            print(tap);
        }
    }

    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    private void print(String tap) {
        // Playing or paused is read from the pause button's drawable resource, and the
        // notification state from whether its pause button is visible.
        StringBuilder out = new StringBuilder("[" + tap + "] title: " + screen.mainTitle.getText()
                + " | " + screen.timeElapsed.getText() + " / " + screen.timeTotal.getText()
                + " | seek " + screen.seekBar.getProgress() + "/" + screen.seekBar.getMax() + " | "
                + (shadowOf(screen.pauseButton.getDrawable()).getCreatedFromResId() == R.drawable.playingstate
                ? "playing" : "paused")
                + " | notification shows " + (host.notification().findViewById(R.id.pause_id).getVisibility()
                == View.VISIBLE ? "pause" : "play") + "\n  list" + (screen.listView.isShown() ? ":" : " (hidden):"));
        // Only rows attached to the list print, numbered from 1 in child order; * marks an
        // activated row.
        for (int i = 0; i < screen.listView.getChildCount(); i++) {
            View row = screen.listView.getChildAt(i);
            out.append(" ").append(i + 1).append(".").append(((TextView) row).getText()).append(row.isActivated() ? "*" : "");
        }
        // The latest toast remains until a new one appears, so an old message repeats across
        // prints; ads shown is the stub's running total.
        out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast()).append(" | ads shown: ").append(InterstitialAd.shownCount);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            out.append(" | dialog: ").append(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        }
        // getNextStartedActivity consumes the intent, so each opened page prints once.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        if (opened != null) {
            out.append(" | opened: ").append(opened.getData());
        }
        System.out.println(out);
    }
}
