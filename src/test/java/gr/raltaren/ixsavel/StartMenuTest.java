/*
 * Launches the app's main activity under the AppTest harness and checks three things: which page
 * opens first, how the side menu behaves before activation, and how the menu button and back key
 * work the side drawer. The start page depends on the stored keys, a news_id extra and activation
 * links. Each test restarts the activity, so the asserts describe the newest start only.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;


public class StartMenuTest extends AppTest {

    /**
     * Reads the action bar heading, so tests can check the Greek title that goes with the page
     * just opened.
     */
    private String title() {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
    }

    @Test
    public void startPageFollowsKeysAndIntents() {
        start();
        assertTrue(page() instanceof RegisterFragment);
        // A bare VIEW intent, and an activate link with no key query, both leave the registration
        // page in place and set no deep-link key.
        start(new Intent(Intent.ACTION_VIEW));
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/activate")));
        assertTrue(page() instanceof RegisterFragment);
        assertNull(MainActivity.deepLinkRegKey);

        // A news_id extra on a MAIN intent opens the announcements page instead.
        start(new Intent(Intent.ACTION_MAIN).putExtra("news_id", "12"));
        assertTrue(page() instanceof AnnouncFragment);
        assertEquals("ΑΝΑΚΟΙΝΩΣΕΙΣ", title());

        // With a stored turtledoveKey the start page changes, and menu entry 2 shows while entry 3
        // stays hidden.
        storeKey("turtledoveKey", "R-123");
        start();
        assertTrue(page() instanceof TurtledoveFragment);
        assertEquals(View.VISIBLE, menuEntry(2).getVisibility());
        assertEquals(View.GONE, menuEntry(3).getVisibility());

        // A key query on the activate link beats the stored key: registration opens with KEY-42
        // already typed into reg_code.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/activate?key=KEY-42")));
        assertTrue(page() instanceof RegisterFragment);
        assertEquals("KEY-42", MainActivity.deepLinkRegKey);
        assertEquals("KEY-42", ((TextView) activity.findViewById(R.id.reg_code)).getText().toString());

        startActivated();
        assertTrue(page() instanceof RestrAreasFragment);
        assertEquals(View.GONE, menuEntry(0).getVisibility());
    }

    @Test
    public void menuOpensFreePagesOnly() {
        start();
        assertEquals(View.GONE, menuEntry(2).getVisibility());
        assertEquals(View.GONE, menuEntry(3).getVisibility());
        View map = menuEntry(1);
        // Before activation entry 1 is dimmed to alpha 0.3, and tapping it opens registration
        // rather than its own page.
        assertEquals(0.3f, map.getAlpha(), 0.001);
        map.performClick();
        run(500);
        assertTrue(page() instanceof RegisterFragment);
        assertEquals("ΕΝΕΡΓΟΠΟΙΗΣΗ", title());

        menuEntry(10).performClick();
        // The main frame is at alpha 0 right after the tap and back at 1 once InfoFragment is
        // shown.
        assertEquals(0f, activity.findViewById(R.id.main_frame).getAlpha(), 0.001);
        run(500);
        assertTrue(page() instanceof InfoFragment);
        assertEquals(1f, activity.findViewById(R.id.main_frame).getAlpha(), 0.001);
        assertEquals("ΠΛΗΡΟΦΟΡΙΕΣ", title());

        // The grid version of the menu opens its tapped row's page too.
        MenuAdapter2 grid = new MenuAdapter2(activity);
        // The row is created with view type 0 under menu_view and bound to position 7, which is
        // the announcements row.
        MenuAdapter2.ViewHolder row = grid.createViewHolder(activity.findViewById(R.id.menu_view), 0);
        grid.bindViewHolder(row, 7);
        row.itemView.performClick();
        run(500);
        assertTrue(page() instanceof AnnouncFragment);
    }

    @Test
    public void menuButtonAndBackOpenTheDrawer() {
        start();
        assertFalse(drawerOpen());
        activity.findViewById(R.id.rightbutton).performClick();
        assertTrue(drawerOpen());

        // Opening a page from the menu closes the drawer; back then reopens the drawer and keeps
        // the info page.
        tapMenu(10);
        assertFalse(drawerOpen());
        activity.onBackPressed();
        assertTrue(drawerOpen());
        assertTrue(page() instanceof InfoFragment);
    }
}
