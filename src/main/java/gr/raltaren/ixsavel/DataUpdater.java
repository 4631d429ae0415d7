/*
 * Checks the server for data updates and applies them. check() sends the app version, key, device
 * id and token; completeCheck splits the reply into lines of =>-separated fields. From those lines
 * it syncs account data, reconciles notification channels and collects map rows not yet stored.
 * UpdateMapTask downloads those rows, asking first unless the key is "-", shows a progress dialog,
 * and writes them into the database or preferences. It then calls reloadData, which reruns the
 * restricted-areas loader and shows any update message.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

public class DataUpdater {
    /**
     * Holds the whole reply line starting with "update:", or is empty; completeCheck sets it, and
     * it must be non-null before reloadData runs.
     */
    public String updateMsg;
    public String activkey;
    public String UAID;
    public String token;
    /**
     * Set once a download starts and never cleared, so each DataUpdater runs at most one
     * UpdateMapTask.
     */
    private UpdateMapTask task;
    /**
     * Progress dialog shared by all instances; null means none is showing, and onProgressUpdate
     * creates it on first use.
     */
    public static AppCompatDialog alert = null;
    public final MainActivity activity;
    public static boolean loaded = false;

    public DataUpdater(MainActivity _activity , String _key, String _UAID, String _token) {

        activity = _activity;
        activkey = _key;
        UAID     = _UAID;
        token    = _token;
    }

    public void reloadData() {

        // Only the fragment tagged MAIN is refreshed, and only when it is a RestrAreasFragment
        // holding a loader.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("MAIN");
        try {
            if (f instanceof RestrAreasFragment)
              if(((RestrAreasFragment) f).loader!=null)
               ((RestrAreasFragment) f).loader.execute();
        } catch (NullPointerException e) {
            // ignored
        }

        // Any update: line from the last check is shown as a warning after the reload.
        if (!updateMsg.equals(""))
            activity.displayUpdateWarning(updateMsg);

    }

    public void check() {
        checkMapTask ch = new checkMapTask();

       // The logged URL leaves out the key, device id and token that the next line sends.
       Log.e("updater", "https://app-server.example/data/check.php?v=" + MainActivity.VERSION + "&y="+MainActivity.reg_year );


        ch.execute("https://app-server.example/data/check.php?v=" + MainActivity.VERSION + "&q=" + activkey + "&u=" + UAID + "&t=" + token+"&y="+MainActivity.reg_year);
    }

     public void updateAccount(String accountName, String updVers) {
         // updVers holds two versions joined by #, POI first and logbook second, for example
         // "12#7".
         String [] versions = updVers.split("#");
         String new_poi_upd = versions[0];
         String new_log_upd = versions[1];

         SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
         // A missing stored version counts as "0", so any other server version triggers a sync.
         String prev_poi_upd = sharedPref.getString("account_poi_upd","0");
         String prev_log_upd = sharedPref.getString("account_log_upd","0");

         Log.e("Updater" , "Update Account");
         SharedPreferences.Editor editor = sharedPref.edit();
         editor.putString("account_name", accountName);
         editor.commit();

         // Each sync runs only when the server version differs from the stored one.
         if(!prev_log_upd.equals(new_log_upd)) {
           LogbookUpdater.sync(activity,new_log_upd);
         }

         if(!prev_poi_upd.equals(new_poi_upd)) {
            POIUpdater.sync(activity,new_poi_upd);
         }

     }

     public void updateChannels(ArrayList<String []> newChannels) {
         Log.e("Updater" , "Update Notification Channels");

         NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
         // Each existing channel is kept if it is the news channel or listed by the server, and
         // deleted otherwise.
         List<NotificationChannel> channels = notificationManager.getNotificationChannels();


         for (NotificationChannel channel : channels) {
              Boolean isOK = false;
              if (channel.getId().equals("ixsavel_news"))
                  isOK = true;

              for (String [] newc : newChannels) {
                  // A matched entry's id is replaced by "-" so the loop below does not recreate
                  // it; this changes the arrays passed in.
                  if (newc[1].equals(channel.getId())) {
                      newc[1] = "-";
                      isOK = true;
                  }
              }

              if (!isOK) {
                 Log.e("Updater" , "Drop Channel "+channel.getId());
                 notificationManager.deleteNotificationChannel(channel.getId());
              }

         }

         // Entries still holding an id are new and are created with high importance, using field 2
         // as the visible name.
         for (String [] newc : newChannels) {
             if (!newc[1].equals("-")) {
                 Log.e("Updater" , "Create Channel "+newc[2]);
                 int importance = NotificationManager.IMPORTANCE_HIGH;

                 NotificationChannel channel = new NotificationChannel(newc[1], newc[2] , importance );
                 notificationManager.createNotificationChannel(channel);
             }
         }
     }

    public void completeCheck(String s) {

        Log.e("updater" , s);
        // A reply beginning with error: stops all processing and is shown to the user.
        if (s.startsWith("error:"))
            activity.displayActivationError(s);
        else {

            updateMsg = "";

            // Each line is split on =>. Channel lines carry an id and a name, and accountUpd lines
            // carry a name and the versions. Lines with more than three fields describe a file:
            // kind, file name, a second field, display name, map type or DEL, and size.
            String[] maps = s.split("\n");
            final ArrayList<String[]> upd_maps = new ArrayList<String[]>();
            final ArrayList<String []> upd_channels = new ArrayList<String[]>();
            int maxSize = 0;
            for (String map : maps) {
                String[] line = map.split("=>");


                if (map.startsWith("update:"))
                    updateMsg = map;

                if (line[0].equals("channel"))
                    upd_channels.add(line);

                if (line[0].equals("accountUpd")) {
                    updateAccount(line[1] , line[2]);
                }

                if (line.length > 3) {
                    // Only rows whose file name and second field have no stored record are queued.
                    Cursor c = map_data.getMapType(activity, line[1], line[2]);

                    if (c.getCount() == 0) {
                        upd_maps.add(line);
                        // Size is counted twice because UpdateMapTask advances pos by it both
                        // before downloading and before saving; for sizes 10 and 30, maxSize is 80
                        // and pos ends at 80.
                        maxSize += Integer.parseInt(line[5]) * 2;
                    }
                    c.close();
                }
            }

            // Notification channels exist only from Android 8.0, so older versions skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                updateChannels(upd_channels);
            }
            // An effectively final copy is needed for the anonymous listener below to capture it.
            int fmaxSize = maxSize;

            // With no new maps the data is reloaded straight away; otherwise the reload waits for
            // the download or for the dialog to close.
            if (upd_maps.size() > 0) {

                if (activkey.equals("-")) {
                    // χωρίς κλειδί ενεργοποίησης η ενημέρωση γίνεται χωρίς ερώτηση
                    if (task == null) {
                        task = new UpdateMapTask();
                        task.activity = activity;
                        task.files = upd_maps;
                        task.size = fmaxSize;
                        task.pos = 0;
                        task.execute();
                    }
                } else new AlertDialog.Builder(activity, R.style.IxsavelAlert)
                        .setTitle("Ενημέρωση Χαρτών.")
                        .setMessage((upd_maps.size() == 1) ? "Βρέθηκε 1 νέος χάρτης (" + upd_maps.get(0)[3] + "). Να γίνει η ενημέρωση τώρα;"
                                : "Βρέθηκαν " + upd_maps.size() + " νέοι χάρτες. Να γίνει η ενημέρωση τώρα;")
                        .setPositiveButton("ΕΝΗΜΕΡΩΣΗ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The null check keeps a second tap or a later check from starting
                                // another download.
                                if (task == null) {
                                    task = new UpdateMapTask();
                                    task.activity = activity;
                                    task.files = upd_maps;
                                    task.size = fmaxSize;
                                    task.pos = 0;
                                    task.execute();
                                }
                            }
                        })
                        .setNegativeButton("ΑΚΥΡΟ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // After ΕΝΗΜΕΡΩΣΗ the download reloads once the maps are stored.
                        if (task == null) reloadData();
                    }
                }).show();
            } else reloadData();
        }
    }

    /**
     * Runs the check request off the main thread and passes the raw reply to completeCheck on the
     * main thread.
     */
    class checkMapTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            return callHTTP.get(params[0]);
        }

        protected void onPostExecute(String s) {
            completeCheck(s);
        }

    }


    class UpdateMapTask extends AsyncTask<String, String, Void> {

        public ArrayList<String[]> files;
        /**
         * pos and size drive the progress bar; size is twice the sum of the row sizes, as computed
         * in completeCheck.
         */
        public long pos;
        public long size;
        public Activity activity;

        public UpdateMapTask() {
        }

        /**
         * Reads the whole text, cuts it at every semicolon and runs each trimmed piece longer than
         * three characters as one SQL statement, so blank tails between statements are skipped.
         */
        public void execSQL(BufferedReader r) {
            try {

                // read the POI and the instructions
                StringBuilder sb = new StringBuilder();
                while (r.ready()) {
                    sb.append(r.readLine()).append("\n");
                }

                String[] cmd = sb.toString().split(";");

                for (String s : cmd)
                    if (s.trim().length() > 3) MainActivity.db.execSQL(s.trim());

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * The regulation text is kept whole in the activity's preferences under the key rythm
         * rather than in the database.
         */
        public void saveRythm(BufferedReader r) {
            try {

                // read the regulation
                StringBuilder sb = new StringBuilder();

                while (r.ready()) {
                    sb.append(r.readLine()).append("\n");
                }


                SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("rythm", sb.toString());
                editor.commit();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        public void loadMapData(String file, BufferedReader r, String map_type) {

            String area_id = "";
            String color = "";
            int polygon_id = 0;

            // Areas whose colour is # plus the file name are removed before loading. Their
            // polygons go first because the subquery still needs those area rows.
            MainActivity.db.delete("area_polygons", "AREA_ID IN (SELECT ID FROM areas WHERE COLOR = ?)", new String[]{"#" + file});
            MainActivity.db.delete("areas", "COLOR = ?", new String[]{"#" + file});

            try {
                while (r.ready()) {

                    String s = r.readLine();

                    // A P^ line starts a new area and restarts polygon numbering. The fields after
                    // the marker are id, colour, description, type, subtype, authority, duration
                    // and acreage.
                    if (s.startsWith("P^")) {
                        Log.e("MAP LOG", s);
                        String[] pd = s.split("\\^");
                        area_id = pd[1];
                        color = pd[2];
                        polygon_id = 0;

                        ContentValues cv = new ContentValues();
                        cv.put("ID", pd[1].trim());
                        cv.put("COLOR", pd[2].trim());
                        cv.put("DESCR", pd[3].trim());
                        cv.put("TYPE", pd[4].trim());
                        cv.put("SUBTYPE", pd[5].trim());
                        cv.put("AUTHORITY", pd[6].trim());
                        cv.put("DURATION", pd[7].trim());
                        cv.put("ACREAGE", pd[8].trim());
                        cv.put("MAP_TYPE", map_type);
                        MainActivity.db.insert("areas", null, cv);


                    } else if (s.length() > 6) {

                        // Other lines longer than six characters are polygons of the last area,
                        // numbered from 1.
                        polygon_id++;
                        ContentValues cv = new ContentValues();

                        cv.put("AREA_ID", area_id);
                        cv.put("POLYGON", polygon_id);
                        // The last 28 characters are four 7-character fields, LNG1, LAT1, LNG2 and
                        // LAT2, and the rest is CRDS. In a 40-character line, CRDS is characters 0
                        // to 11 and LAT2 is 33 to 39.
                        cv.put("CRDS", s.substring(0, s.length() - 28));
                        cv.put("LNG1", s.substring(s.length() - 28, s.length() - 21));
                        cv.put("LAT1", s.substring(s.length() - 21, s.length() - 14));
                        cv.put("LNG2", s.substring(s.length() - 14, s.length() - 7));
                        cv.put("LAT2", s.substring(s.length() - 7, s.length()));
                        cv.put("COLOR", color);

                        MainActivity.db.insert("area_polygons", null, cv);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        public void updateMap(Activity act, String[] row) {

            try {
                /*

                  Υπάρχουν τρία διαφορετικά αρχεία:

                  1. Ενδο-Νήσιο (map)
                  2. POI (poi)
                  3. Ρυθμιστική (rythm)

                  Αυτό που αλλάζει  είναι ο τύπος εισαγωγής.

                */

                // Δεν υπάρχει διαγραφή. Φορτώνεται το αρχείο "empty" στη θέση του
                if (row[4].equals("DEL"))
                    row[1] = "empty";

                // Publishing first also makes onProgressUpdate create the dialog before the slow
                // download begins.
                publishProgress("Download map " + row[3]);

                // http get request

                pos += Integer.parseInt(row[5]);

                URL url = new URL("https://app-server.example/data/zip/" + row[1] + ".zip");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(15 * 60 * 1000); // milliseconds
                conn.setConnectTimeout(15 * 60 * 1000); // milliseconds


                InputStream is = conn.getInputStream();
                ZipInputStream zis = new ZipInputStream(is);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];

                // All zip entries are appended to one buffer in archive order, so a multi-entry
                // archive is read as a single text.
                while (zis.getNextEntry() != null) {

                    // load
                    int read = 0;
                    while ((read = zis.read(buffer, 0, 1024)) >= 0)
                        bos.write(buffer, 0, read);


                }
                conn.disconnect();
                zis.close();
                is.close();

                // The collected bytes are decoded as UTF-8 and read line by line by the loaders
                // below.
                BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bos.toByteArray()), Charset.forName("utf-8")));

                publishProgress("Save map " + row[3]);
                pos += Integer.parseInt(row[5]);

                // The row's kind picks the loader: map rows go into the area tables with their map
                // type, poi rows run as SQL, and rythm rows are stored as text.
                if (row[0].equals("map"))
                    loadMapData(row[1], r, row[4]);

                if (row[0].equals("poi"))
                    execSQL(r);

                if (row[0].equals("rythm"))
                    saveRythm(r);


                // The file is recorded only after loading finishes; an exception skips this, so
                // the file is offered again on the next check.
                map_data.setMapType(act, row[1], row[2], row[3], row[4]);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Files are handled one after another; a failure in one is logged inside updateMap and
            // the loop goes on.
            for (String[] s : files) {
                updateMap(activity, s);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Log.e("MAP LOG", "UPLOAD COMPLETED!!!!");
            // The dialog comes from the progress updates each row publishes; clearing the static
            // field lets a later task build a new one.
            alert.dismiss();
            alert = null;
            reloadData();
        }

        @Override
        protected void onProgressUpdate(String... data) {

            // Any failure here, such as a view missing from the dialog layout, is swallowed so a
            // display problem does not end the task.
            try {

                if (alert == null) {
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);
                    alert = new AlertDialog.Builder(activity, R.style.IxsavelAlert)
                            .setView(dialogView)
                            .setTitle("Ενημέρωση Χαρτών")
                            .setCancelable(false)
                            .create();


                    alert.show();
                }

                long val = 0;
                if (size > 0l) {
                    // Progress is scaled to thousandths of size, so pos 20 of size 80 gives 250.
                    val = pos * 1000l / size;
                }

                ((TextView) alert.findViewById(R.id.text)).setText(data[0]);
                // The animated setProgress overload exists only from Android 7.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((ProgressBar) alert.findViewById(R.id.progressBar)).setProgress((int) val, true);
                } else {
                    ((ProgressBar) alert.findViewById(R.id.progressBar)).setProgress((int) val);
                }

            } catch (Exception E) {
                // ignored
            }
        }


    }


}
