/*
 * Opens each of the four Radio screens in turn and checks that it comes up whole, then saves a
 * picture of it. Each row of screens() pairs an activity class with its title string resource, and
 * the runner passes the row to the constructor, so the one test runs once per screen. The test
 * opens the screen through ScreenHost, compares the toolbar title with the resource text, counts
 * the list items and checks that the player controls and the stop button are visible. It then
 * draws the window's decor view into a bitmap and writes it as a PNG. Native graphics mode makes
 * the drawing produce real pixels.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: each Radio screen opens from its launcher entry with its title, its track list, the
 * player controls and the toolbar, and its picture is written to target/screens/(screen).png.
 * This is also the README's start command.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * The name pattern "{0}" uses the activity class as the name of each run, so a failure shows
     * which screen broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Radio243949.class, R.string.Radio243949_activity_title},
            {Radio243950.class, R.string.Radio243950_activity_title},
            {Radio243951.class, R.string.Radio243951_activity_title},
            {Radio243952.class, R.string.Radio243952_activity_title},
        });
    }

    private final Class<? extends Activity> screen;
    private final int title;

    public StartTest(Class<? extends Activity> screen, int title) {
        this.screen = screen;
        this.title = title;
    }

    @Test
    public void opensFromTheLauncherWithListControlsAndToolbar() throws Exception {
        ScreenHost host = new ScreenHost();
        // get() gives the opened activity, whose views the checks below read directly.
        Activity activity = host.open(screen).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The title is looked up through the activity, so it is compared in the same locale the
        // screen used.
        assertEquals(activity.getString(title), toolbar.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The playlist entry is expanded into the two tracks the stand-in lists.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out at; createBitmap throws if the
        // width or height is zero, so a screen that was never laid out fails here.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // A relative path, so it is resolved against the working directory the tests run in;
        // mkdirs returns false when the folder already exists, and that result is ignored.
        File dir = new File("target/screens");
        dir.mkdirs();
        // One file per screen, named from the class, such as Radio243949.png, and replaced on
        // every run.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
