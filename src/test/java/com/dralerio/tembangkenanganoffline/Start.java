/*
 * Drives the screen through a ServiceHost, whose run() has to follow each step that starts or
 * binds services, so that the service intents are handled and the posted results reach the views
 * before anything is printed.
 */
package com.dralerio.tembangkenanganoffline;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's first screen under Robolectric with its services running, prints what it
 * shows, taps the first row and prints the playing state. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio582181 screen = Robolectric.buildActivity(Audio582181.class).setup().get();
        host.run();

        System.out.println("Screen: " + screen.getTitle());
        // The first child of the list view is taken as the container of the row views, which the
        // loop then reads by index.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + text(rows.getChildAt(i).findViewById(R.id.title_text))
                    + " - " + text(rows.getChildAt(i).findViewById(R.id.description_text)));
        }
        System.out.println("Now playing: " + text(screen.findViewById(R.id.track_title)));

        System.out.println("Tap row 1");
        rows.getChildAt(0).performClick();
        // The click only sends intents; run() handles them and delivers what they post, so the
        // state below is read after playback has started.
        host.run();
        System.out.println("Now playing: " + text(screen.findViewById(R.id.track_title)) + " ("
                + host.audio.getPlaybackState() + ", " + text(screen.findViewById(R.id.time_current))
                + " / " + text(screen.findViewById(R.id.time_total)) + ")");
    }

    /**
     * Throws ClassCastException if the found view is not a TextView.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
