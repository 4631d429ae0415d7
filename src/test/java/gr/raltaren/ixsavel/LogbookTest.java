/*
 * Exercises the logbook page end to end: place a marker, pick an animal, set counts and a date,
 * save, then view, edit and delete the same entry. A second test downloads entries from the back
 * end for a linked account. Saves go to the local tables logbook_locations, logbook_dates and
 * logbook_lines and are then sent to the back end. The test knows a save is done when the
 * account_log_upd preference changes, and compares that value with the version the back end holds.
 * The footer button steps the page through its states, and each press is checked by the label it
 * shows next.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import gr.raltaren.ixsavel.backend.Backend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


public class LogbookTest extends AppTest {

    /**
     * This is the last sync version stored on the device, read as "0" until a sync writes one.
     */
    private String logUpd() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("account_log_upd", "0").trim();
    }

    /** Waits for the save to reach the back end and the sync after it, and checks the version kept. */
    private void synced(String prev) {
        waitFor(() -> !logUpd().equals(prev));
        // The new value must equal the version the back end holds for this device.
        assertEquals("" + backend.logUpd.get(MainActivity.UAID), logUpd());
    }

    /**
     * Joins the columns of each row with | and ends each row with ;. For example, one row of three
     * columns gives "38.5|23.25|NEW;", and no rows give an empty string. LogbookRulesTest uses it
     * as well.
     */
    static String row(String sql) {
        Cursor c = MainActivity.db.rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "|" : "").append(c.getString(i));
            s.append(";");
        }
        c.close();
        return s.toString();
    }

    /**
     * Clicks the footer button, lets the UI settle and checks the label it now shows, which names
     * the next step.
     */
    private void footer(String next) {
        activity.findViewById(R.id.footerButton1).performClick();
        settle();
        assertEquals(next, ((TextView) activity.findViewById(R.id.footerButton1_txt)).getText().toString());
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private String shown(int id, int row, int text) {
        return ((TextView) list(id).getAdapter().getView(row, null, list(id)).findViewById(text)).getText().toString();
    }

    /**
     * A down and an up event with no idle between them make one tap on a button of row 1 of the
     * edit list.
     */
    private void press(int button) {
        View b = list(R.id.detailsEditList).getAdapter().getView(1, null, list(R.id.detailsEditList)).findViewById(button);
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private Marker marker() {
        LogbookFragment f = page();
        // Fails unless exactly one marker is on the map.
        assertEquals(1, f.mMap.getMarkers().size());
        return f.mMap.getMarkers().get(0);
    }

    private Backend.Entry entry() {
        // Returns the first back-end entry owned by this device, or null once it has been deleted.
        for (Backend.Entry e : backend.logbook) if (e.owner.equals(MainActivity.UAID)) return e;
        return null;
    }

    @Test
    public void placeSaveViewEditDelete() {
        startActivated();
        tapMenu(6);
        LogbookFragment f = page();
        assertNotNull(f.mMap);

        // The first footer click enters placing mode. Moving the camera then moves the marker to
        // the map centre.
        footer("ΕΠΙΒΕΒΑΙΩΣΗ");
        f.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.5, 22.25), 10));
        settle();
        assertEquals(new LatLng(38.5, 22.25), marker().getPosition());
        footer("");
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Grid item 4 is stored on the server as animal id 5, as the "5-2" below shows. Two plus
        // taps and one minus tap leave 2.
        grid.performItemClick(null, 4, grid.getAdapter().getItemId(4));
        settle();
        assertEquals("ΑΠΟΘΗΚΕΥΣΗ", ((TextView) activity.findViewById(R.id.footerButton1_txt)).getText().toString());
        assertTrue(shown(R.id.detailsEditList, 1, R.id.title).startsWith("Λαγός"));
        press(R.id.plusButton);
        press(R.id.plusButton);
        press(R.id.minusButton);
        assertEquals("2", shown(R.id.detailsEditList, 1, R.id.plusminus_txt));

        list(R.id.detailsEditList).performItemClick(null, 0, -1);
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 10 appears as 11 in the day/month/year row
        // and goes to the server in year-month-day form.
        dlg.updateDate(2023, 10, 5);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("05/11/2023", shown(R.id.detailsEditList, 0, R.id.title));

        footer("ΝΕΑ ΤΟΠΟΘΕΣΙΑ");
        // On the first save the stored version leaves "0", the location becomes OK with the server
        // id, and the server keeps the animals as id-count.
        synced("0");
        Backend.Entry e = entry();
        assertEquals("2023-11-05", e.date);
        assertEquals("5-2", e.animals);
        assertEquals("38.5|22.25|OK|" + e.id + ";", row("SELECT LAT, LNG, SRV_STATUS, SRV_ID FROM logbook_locations"));
        assertEquals("05/11/2023;", row("SELECT HDATE FROM logbook_dates"));
        assertEquals("5|2;", row("SELECT ANIM_ID, CNT FROM logbook_lines"));

        Marker m = marker();
        assertEquals(Integer.parseInt(row("SELECT ID FROM logbook_locations").replace(";", "")), m.getTag());
        // Clicking the marker opens the view state, whose footer offers editing and whose list
        // shows the saved date and count.
        f.mMap.clickMarker(m);
        settle();
        assertEquals("ΜΕΤΑΒΟΛΗ", ((TextView) activity.findViewById(R.id.footerButton1_txt)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailsInner1).getVisibility());
        assertEquals("05/11/2023", shown(R.id.detailsViewList, 0, R.id.title));
        assertEquals("2", shown(R.id.detailsViewList, 1, R.id.plusminus_txt));

        footer("ΑΠΟΘΗΚΕΥΣΗ");
        press(R.id.plusButton);
        // The version is taken before saving so synced waits for a newer one.
        String upd = logUpd();
        footer("ΝΕΑ ΤΟΠΟΘΕΣΙΑ");
        synced(upd);
        assertEquals("5-3", entry().animals);
        assertEquals("5|3;", row("SELECT ANIM_ID, CNT FROM logbook_lines"));

        f.mMap.clickMarker(marker());
        settle();
        footer("ΑΠΟΘΗΚΕΥΣΗ");
        // Three minus taps from 3 leave 0. Saving an empty entry deletes it on the back end and
        // locally and removes the marker.
        for (int i = 0; i < 3; i++) press(R.id.minusButton);
        upd = logUpd();
        footer("ΝΕΑ ΤΟΠΟΘΕΣΙΑ");
        synced(upd);
        assertEquals(null, entry());
        assertEquals("", row("SELECT ID FROM logbook_locations") + row("SELECT ID FROM logbook_dates"));
        assertEquals(0, f.mMap.getMarkers().size());
    }

    @Test
    public void syncWithAccount() {
        // A fixed device id is linked to an account before start, so the sync at start-up
        // downloads that account's entries.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString("UAID", "t5-device-0001").commit();
        backend.devices.put("t5-device-0001", "hunter@example.gr");
        start();
        // Here the stored version is the account's, not the device's.
        waitFor(() -> logUpd().equals("" + backend.logUpd.get("hunter@example.gr")));
        Backend.Entry e = backend.logbook.get(0);
        assertEquals("38.05|23.75|OK|" + e.id + ";", row("SELECT LAT, LNG, SRV_STATUS, SRV_ID FROM logbook_locations"));
        assertEquals("15/10/2023;", row("SELECT HDATE FROM logbook_dates"));
        // getAnimals joins a date's lines as id-count pairs separated by _.
        assertEquals("1-2_16-1", LogbookUpdater.getAnimals(Long.parseLong(row("SELECT ID FROM logbook_dates").replace(";", ""))));

        // Three changes are set up: a new date and count on the server entry, a local OK row whose
        // server id the server lacks, and an unsent local row inserted without a status, which
        // reads back as NEW. Sync takes the server's values, drops the orphaned OK row and keeps
        // the NEW row.
        e.date = "2023-10-20";
        e.animals = "1-5";
        MainActivity.db.execSQL("INSERT INTO logbook_locations (LAT, LNG, SRV_STATUS, SRV_ID) VALUES (39, 22, 'OK', 999)");
        MainActivity.db.execSQL("INSERT INTO logbook_dates (LOCATION_ID, HDATE) VALUES (last_insert_rowid(), '01/10/2023')");
        MainActivity.db.execSQL("INSERT INTO logbook_lines (DATE_ID, ANIM_ID, CNT) VALUES (last_insert_rowid(), 3, 1)");
        MainActivity.db.execSQL("INSERT INTO logbook_locations (LAT, LNG) VALUES (40, 21)");
        // sync is given the version to store when it finishes, and the wait ends when that version
        // appears.
        LogbookUpdater.sync(activity, "42");
        waitFor(() -> logUpd().equals("42"));
        assertEquals("38.05|OK;40|NEW;", row("SELECT LAT, SRV_STATUS FROM logbook_locations"));
        assertEquals("20/10/2023;", row("SELECT HDATE FROM logbook_dates"));
        assertEquals("1|5;", row("SELECT ANIM_ID, CNT FROM logbook_lines"));

        // Lines with no animal counts, changed or new
        e.animals = "";
        Backend.Entry n = new Backend.Entry();
        n.id = 998;
        n.owner = "hunter@example.gr";
        n.lat = "39.5";
        n.lng = "22.5";
        n.date = "2023-10-21";
        n.animals = "";
        backend.logbook.add(n);
        // Empty animal strings still keep or create the dates but leave no lines at all.
        LogbookUpdater.sync(activity, "43");
        waitFor(() -> logUpd().equals("43"));
        assertEquals("38.05|OK;40|NEW;39.5|OK;", row("SELECT LAT, SRV_STATUS FROM logbook_locations"));
        assertEquals("20/10/2023;21/10/2023;", row("SELECT HDATE FROM logbook_dates"));
        assertEquals("", row("SELECT ANIM_ID, CNT FROM logbook_lines"));
    }
}
