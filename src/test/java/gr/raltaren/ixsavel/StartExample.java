/*
 * Starts MainActivity once from a launcher intent and drives the main looper for about five
 * seconds of simulated time. It then prints the action bar title, the class of the fragment tagged
 * MAIN and the state of each menu entry, and renders the decor view to a PNG. Native graphics mode
 * makes root.draw produce real pixels for that file.
 */
package gr.raltaren.ixsavel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import gr.raltaren.ixsavel.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part (back-end stand-ins, Picasso's provider, the launcher's intent),
 * lets the app run a few seconds, prints its first screen and writes target/start.png.
 * Run with: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // These are set up before buildActivity(...).setup() runs the activity's lifecycle.
        Backend.install();
        Robolectric.setupContentProvider(PicassoProvider.class);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Fifty rounds of 100 ms of looper time give five simulated seconds. The 20 ms real sleeps
        // let background threads post their results in between.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("MAIN");
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.action_bar_title)).getText());
        System.out.println("Page:  " + (page == null ? "none" : page.getClass().getSimpleName()));
        RecyclerView menu = activity.findViewById(R.id.menu_view);
        MenuAdapter3 adapter = (MenuAdapter3) menu.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each position, so entries not laid out on screen are
            // still reported.
            MenuAdapter3.ViewHolder h = adapter.createViewHolder(menu, 0);
            adapter.bindViewHolder(h, i);
            // An entry is "hidden" when not visible, "dimmed" when its alpha is below 1, and
            // "shown" otherwise.
            String state = h.itemView.getVisibility() != View.VISIBLE ? "hidden"
                    : h.itemView.getAlpha() < 1f ? "dimmed" : "shown";
            System.out.println("Menu " + i + ": " + MenuAdapter3.titles[i].replace("\n", " ") + " (" + state + ")");
        }

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out to a nonzero size.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path resolves against the working directory, and writing fails if target
        // does not exist there.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
