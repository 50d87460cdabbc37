/*
 * Launches the main screen through Host, clicks the first row of the list and lets Host run the
 * pending work. It then prints the action bar title, each row's title and status, and the
 * now-playing title with its current and total times. Nothing is asserted.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app under Robolectric, plays the first track and
 * prints what the screen shows. Not one of the tests; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity screen = host.launch().get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildAt gives null when nothing is laid out, so an empty list ends the run with a
        // NullPointerException.
        rows.getChildAt(0).performClick();
        host.run();

        System.out.println("Title bar: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // getChildCount counts only rows that are attached as views, not every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.row_title);
            TextView status = (TextView) rows.getChildAt(i).findViewById(R.id.row_status);
            System.out.println("Row " + (i + 1) + ": " + title.getText() + "  " + status.getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
    }
}
