/*
 * Robolectric tests of the announcements page (menu entry 7) and of the help screens. They check
 * that news comes from the back end and is cached under "news_json", and that the cache and then a
 * built-in item stand in when the back end is gone. They also check that help topics switch
 * through the options menu, that both screens survive a recreate, and that automatic help stops
 * once its checkbox is ticked.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AnnouncHelpTest extends AppTest {

    /**
     * Help choices live in an app-wide preferences file named after the package, apart from the
     * activity's own file that holds news_json.
     */
    SharedPreferences helpPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gr.raltaren.ixsavel", 0);
    }

    AnnouncAdapter announcements() {
        return (AnnouncAdapter) ((ViewPager) activity.findViewById(R.id.announc_pager)).getAdapter();
    }

    /**
     * Drains the started-activity queue, skipping anything other than HelpActivity; since drained
     * intents are gone, a later call sees only intents started after this one.
     */
    Intent nextHelp() {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(HelpActivity.class.getName())) return i;
        return null;
    }

    @Test
    public void announcementsFromServerOrStored() throws Exception {
        start();
        tapMenu(7);
        assertEquals(backend.announcements.length(), announcements().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loader).getVisibility());
        assertEquals(backend.announcements.toString(), new JSONArray(activity.getPreferences(0).getString("news_json", "")).toString());

        // A request that returns after the page was left still stores the news, and leaves the view.
        AnnouncFragment.LoadData late = ((AnnouncFragment) page()).new LoadData();
        tapMenu(8);
        // The cache is cleared first, so the following assertion proves the late result wrote it.
        activity.getPreferences(0).edit().remove("news_json").commit();
        late.onPostExecute(late.doInBackground());
        assertEquals(backend.announcements.toString(), new JSONArray(activity.getPreferences(0).getString("news_json", "")).toString());

        // Once the property is removed, the page is expected to show the stored list instead of
        // the back end's.
        System.getProperties().remove("ixsavel.backend");
        activity.getPreferences(0).edit().putString("news_json", "[{\"title\":\"Αποθηκευμένη\",\"body\":\"-\",\"date\":\"-\"}]").commit();
        // Leaving and reopening page 7 creates a fresh page, which loads again.
        tapMenu(8);
        tapMenu(7);
        assertEquals(1, announcements().getCount());
        assertEquals("Αποθηκευμένη", announcements().data.getJSONObject(0).getString("title"));

        // With neither back end nor cache, the page falls back to a built-in list, whose first
        // title is checked.
        activity.getPreferences(0).edit().remove("news_json").commit();
        tapMenu(8);
        tapMenu(7);
        assertEquals("Καλώς ήρθατε στο ixsavel", announcements().data.getJSONObject(0).getString("title"));
    }

    @Test
    public void helpTopicsAndMenu() {
        start();
        tapMenu(10);
        activity.findViewById(R.id.helpbutton).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextHelp()).setup().get();
        ViewPager pager = help.findViewById(R.id.help_pager);
        SeekBar sb = help.findViewById(R.id.seekBar);
        assertEquals("Ρυθμίσεις Κυνηγιού", help.getTitle().toString());
        // The seek bar's maximum is the page count minus one: 3 pages give 2 here, and 2 pages
        // give 1 after the topic switch.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, sb.getMax());
        // Help opened from the button has no checkbox.
        assertEquals(View.GONE, help.findViewById(R.id.checkBox).getVisibility());

        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, as the test has no
        // action bar to ask.
        Menu menu = new PopupMenu(help, sb).getMenu();
        help.onCreateOptionsMenu(menu);
        help.onOptionsItemSelected(menu.findItem(R.id.help_menu3));
        assertEquals("Ημερολόγιο Κυνηγού", help.getTitle().toString());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, sb.getMax());

        // Clearing resets a stored choice to "-" and reports it with a toast.
        helpPrefs().edit().putString("display_help_1", "ok").commit();
        help.onOptionsItemSelected(menu.findItem(R.id.help_menu_clear));
        assertEquals("-", helpPrefs().getString("display_help_1", null));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesSurviveARestart() {
        // HELP_ID 1 picks a topic; after recreate the WebView must still hold the rendered page
        // with its h3 heading.
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("HELP_ID", 1)).setup();
        c.recreate();
        WebView wv = c.get().findViewById(R.id.webview);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("<h3>"));

        // The launch carries a news_id extra, and after a recreate the announcements pager must
        // still hold every back-end item.
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("news_id", "12")).setup();
        activity = m.get();
        run(1000);
        m.recreate();
        activity = m.get();
        run(1000);
        assertEquals(backend.announcements.length(), announcements().getCount());
    }

    @Test
    public void automaticHelpUntilDontShowAgain() {
        start();
        // The first visit to page 4 starts help topic 1 by itself.
        tapMenu(4);
        Intent i = nextHelp();
        assertEquals(1, i.getIntExtra("HELP_ID", -1));
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, i).setup();
        assertEquals("Σημεία Ενδιαφέροντος", c.get().getTitle().toString());
        assertEquals(2, ((SeekBar) c.get().findViewById(R.id.seekBar)).getMax());
        ((CheckBox) c.get().findViewById(R.id.checkBox)).setChecked(true);
        // The checkbox choice is saved as "ok" when the help activity pauses and stops.
        c.pause().stop();
        assertEquals("ok", helpPrefs().getString("display_help_1", null));
        tapMenu(8);
        tapMenu(4);
        // On the second visit the page still opens, but no help intent is started.
        assertTrue(page() instanceof MapPOIsFragment);
        assertNull(nextHelp());
    }
}
