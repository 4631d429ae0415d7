/*
 * Pushes locally changed logbook locations to the server and then pulls the server's full list
 * back into the local database. update starts an updateArtemis background task. It sends each
 * location whose SRV_STATUS is not OK, together with its first date and animal counts. If any
 * reply carries a log value, onPostExecute starts sync, whose syncArtemis task reconciles local
 * rows with the server lines and then stores that value in shared preferences. The static updating
 * flag and callActivity are shared by these tasks, and getAnimals, saveAnimals and formatLatLng
 * keep the text formats on both sides identical.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

public class LogbookUpdater {
    /**
     * Set by update and cleared when updateArtemis finishes, so an update call made while a run is
     * in progress is ignored.
     */
    static boolean updating=false;
    /**
     * Last activity passed to update or sync; syncArtemis uses its application context to reach
     * shared preferences after the background work.
     */
    static Activity callActivity;

    /**
     * Joins the date's logbook lines as animal id, dash, count, separated by underscores, e.g.
     * lines (12,3) and (15,1) give "12-3_15-1"; a date with no lines gives an empty string. This
     * is the format saveAnimals parses and the server lines carry in their fifth field.
     */
    public static String getAnimals(long dateID)
    {
        //Get Animals of date

        String res="";
        for (logbook_data.logbookLine l:logbook_data.getLines(dateID)) {
            if (res!="")res+="_";
            res+=l.anim_id+"-"+l.count;
        }
        return res;
    }

    /**
     * Parses the format produced by getAnimals and inserts one logbook_lines row per pair under
     * dateID. With clearBeforeInsert true the date's existing lines are deleted first, so the new
     * list replaces them instead of adding to them.
     */
    public static void saveAnimals(long dateID,String animals,Boolean clearBeforeInsert)
    {
        // Save Animals data

        if (clearBeforeInsert)
            MainActivity.db.delete("logbook_lines","DATE_ID = " + dateID, null);
        for(String s:animals.split("_")) {
            // An empty input splits into one empty segment, which is skipped so nothing is
            // inserted; every other segment must contain a dash for vals[1] to exist.
            if (s.length()==0) continue;
            String[] vals = s.split("-");
            ContentValues cv=new ContentValues();
            cv.put("DATE_ID",dateID);
            cv.put("ANIM_ID",vals[0]);
            cv.put("CNT",vals[1]);
            MainActivity.db.insert("logbook_lines", null, cv);
        }
    }

    /**
     * Normalises a coordinate to exactly 13 characters so local values compare equal to the
     * server's lines in sync: a dot is added if missing, zeros are padded and longer values are
     * cut, e.g. "38.5" becomes "38.5000000000" and "23" becomes "23.0000000000".
     */
    public static String formatLatLng(String val)
    {
        // Ensure val has 13 characters with dot
        if (!val.contains("."))val+=".";
        return (val+"0000000000000").substring(0,13);
    }

    public static void update(Activity activity) {
        if (updating) return;
        updating=true;
        callActivity=activity;
        updateArtemis ch=new updateArtemis();
        ch.execute();
    }

    /**
     * Runs syncArtemis with log_upd, the value written to account_log_upd once reconciliation
     * completes.
     */
    public static void sync(Activity activity,String log_upd) {
        callActivity=activity;
        syncArtemis ch=new syncArtemis();
        ch.execute(log_upd);
    }

    static class updateArtemis extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String log_upd="";
            // Every location the server has not acknowledged is sent; a row left unchanged by an
            // unexpected reply is sent again on the next update.
            Cursor c = MainActivity.db.query("logbook_locations", null, "SRV_STATUS != 'OK'", null, null, null,null);
            while(c.moveToNext()) {
                Cursor dates = logbook_data.getDates(c.getInt(c.getColumnIndex("ID")));
                String[] pd = {"1", "1", "1"};
                String animals = "";
                // Only the location's first date row is used; without one the date stays 1/1/1 and
                // the animal string stays empty.
                if (dates.moveToNext()) {
                    pd = dates.getString(dates.getColumnIndex("HDATE")).split("/");
                    animals = getAnimals(dates.getLong(dates.getColumnIndex("ID")));
                }
                dates.close();
                // An HDATE that does not split into three slash-separated parts falls back to
                // 1/1/1 so the key below has three numbers. The parts are sent reversed and joined
                // by dashes, e.g. 05/03/2021 becomes 2021-03-05.
                if (pd.length!=3)pd = new String[] {"1", "1", "1"};
                String pDate="";
                if (pd.length==3)pDate= pd[2]+"-"+ pd[1]+"-"+ pd[0];

                // Check value sent along with the request
                int key =  c.getInt(c.getColumnIndex("ID"))%51* ((c.getInt(c.getColumnIndex("SRV_ID"))+1)%52) * (Integer.parseInt(pd[0]) + Integer.parseInt(pd[1]) + Integer.parseInt(pd[2])%53);

                // The key above multiplies ID mod 51, SRV_ID+1 mod 52, and the first two date
                // parts plus the third part mod 53, since % binds tighter than +; e.g. ID 10,
                // SRV_ID 0, date 5/3/2021 give 10 × 1 × (5+3+7) = 150.
                String url = "https://logbook-data.example/data/send_art.php?";
                url+="id="+c.getString(c.getColumnIndex("SRV_ID"));
                url+="&action="+c.getString(c.getColumnIndex("SRV_STATUS"));
                url+="&d="+MainActivity.UAID;
                url+="&mobid="+c.getString(c.getColumnIndex("ID"));
                url+="&date="+pDate;
                url+="&lat="+c.getString(c.getColumnIndex("LAT"));
                url+="&lng="+c.getString(c.getColumnIndex("LNG"));
                url+="&v="+animals;
                url+="&key="+key;
                Log.e("applog",url);
                // Replies are colon-separated: "ok:<server id>:<log value>" marks the row OK and
                // stores the server id, "del:…:<log value>" deletes the local location row, and
                // any other reply leaves the row as it was. The log value kept is the one from the
                // last ok or del reply.
                String[] svals = callHTTP.get(url).split(":");
                if (svals[0].equals("ok")) {
                    ContentValues cv=new ContentValues();
                    cv.put("SRV_STATUS","OK");
                    cv.put("SRV_ID",svals[1]);
                    MainActivity.db.update("logbook_locations", cv, "ID = " + c.getString(c.getColumnIndex("ID")), null);
                    log_upd=svals[2];
                }
                if (svals[0].equals("del")) {
                    MainActivity.db.delete("logbook_locations", "ID = " + c.getString(c.getColumnIndex("ID")), null);
                    log_upd=svals[2];
                }

                Log.e("APPLOG",url);
                Log.e("APPLOG",TextUtils.join(":",svals));

            }
            c.close();
            updating=false;
            return(log_upd);
        }

        @Override
        protected void onPostExecute(String log_upd) {
            updating=false;
            // An empty value means no location was accepted or deleted in this run, so no sync is
            // started.
            if (log_upd.length() >0) {
                sync(callActivity,log_upd);
                Log.e("APPLOG","New log_upd:"+log_upd);
            }
        }
    }

    /**
     * Downloads the server's list of this device's locations, one "srvId:lat:lng:date:animals"
     * line after an "ok" header, and makes the local tables match it.
     */
    static class syncArtemis extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.e("APPLOG","Sync logs!!!!");
            String url = "https://logbook-data.example/data/sync_art.php?&d="+MainActivity.UAID;


            String[] srvlines = callHTTP.get(url).split("\n");
            // If the header is not ok, the tables are left unchanged and "0" is returned, which
            // onPostExecute stores as the log value.
            if (!srvlines[0].equals("ok")) return("0");

            // Rows still NEW are skipped here; every other row is compared with the server list.
            Cursor c = MainActivity.db.query("logbook_locations", null, "SRV_STATUS != 'NEW'", null, null, null,null);
            while(c.moveToNext()) {
                int srv_id=c.getInt(c.getColumnIndex("SRV_ID"));
                int id=c.getInt(c.getColumnIndex("ID"));
                String status=c.getString(c.getColumnIndex("SRV_STATUS"));
                String s="logbook_dates";
                Cursor dates = logbook_data.getDates(id);
                String[] pd = {"1", "1", "1"};
                String animals = "";
                long date_id=0;
                if (dates.moveToNext()) {
                    date_id =dates.getLong(dates.getColumnIndex("ID"));
                    pd = dates.getString(dates.getColumnIndex("HDATE")).split("/");
                    animals = getAnimals(date_id);
                }
                dates.close();
                if (pd.length!=3)pd = new String[] {"1", "1", "1"};
                String pDate="";
                if (pd.length==3)pDate= pd[2]+"-"+ pd[1]+"-"+ pd[0];

                // Built in the server's line format with padded coordinates, so an unchanged
                // location compares equal as a whole string.
                String dbline=srv_id+":"+formatLatLng(c.getString(c.getColumnIndex("LAT")))+":"+formatLatLng(c.getString(c.getColumnIndex("LNG")))+":"+pDate+":"+animals;
                Boolean lineNotFound=true;
                int i=0;
                for(String srvline:srvlines) {
                    // The trailing colon keeps SRV_ID 1 from matching a line that starts with 12.
                    if (srvline.startsWith(""+srv_id+":")) {
                        lineNotFound=false;
                        // Only rows in status OK take the server's values; rows with any other
                        // status keep theirs but still use up the matching line. The split limit
                        // of -1 keeps a trailing empty animal field, so index 4 exists even with
                        // no animals.
                        if (!dbline.equals(srvline) && status.equals("OK")) {
                            String[] srv=srvline.split(":", -1);
                            String[] db=dbline.split(":", -1);

                            if (!srv[1].equals(db[1]) || !srv[2].equals(db[2])) {
                                ContentValues cv=new ContentValues();
                                cv.put("LAT",srv[1]);
                                cv.put("LNG",srv[2]);
                                MainActivity.db.update("logbook_locations", cv, "ID = " + id, null);
                            }
                            if (!srv[3].equals(db[3])) {
                                ContentValues cv=new ContentValues();
                                String[] hd=srv[3].split("-");
                                // Server dates are dash-separated and turned back into the slash
                                // form with the parts reversed, e.g. 2021-03-05 becomes
                                // 05/03/2021.
                                cv.put("HDATE",hd[2]+"/"+hd[1]+"/"+hd[0]);
                                MainActivity.db.update(s, cv, "ID = " + date_id, null);
                            }
                            if (!srv[4].equals(db[4])) {
                                saveAnimals(date_id,srv[4],true);
                            }
                            Log.e("APPLOG","Update line:");
                            Log.e("APPLOG","from:"+dbline);
                            Log.e("APPLOG","to  :"+srvline);
                        }
                        // Marks the server line as used so the insert pass below skips it.
                        srvlines[i]="-";
                    }
                    i++;
                }
                // A non-NEW row with no line in the server list is removed locally, its animal
                // lines and date first and then the location.
                if (lineNotFound) {
                    //Delete local line
                    MainActivity.db.delete("logbook_lines", "DATE_ID = " + date_id, null);
                    MainActivity.db.delete(s, "ID = " + date_id, null);
                    MainActivity.db.delete("logbook_locations", "ID = " + id, null);
                    Log.e("APPLOG","Delete line:"+dbline);
                }
            }
            c.close();

            //Add leftovers
            String s="logbook_locations";
            for(String srvline:srvlines) {
                // Lines of five characters or fewer, such as the ok header and the "-" markers,
                // are skipped. The rest are server locations with no local row, inserted as
                // location, date and animal lines linked by the new row ids.
                if (srvline.length() >5) {
                    Log.e("APPLOG","Insert line:"+srvline);
                    String[] srv=srvline.split(":", -1);

                    ContentValues cv=new ContentValues();
                    cv.put("SRV_ID",srv[0]);
                    cv.put("LAT",srv[1]);
                    cv.put("LNG",srv[2]);
                    cv.put("SRV_STATUS","OK");
                    long location_id=MainActivity.db.insert(s, null, cv);

                    ContentValues cv1=new ContentValues();
                    String[] hd=srv[3].split("-");
                    cv1.put("LOCATION_ID",location_id);
                    cv1.put("HDATE",hd[2]+"/"+hd[1]+"/"+hd[0]);
                    long date_id=MainActivity.db.insert("logbook_dates", null, cv1);

                    saveAnimals(date_id,srv[4],false);


                }
            }

            // Passes the log value received from update on to onPostExecute unchanged.
            return(params[0]);
        }

        @Override
        protected void onPostExecute(String log_upd) {
            // Only "-" is not saved; any other value, including "0" from a failed fetch,
            // overwrites account_log_upd.
            if (log_upd.equals("-"))return;

            //Save log_upd
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(callActivity.getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("account_log_upd", log_upd);
            editor.commit();

            Log.e("APPLOG", "End of sync logs!!!! log_upd:"+log_upd);
        }
    }


}
