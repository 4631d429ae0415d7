/*
 * Checks the logbook rules. The edit adapter copies rows and changes counts, rows are stored in
 * the local database with a sync status, and coordinates are formatted for the server. The adapter
 * part drives the plus and minus buttons with real touch events and idles the main looper so the
 * repeats of a held button run.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

public class LogbookRulesTest extends AppTest {

    /**
     * Arguments come in pairs of animal id and count. For example, lines(1, 3, 2, 0) gives animal
     * 1 with count 3 and animal 2 with count 0.
     */
    private static ArrayList<logbook_data.logbookLine> lines(int... animCount) {
        ArrayList<logbook_data.logbookLine> r = new ArrayList<>();
        for (int i = 0; i < animCount.length; i += 2) {
            logbook_data.logbookLine l = new logbook_data.logbookLine();
            l.anim_id = animCount[i];
            l.count = animCount[i + 1];
            r.add(l);
        }
        return r;
    }

    /** Holds a plus/minus button of the one data row for ms, then lets go; returns the count shown. */
    private static String hold(LogbookEditAdapter a, ListView lv, int button, int count, long ms) {
        // The count is set before the view is built, so the button starts from it.
        a.data.get(0).count = count;
        // Position 1 is the first data row; position 0 holds the date row, as getCount of 2 for
        // one line shows.
        View b = a.getView(1, null, lv).findViewById(button);
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling three seconds after release lets any pending repeat or delayed update finish
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ((TextView) a.getView(1, null, lv).findViewById(R.id.plusminus_txt)).getText().toString();
    }

    @Test
    public void editAdapter() {
        // copyData keeps only lines with a positive count, so counts 3, 0 and -1 leave one line.
        // That line is a separate object: editing the copy leaves the input at 3.
        ArrayList<logbook_data.logbookLine> in = lines(1, 3, 2, 0, 3, -1);
        ArrayList<logbook_data.logbookLine> out = LogbookEditAdapter.copyData(in);
        assertEquals(1, out.size());
        assertNotSame(in.get(0), out.get(0));
        out.get(0).count = 7;
        assertEquals(3, in.get(0).count);
        assertEquals(1, out.get(0).anim_id);

        LogbookEditAdapter a = new LogbookEditAdapter();
        a.data = lines(5, 0);
        ListView lv = new ListView(RuntimeEnvironment.getApplication());
        // Holding plus for 1.5 s from 5 ends at 8, and from 98 it stops at 99. Holding minus from
        // 1 ends at 0, and a tap on -4 shows 0. Shown counts therefore stay within 0 to 99.
        assertEquals("8", hold(a, lv, R.id.plusButton, 5, 1500));
        assertEquals("99", hold(a, lv, R.id.plusButton, 98, 1500));
        assertEquals("0", hold(a, lv, R.id.minusButton, 1, 1500));
        assertEquals("0", hold(a, lv, R.id.minusButton, -4, 0));
        // Read-only mode keeps the header and data rows but hides the buttons.
        a.readonly = true;
        assertEquals(2, a.getCount());
        assertEquals(View.GONE, a.getView(1, null, lv).findViewById(R.id.plusButton).getVisibility());
    }

    @Test
    public void setDataAndFormat() {
        MainActivity.db = new db(RuntimeEnvironment.getApplication()).getWritableDatabase();
        LogbookUpdater.updating = true; // keeps the sender away from the rows under test
        LatLng ll = new LatLng(38.5, 23.25);
        // With location 0 and date 0, setData inserts a new location, date and lines and returns
        // their ids. The zero-count line for animal 2 is not stored, and the location starts as
        // NEW.
        long[] ids = logbook_data.setData(null, 0, ll, 0, "01/10/2023", lines(1, 2, 2, 0));
        long loc = ids[0], d1 = ids[1];
        assertEquals("38.5|23.25|NEW;", LogbookTest.row("SELECT LAT, LNG, SRV_STATUS FROM logbook_locations"));
        assertEquals(loc + "|01/10/2023;", LogbookTest.row("SELECT LOCATION_ID, HDATE FROM logbook_dates"));
        assertEquals(d1 + "|1|2;", LogbookTest.row("SELECT DATE_ID, ANIM_ID, CNT FROM logbook_lines"));

        // The location is marked OK first so the test can show that editing a synced location
        // turns it to UPD. The same ids are reused and the date and line are replaced.
        MainActivity.db.execSQL("UPDATE logbook_locations SET SRV_STATUS = 'OK'");
        ids = logbook_data.setData(null, loc, ll, d1, "02/10/2023", lines(1, 3));
        assertEquals(loc + "," + d1, ids[0] + "," + ids[1]);
        assertEquals("UPD;", LogbookTest.row("SELECT SRV_STATUS FROM logbook_locations"));
        assertEquals("02/10/2023;", LogbookTest.row("SELECT HDATE FROM logbook_dates"));
        assertEquals("1|3;", LogbookTest.row("SELECT ANIM_ID, CNT FROM logbook_lines"));

        // Adding a date and then emptying it removes that date but leaves the location OK while
        // another date remains. Emptying the last date marks the location DEL and removes its
        // dates and lines.
        long d2 = logbook_data.setData(null, loc, ll, 0, "03/10/2023", lines(4, 1))[1];
        MainActivity.db.execSQL("UPDATE logbook_locations SET SRV_STATUS = 'OK'");
        logbook_data.setData(null, loc, ll, d2, "03/10/2023", lines(4, 0));
        assertEquals("OK;", LogbookTest.row("SELECT SRV_STATUS FROM logbook_locations"));
        assertEquals(d1 + ";", LogbookTest.row("SELECT ID FROM logbook_dates"));
        logbook_data.setData(null, loc, ll, d1, "02/10/2023", lines());
        assertEquals("DEL;", LogbookTest.row("SELECT SRV_STATUS FROM logbook_locations"));
        assertEquals("", LogbookTest.row("SELECT ID FROM logbook_dates") + LogbookTest.row("SELECT ID FROM logbook_lines"));

        // formatLatLng returns a fixed 13 characters. 38 gets ten decimals, a longer fraction is
        // cut to ten, and -38.5 gets nine because the sign takes one place.
        assertEquals("38.0000000000", LogbookUpdater.formatLatLng("38"));
        assertEquals("23.1234567890", LogbookUpdater.formatLatLng("23.12345678901234"));
        assertEquals("-38.500000000", LogbookUpdater.formatLatLng("-38.5"));
    }
}
