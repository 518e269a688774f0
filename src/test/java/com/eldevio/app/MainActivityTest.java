/*
 * Robolectric launch test. MainActivity is built and brought to the resumed state, the test waits
 * for the product list to fill from the store server, checks the row count and the text of the
 * first and last rows, then renders the window to a PNG.
 */
package com.eldevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: the launcher shows the store stand-in's products; the screen goes to target/MainActivity.png. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheStoresProducts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ListView is taken as the first child of the content view, so the activity must keep
        // it as its top-level view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The product load finishes asynchronously. The loop polls up to 500 times, 20 ms apart
        // (about 10 seconds), and idles the main looper each time so that results posted to it
        // reach the adapter.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, list.getAdapter().getCount());
        // Each row is the name, a newline, then the price in rupees with thousands grouping and
        // "/- Only".
        assertEquals("Iron Dosa Tawa\nRs.899/- Only", list.getAdapter().getItem(0));
        assertTrue(((String) list.getAdapter().getItem(6)).startsWith("Steel Idli Maker - 4 Plates\nRs.1,299/- Only"));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, so it captures the whole window.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/MainActivity.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
