/*
 * Reads and writes the logbook through the shared MainActivity.db. The data is locations, dates
 * under a location, and ANIM_ID/count lines under a date. setData saves one date's lines, creating
 * the location and date rows when their ids are 0. When no line has a positive count, setData
 * deletes the date and flags a location left with no dates as 'DEL' instead of deleting it.
 * getLocations hides flagged locations, and every setData call ends with LogbookUpdater.update.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class logbook_data {

    public static class logbookLine {
        int anim_id;
        int count;
    }

    /**
     * Rows marked 'DEL' remain in the table and are filtered out only here.
     */
    public static Cursor getLocations(Activity activity) {
        return MainActivity.db.query(
                "logbook_locations",
                null,
                "SRV_STATUS != 'DEL'",
                null,
                null,
                null,
                null
        );
    }

    public static Cursor getDates(long locationID) {
        return MainActivity.db.query(
                "logbook_dates",
                null,
                "LOCATION_ID = " + locationID,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Returns an empty list when the date has no lines; the cursor is closed before returning.
     */
    public static ArrayList<logbookLine> getLines(long dateID) {
        Cursor c = MainActivity.db.query(
                "logbook_lines",
                null,
                "DATE_ID = " + dateID,
                null,
                null,
                null,
                null
        );
        ArrayList<logbookLine> arr = new ArrayList<>();
        while (c.moveToNext()) {
            logbookLine l = new logbookLine();
            l.anim_id = c.getInt(c.getColumnIndex("ANIM_ID"));
            l.count = c.getInt(c.getColumnIndex("CNT"));
            arr.add(l);
        }
        c.close();
        return arr;
    }

    /**
     * Pass 0 for location_id or date_id to create them; the possibly new ids come back as
     * {location_id, date_id}, so a later save can update instead of insert.
     */
    public static long[] setData(Activity activity, long location_id, LatLng ll, long date_id, String hdate, ArrayList<logbookLine> data) {
        // Old lines are removed first so the positive counts below replace them rather than add to
        // them.
        MainActivity.db.delete("logbook_lines", "DATE_ID = " + date_id, null);

        Boolean datafound = false;
        for (logbookLine l : data) {
            if (l.count > 0) {
                datafound = true;
            }
        }

        if (datafound) {
            // Existing locations are flagged 'UPD'; new ones keep the default 'NEW'.
            if (location_id > 0) {
                ContentValues cv = new ContentValues();
                cv.put("SRV_STATUS", "UPD");
                MainActivity.db.update("logbook_locations", cv, "ID = " + location_id, null);
            }

            if (date_id == 0) {

                // ll is read only here: location_id 0 with date_id 0 inserts a location, then a
                // date under the new id.
                if (location_id == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("LAT", ll.latitude);
                    cv.put("LNG", ll.longitude);
                    location_id = MainActivity.db.insert("logbook_locations", null, cv);
                }

                ContentValues cv = new ContentValues();
                cv.put("LOCATION_ID", location_id);
                cv.put("HDATE", hdate);
                date_id = MainActivity.db.insert("logbook_dates", null, cv);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("HDATE", hdate);
                MainActivity.db.update("logbook_dates", cv, "ID = " + date_id, null);
            }

            for (logbookLine l : data) {
                if (l.count > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("DATE_ID", date_id);
                    cv.put("ANIM_ID", l.anim_id);
                    cv.put("CNT", l.count);
                    MainActivity.db.insert("logbook_lines", null, cv);
                }
            }
        } else {
            // With all counts 0 and date_id 0 nothing is written; with date_id 7, date 7 is
            // deleted and its location is flagged 'DEL' if no dates remain.
            if (date_id > 0) {
                MainActivity.db.delete("logbook_dates", "ID = " + date_id, null);

                Cursor cdates = getDates(location_id);
                if (cdates.getCount() == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("SRV_STATUS", "DEL");
                    MainActivity.db.update("logbook_locations", cv, "ID = " + location_id, null);
                }
                cdates.close();
            }
        }

        // Called on every path, including when nothing was written.
        LogbookUpdater.update(activity);

        return new long[]{location_id, date_id};
    }


}
