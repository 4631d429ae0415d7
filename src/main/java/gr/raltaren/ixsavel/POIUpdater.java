/*
 * Keeps locally stored points of interest in step with a server through two background passes over
 * the "pois" table. update pushes each row with INSERT_MODE 4 whose SRV_STATUS is not OK. If any
 * reply carried a new revision value, it then starts sync. sync downloads the server's list and
 * updates, deletes or inserts local rows to match it, then saves that value in default shared
 * preferences. Both tasks share the static callActivity, and the static updating flag keeps a
 * second update from starting while one runs.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class POIUpdater {

    /**
     * Set by update and sync; sync's onPostExecute reads it to reach the application preferences,
     * so it must be assigned before a task is executed.
     */
    static Activity callActivity;
    static boolean updating = false;

    public static void update(Activity a) {

        // A call made while a push is running is dropped rather than queued; the flag is cleared
        // again when that task finishes.
        if (updating)
            return;
        updating = true;
        callActivity = a;
        updatePOIs updateTask = new updatePOIs();
        updateTask.execute();
    }

    /**
     * poi_upd passes through the task unchanged and is stored once the download pass completes;
     * passing "-" runs the pass without storing anything.
     */
    public static void sync(Activity a, String poi_upd) {

        callActivity = a;
        syncPOIs syncTask = new syncPOIs();
        syncTask.execute(poi_upd);
    }

    static class syncPOIs extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String tag = "SOCRATES";

            Log.e(tag, "Sync pois!!!!");

            String url = "https://server.example/data/sync_poi.php?&d=" + MainActivity.UAID;

            // The reply holds one record per line: the first line must read "ok", and every later
            // line has the form srv_id:title:lat:lng:subtype.
            String[] srvlines = callHTTP.get(url).split("\n");
            if (!srvlines[0].equals("ok")) {
                return "0"; // Sync failed
            }

            // Only rows already known to the server are reconciled, since rows still marked NEW
            // have no server id to match.
            Cursor c = MainActivity.db.query("pois", null, "INSERT_MODE = 4 AND SRV_STATUS != 'NEW'", null, null, null, null);
            while (c.moveToNext()) {

                int srv_id = c.getInt(c.getColumnIndex("SRV_ID"));
                int id = c.getInt(c.getColumnIndex("ID"));
                String status = c.getString(c.getColumnIndex("SRV_STATUS"));

                String title = "";
                try {
                    // The title is URL-encoded so a colon inside it cannot add a field when lines
                    // are split on ':', and so it compares equal to the encoded title in the
                    // server line.
                    title = URLEncoder.encode(c.getString(c.getColumnIndex("TITLE")), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Built in the same shape as a server line, so a plain string comparison shows
                // whether the local row differs.
                String dbline =
                        srv_id + ":"
                                + title + ":"
                                + LogbookUpdater.formatLatLng(c.getString(c.getColumnIndex("LAT"))) + ":"
                                + LogbookUpdater.formatLatLng(c.getString(c.getColumnIndex("LNG"))) + ":"
                                + c.getString(c.getColumnIndex("SUBTYPE"));

                Boolean lineNotFound = true;

                int i = 0;
                for (String srvline : srvlines) {

                    // The trailing colon keeps id 1 from matching a line for id 12.
                    if (srvline.startsWith("" + srv_id + ":")) {

                        lineNotFound = false;

                        // A row whose status is not OK still carries a local change waiting to be
                        // sent, so the server copy does not overwrite it.
                        if (!dbline.equals(srvline) && status.equals("OK")) {

                            // Update line
                            String[] srv = srvline.split(":");
                            ContentValues cv = new ContentValues();
                            cv.put("SRV_ID", srv[0]);

                            try {
                                cv.put("TITLE", URLDecoder.decode(srv[1], "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            cv.put("LAT", srv[2]);
                            cv.put("LNG", srv[3]);
                            cv.put("SUBTYPE", srv[4]);
                            cv.put("SRV_STATUS", "OK");
                            MainActivity.db.update("pois", cv, "ID = " + id, null);

                            Log.e(tag, "Update POI line:");
                            Log.e(tag, "from:" + dbline);
                            Log.e(tag, "to  :" + srvline);
                        }
                        // Marking the line as consumed leaves only unmatched server lines for the
                        // insert loop below.
                        srvlines[i] = "-";
                    }

                    i++;
                }

                // This happens whatever the row's status, because the match above does not look at
                // it.
                if (lineNotFound) {
                    // Line was deleted in server, remove it from local DB.
                    MainActivity.db.delete("pois", "ID = " + id, null);
                    Log.e(tag, "Delete POI line:" + dbline);
                }
            }
            c.close();

            for (String srvline : srvlines) {
                // Consumed lines ("-") and the "ok" header are both shorter than six characters,
                // so only real records reach the insert; for example, "8:Cafe:37.9:23.7:2" passes.
                if (srvline.length() > 5) {
                    // Insert line
                    Log.e(tag, "Insert POI line:" + srvline);
                    String[] srv = srvline.split(":");
                    ContentValues cv = new ContentValues();
                    cv.put("SRV_ID", srv[0]);

                    try {
                        cv.put("TITLE", URLDecoder.decode(srv[1], "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    cv.put("LAT", srv[2]);
                    cv.put("LNG", srv[3]);
                    cv.put("SUBTYPE", srv[4]);
                    // New server rows get the same INSERT_MODE and an OK status, so the next sync
                    // reconciles them like the rows queried above.
                    cv.put("PARENT", 4);
                    cv.put("TYPE", "");
                    cv.put("INSERT_MODE", 4);
                    cv.put("ORD", 0);
                    cv.put("SRV_STATUS", "OK");
                    MainActivity.db.insert("pois", null, cv);
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(String poi_upd) {

            // "-" means there is no revision value to store.
            if (poi_upd.equals("-")) {
                return;
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(callActivity.getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("account_poi_upd", poi_upd);
            editor.commit();

            Log.e("SOCRATES", "End of sync pois!!!! poi_upd:" + poi_upd);
        }
    }

    static class updatePOIs extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String poi_upd = "";
            String url;

            // Rows that are not OK are pending, and their SRV_STATUS is sent as the action so the
            // server knows what to do with each one.
            Cursor c = MainActivity.db.query("pois", null, "INSERT_MODE = 4 AND SRV_STATUS != 'OK'", null, null, null, null);
            while (c.moveToNext()) {

                url = "https://server.example/data/send_poi.php?";

                url += "id=" + c.getString(c.getColumnIndex("SRV_ID"));
                url += "&action=" + c.getString(c.getColumnIndex("SRV_STATUS"));
                url += "&device=" + MainActivity.UAID;

                try {
                    url += "&title=" + URLEncoder.encode(c.getString(c.getColumnIndex("TITLE")), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                url += "&lat=" + c.getString(c.getColumnIndex("LAT"));
                url += "&lng=" + c.getString(c.getColumnIndex("LNG"));
                url += "&subtype=" + c.getString(c.getColumnIndex("SUBTYPE"));

                // The reply has the form status:srv_id:revision; for example, "ok:17:305" sets
                // SRV_ID to 17, status to OK and poi_upd to "305". Any other first field leaves
                // the row as it is for the next run.
                String[] svals = callHTTP.get(url).split(":");

                if (svals[0].equals("ok")) {
                    // Update row with srv_id
                    ContentValues cv = new ContentValues();
                    cv.put("SRV_STATUS", "OK");
                    cv.put("SRV_ID", svals[1]);
                    MainActivity.db.update("pois", cv, "ID = " + c.getString(c.getColumnIndex("ID")), null);
                    // With several rows, the revision from the last matching reply wins.
                    poi_upd = svals[2];
                }

                if (svals[0].equals("del")) {
                    // Delete row
                    MainActivity.db.delete("pois", "ID = " + c.getString(c.getColumnIndex("ID")), null);
                    poi_upd = svals[2];
                }
            }

            c.close();
            updating = false;

            return poi_upd;
        }

        @Override
        protected void onPostExecute(String poi_upd) {

            // Cleared here as well, on the main thread.
            updating = false;

            // Empty means no row got an ok or del reply, so no download pass is started.
            if (poi_upd.length() > 0) {
                sync(callActivity, poi_upd);
                Log.e("SOCRATES", "New poi_upd:" + poi_upd);
            }
        }
    }

}
