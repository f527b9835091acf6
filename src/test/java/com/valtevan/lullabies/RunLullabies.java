/*
 * Polls the screen through ServiceHost.runUntil, which alone delivers started services and drains
 * the main looper, so the activity's work advances only while a wait is running.
 */
package com.valtevan.lullabies;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs AudioplayerActivity under Robolectric as a phone would, ServiceHost
 * doing the host's part, then prints what the screen shows; taps the first lullaby, which downloads
 * it from the track server at the base-url setting, and prints the screen again. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunLullabies {
    @Test
    public void run() {
        ServiceHost host = new ServiceHost();
        // Registered before setup, since the binder reaches bindService only after bindable has
        // run.
        host.bindable(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.lullabies);

        // A row reading " []" has an empty status; a timeout returns false unchecked, so the
        // screen prints regardless.
        host.runUntil(() -> list.getChildCount() > 0 && screen(list).indexOf(" []") < 0);
        System.out.print(screen(list));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // (?s) lets the dot cross newlines, so any row in DOWNLOADED or ERROR ends the wait.
        host.runUntil(() -> screen(list).matches("(?s).*\\[(DOWNLOADED|ERROR)].*"));
        System.out.println("after a tap on the first lullaby:");
        System.out.print(screen(list));
        host.destroy();
    }

    /**
     * Covers only attached rows, one "title [status]" line each.
     */
    private static String screen(RecyclerView list) {
        StringBuilder screen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append(" [")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.status)).getText()).append("]\n");
        }
        return screen.toString();
    }
}
