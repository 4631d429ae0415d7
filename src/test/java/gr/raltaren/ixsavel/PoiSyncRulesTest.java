/*
 * Checks how the personal points sync merges server and local rows, and how poi_data.get filters
 * by parent, search text and deleted status. syncAndWait first writes "-" to account_poi_upd, and
 * the sync counts as done once that marker is replaced.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import gr.raltaren.ixsavel.backend.Backend;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PoiSyncRulesTest extends AppTest {

    /**
     * Local rows use parent 4 and insert mode 4, the same values the sync gives rows it creates,
     * as the query for server id 92 shows.
     */
    private long row(int srvId, String status, String title) {
        ContentValues cv = new ContentValues();
        cv.put("PARENT", 4);
        cv.put("SUBTYPE", "2");
        cv.put("TITLE", title);
        cv.put("LAT", 38.04);
        cv.put("LNG", 23.74);
        cv.put("INSERT_MODE", 4);
        cv.put("ORD", 0);
        cv.put("SRV_STATUS", status);
        cv.put("SRV_ID", srvId);
        return MainActivity.db.insert("pois", null, cv);
    }

    private void serverPoi(int id, String title) {
        Backend.Entry e = new Backend.Entry();
        e.id = id; e.owner = "hunter@example.gr"; e.lat = "38.04"; e.lng = "23.74"; e.subtype = "2"; e.title = title;
        backend.myPois.add(e);
    }

    private String title(Object where) {
        try (Cursor c = MainActivity.db.rawQuery("SELECT TITLE FROM pois WHERE " + where, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Polls for up to 300 settles. If the sync never writes, "-" is returned.
     */
    private String syncAndWait(String upd) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("account_poi_upd", "-").commit();
        POIUpdater.sync(activity, upd);
        for (int i = 0; i < 300 && prefs.getString("account_poi_upd", "").equals("-"); i++) settle();
        return prefs.getString("account_poi_upd", "");
    }

    private List<Long> ids(long parent) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = poi_data.get(activity, parent, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    @Test
    public void syncReconcilesWithServer() {
        start();
        backend.devices.put(MainActivity.UAID, "hunter@example.gr");
        // One row per case: an OK row whose server copy holds another title (id 2), an OK row the
        // server no longer has (90), a locally changed UPD row (91) and a never-sent NEW row (0).
        long changed = row(2, "OK", "παλιό");
        long gone = row(90, "OK", "διαγραμμένο");
        long pending = row(91, "UPD", "τοπικό");
        long unsent = row(0, "NEW", "νέο");
        serverPoi(91, "του διακομιστή");
        serverPoi(92, "Νέο: σημείο");

        // After the sync the OK row takes the server title and the OK row missing on the server is
        // deleted. The UPD and NEW rows keep their local text, and server id 92 is added as a new
        // OK row.
        assertEquals("5", syncAndWait("5"));
        assertEquals("Καλύβα στο ρέμα", title("ID = " + changed));
        assertNull(title("ID = " + gone));
        assertEquals("τοπικό", title("ID = " + pending));
        assertEquals("νέο", title("ID = " + unsent));
        assertEquals("Νέο: σημείο", title("SRV_ID = 92 AND PARENT = 4 AND INSERT_MODE = 4 AND SRV_STATUS = 'OK'"));

        System.getProperties().remove("ixsavel.backend"); // the back end is unreachable
        // A failed sync stores "0" and leaves local edits as they were.
        assertEquals("0", syncAndWait("6"));
        assertEquals("τοπικό", title("ID = " + pending));
    }

    @Test
    public void getSelectsWardensSearchAndHidesDeleted() {
        start();
        // Parent -2 returns the fixed rows 31 to 35.
        assertEquals(List.of(31L, 32L, 33L, 34L, 35L), ids(-2));

        // Parent -3 is a search. With no query, or with "Α", it returns nothing. A place name
        // matches one row, and a region or office name can match several.
        assertEquals(List.of(), ids(-3));
        poi_data.searchQuery = "Α";
        assertEquals(List.of(), ids(-3));
        poi_data.searchQuery = "Αθήνα";
        List<Long> athens = ids(-3);
        assertEquals(1, athens.size());
        assertEquals("Κυνηγετικός Σύλλογος Αθηνών", title("ID = " + athens.get(0)));
        poi_data.searchQuery = "Αττική";
        assertEquals(3, ids(-3).size());
        poi_data.searchQuery = "Δασαρχείο";
        assertEquals(1, ids(-3).size());

        // Rows marked DEL drop out of both the parent 1 listing and the search results.
        MainActivity.db.execSQL("UPDATE pois SET SRV_STATUS = 'DEL' WHERE ID IN (12, " + athens.get(0) + ")");
        assertEquals(List.of(11L, 13L), ids(1));
        poi_data.searchQuery = "Αττική";
        assertEquals(2, ids(-3).size());
    }
}
