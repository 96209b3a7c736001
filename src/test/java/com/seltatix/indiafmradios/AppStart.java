/*
 * Resolves the launcher activity through the package manager, builds it with Robolectric and
 * prints its grid; then, with media playback faked, taps the first station and builds the activity
 * that tap started. open turns an explicit intent into a set-up activity, and print binds every
 * adapter position into a fresh holder.
 */
package com.seltatix.indiafmradios;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import radio.RadioStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README "Start"), not a test: under Robolectric, launches the manifest's
 * MAIN/LAUNCHER activity as Android does, prints the stations it shows, opens the first one as a
 * tap does and prints its rows once its manager has expanded the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        Activity launcher = open(main.setClassName(app, info.name));
        // The launcher's content view is taken to hold the RecyclerView as its first child.
        RecyclerView grid = (RecyclerView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

        print(launcher, grid);
        // Robolectric's MediaPlayer plays what it is told about: the station starts its first track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Services.connect comes before the tap, and Services.run only after the station screen
        // exists, before its rows are read.
        Services.connect();
        try (RadioStandIn radio = RadioStandIn.start(8800)) {
            grid.getChildAt(0).performClick();
            // The click only records the started intent; the station activity is built from it
            // here.
            Activity station = open(shadowOf(launcher).getNextStartedActivity());

            Services.run();
            print(station, (RecyclerView) station.findViewById(R.id.recycler));
        }
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        // Class.forName and asSubclass fail for a component that is not an Activity; setup()
        // drives create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Prints each row as the list binds it: its title, and its state where it shows one. */
    @SuppressWarnings("unchecked")
    static void print(Activity activity, RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();

        System.out.println(activity.getTitle() + ":");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position, so rows that would be off screen are printed too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            View row = holder.itemView;
            TextView status = (TextView) row.findViewById(R.id.row_status);

            adapter.bindViewHolder(holder, i);
            // A row without a status view is itself the title TextView; an empty status is left
            // out.
            System.out.println("  " + ((TextView) (status == null ? row : row.findViewById(R.id.row_title))).getText()
                    + (status == null || status.length() == 0 ? "" : "  " + status.getText()));
        }
    }
}
