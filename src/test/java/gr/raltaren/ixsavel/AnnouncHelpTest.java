package gr.raltaren.ixsavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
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

    SharedPreferences helpPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gr.raltaren.ixsavel", 0);
    }

    AnnouncAdapter announcements() {
        return (AnnouncAdapter) ((ViewPager) activity.findViewById(R.id.announc_pager)).getAdapter();
    }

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

        System.getProperties().remove("ixsavel.backend");
        activity.getPreferences(0).edit().putString("news_json", "[{\"title\":\"Αποθηκευμένη\",\"body\":\"-\",\"date\":\"-\"}]").commit();
        tapMenu(8);
        tapMenu(7);
        assertEquals(1, announcements().getCount());
        assertEquals("Αποθηκευμένη", announcements().data.getJSONObject(0).getString("title"));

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
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, sb.getMax());
        assertEquals(View.GONE, help.findViewById(R.id.checkBox).getVisibility());

        Menu menu = new PopupMenu(help, sb).getMenu();
        help.onCreateOptionsMenu(menu);
        help.onOptionsItemSelected(menu.findItem(R.id.help_menu3));
        assertEquals("Ημερολόγιο Κυνηγού", help.getTitle().toString());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, sb.getMax());

        helpPrefs().edit().putString("display_help_1", "ok").commit();
        help.onOptionsItemSelected(menu.findItem(R.id.help_menu_clear));
        assertEquals("-", helpPrefs().getString("display_help_1", null));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticHelpUntilDontShowAgain() {
        start();
        tapMenu(4);
        Intent i = nextHelp();
        assertEquals(1, i.getIntExtra("HELP_ID", -1));
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, i).setup();
        assertEquals("Σημεία Ενδιαφέροντος", c.get().getTitle().toString());
        assertEquals(2, ((SeekBar) c.get().findViewById(R.id.seekBar)).getMax());
        ((CheckBox) c.get().findViewById(R.id.checkBox)).setChecked(true);
        c.pause().stop();
        assertEquals("ok", helpPrefs().getString("display_help_1", null));
        tapMenu(8);
        tapMenu(4);
        assertTrue(page() instanceof MapPOIsFragment);
        assertNull(nextHelp());
    }
}
