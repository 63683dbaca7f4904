/*
 * Launches the main screen under Robolectric with native graphics. It prints the toolbar title,
 * each visible row title and the three player text fields, then draws the window into a bitmap
 * saved as a PNG.
 */
package com.obmeno.Nightingalebirdsounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on the Robolectric host and shows what the screen holds: run with
 * mvn -B -q test -Dtest=StartApp. The window is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Audio309883 activity = new Host().launch().get();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows off screen are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
            System.out.println("Controls " + activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
