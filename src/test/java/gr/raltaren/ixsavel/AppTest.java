package gr.raltaren.ixsavel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.squareup.picasso.PicassoProvider;

import gr.raltaren.ixsavel.backend.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the job tests: a fresh back end, Picasso's provider and the process statics
 * a new process would start with; helpers to start the app, let it run and use its menu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected MainActivity activity;

    @Before
    public void host() {
        // Animations off, as on a device set up for UI tests: app time moves only when a test says.
        ValueAnimator.setDurationScale(0f);
        // Each test gets a fresh back end, so one test's changes to it do not reach the next.
        backend = Backend.install();
        Robolectric.setupContentProvider(PicassoProvider.class);
        BillingClient.resetPurchasesForTest();
        // These statics outlive an activity in the test JVM. Without the reset, a deep link,
        // purchase client, back state or running update would carry over into the next test.
        MainActivity.deepLinkRegKey = null;
        MainActivity.iab = null;
        MainActivity.isBack = false;
        DataUpdater.alert = null;
        POIUpdater.updating = false;
        LogbookUpdater.updating = false;
        poi_data.searchQuery = null;
    }

    /**
     * Launches MainActivity as Android's launcher does and lets it run 3 s: the first page loads
     * and the data check (licence check included) answers.
     */
    protected MainActivity start() {
        // The intent matches a launcher start, as a user would open the app.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        run(3000);
        return activity;
    }

    /**
     * Starts as after an activation on an earlier run (this season's key stored) and lets 500 ms
     * pass: the map page is up and the data check, due 1 s after each loadPage, has not yet sent
     * the key to the licence check, which refuses it and relocks the app. A test of a page for
     * activated users stays in that second (tapMenu starts a new one).
     */
    protected MainActivity startActivated() {
        storeKey("activKey", "ABC-123");
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        run(500);
        return activity;
    }

    /** Lets app time pass on the main looper while background tasks finish on their threads. */
    protected void run(long millis) {
        // Time moves in 100 ms steps, settling after each, so results posted mid-way are handled
        // at their time. run(250) moves 300 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Waits for background tasks and runs what they post, without moving the clock. */
    protected void settle() {
        // Five idle-and-sleep rounds give background threads about 50 ms to post. The last idle
        // runs whatever they posted.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work until done holds, without moving app time; fails if it never does. */
    protected void waitFor(BooleanSupplier done) {
        // Up to 300 settles of about 50 ms each, roughly 15 s of wall time, before the assert
        // fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) settle();
        assertTrue(done.getAsBoolean());
    }

    /** Draws frames for half a second as a screen would (the drawer slides on draw), then reads the drawer. */
    protected boolean drawerOpen() {
        DrawerLayout d = activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 20; i++) {
            // computeScroll moves the drawer's scroller; 20 frames of 25 ms make 500 ms.
            d.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        return d.isDrawerOpen(Gravity.START);
    }

    /** Taps a drawer menu entry as the user does, then lets the page load (500 ms). */
    protected void tapMenu(int index) {
        menuEntry(index).performClick();
        run(500);
    }

    /** The drawer's menu entry for a page, as MenuAdapter3 binds it. */
    protected View menuEntry(int index) {
        RecyclerView menu = activity.findViewById(R.id.menu_view);
        MenuAdapter3 adapter = (MenuAdapter3) menu.getAdapter();
        // A fresh holder bound like a shown row, so the click runs the adapter's own listener even
        // when the row is not laid out.
        MenuAdapter3.ViewHolder holder = adapter.createViewHolder(menu, 0);
        adapter.bindViewHolder(holder, index);
        return holder.itemView;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page() {
        // Pages are added under the tag "MAIN".
        return (T) activity.getSupportFragmentManager().findFragmentByTag("MAIN");
    }

    protected void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Stores an activation key for this season as a past activation would have. */
    protected void storeKey(String pref, String key) {
        // MONTH is zero-based, so from August on the season ends next year. E.g. September 2025
        // gives activKey_2026, and March 2025 gives activKey_2025.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString(pref + "_" + (java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) > 6
                        ? java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1
                        : java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), key).commit();
    }
}
