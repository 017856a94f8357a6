/*
 * Uses native graphics mode so the window can be drawn into a real bitmap. The test launches
 * through Device and prints the action bar title, each list row, the player controls that are
 * shown and the track title. Finally it renders the decor view to a PNG.
 */
package com.garverex.youssef;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches Audio150265 as the launcher does, prints what the screen
 * shows and saves target/screenshot.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Audio150265 activity = Device.launch();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        ListAdapter rows = activity.getListAdapter();
        // A null adapter prints no rows instead of failing.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            AudioItem item = (AudioItem) rows.getItem(i);
            System.out.println("Row " + i + ": " + item.getTitle() + " - " + item.getDescription());
        }
        int[] controls = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat};
        StringBuilder visible = new StringBuilder("Visible controls:");
        for (int id : controls) {
            View view = activity.findViewById(id);
            // isShown also needs every ancestor to be visible, so a control inside a hidden panel
            // is left out.
            if (view != null && view.isShown()) {
                // Controls are printed by their resource entry name; for example, R.id.play prints
                // as play.
                visible.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(visible);
        System.out.println("Track title: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, and the file is overwritten on each run.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
