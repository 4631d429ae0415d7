/*
 * Reads and writes rows of the "pois" table through the shared MainActivity.db handle. get filters
 * by parent, with special cases for -2 and -3, hides rows marked DEL, and sorts by ORD then rough
 * distance. The add and delete methods only set SRV_STATUS to NEW, UPD or DEL, then call
 * POIUpdater.update.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

public class poi_data {

    /**
     * Used only when PARENT is -3, and only if it is longer than one character.
     */
    public static String searchQuery;

    public static Cursor get(Activity activity, long PARENT, Location loc) {
        String where = "PARENT = " + PARENT;
        String[] args = null;

        if (PARENT == -2) where = "PARENT < -20";
        // With a null or one-character query, the filter stays "PARENT = -3".
        if (PARENT == -3)
            if (searchQuery != null && searchQuery.length() > 1) {
                where = "INSERT_MODE = 3 AND (TITLE LIKE ? OR CITY LIKE ? OR REGION LIKE ?)";
                args = new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%", "%" + searchQuery + "%"};
            }

        String orderby = "ORD, ID"; // Distance expressed in degrees. Wrong approximation!
        // Sums the latitude and longitude differences, so offsets of 0.1 and 0.2 rank as 0.3.
        if (loc != null)
            orderby = "ORD, ABS(LAT - " + loc.getLatitude() + ") + ABS(LNG - " + loc.getLongitude() + "),ID";
        where += " AND SRV_STATUS != 'DEL'";
        return MainActivity.db.query("pois", null, where, args, null, null, orderby);
    }

    public static void addMyPOI(Activity activity, int id, String category_id, String title, double lat, double lon) {
        ContentValues cv = new ContentValues();
        cv.put("PARENT", 4);
        cv.put("TYPE", "");
        cv.put("SUBTYPE", category_id != null ? category_id : "0");
        cv.put("TITLE", title);
        cv.put("LAT", lat);
        cv.put("LNG", lon);
        cv.put("INSERT_MODE", 4);   // 4: my pois
        cv.put("ORD", 0);
        cv.put("SRV_STATUS", id == 0 ? "NEW" : "UPD");
        // An id of 0 inserts a new row; any other id overwrites that row.
        if (id == 0) MainActivity.db.insert("pois", null, cv);
        else MainActivity.db.update("pois", cv, "ID = " + id, null);
        POIUpdater.update(activity);
    }

    public static void delMyPOI(Activity activity, int id) {
        ContentValues cv = new ContentValues();
        // The row is kept but marked DEL, which get then filters out.
        cv.put("SRV_STATUS", "DEL");
        MainActivity.db.update("pois", cv, "ID = " + id, null);
        POIUpdater.update(activity);
    }
}
