package gr.raltaren.ixsavel;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestrAreasLoader {
    public final Activity activity;
    public GoogleMap mMap;
    /**
     * Drawn polygons keyed by area_polygons ID; this is the only record of what is on the map,
     * used both to skip re-adding and to find stale polygons.
     */
    private Map<Integer,Polygon> polyInd;
    /**
     * Ids collected by the current pass; execute() swaps in a new list before each task, so each
     * task fills its own.
     */
    public List<Integer> ids;
    private task loader;

    public RestrAreasLoader(Activity inp, GoogleMap map) {
        activity = inp;
        mMap = map;
        // The background query reads it while the UI thread adds and removes polygons.
        polyInd = Collections.synchronizedMap(new HashMap<>());
        ids = new ArrayList<>();
    }

    /**
     * cancel(true) may interrupt the background query; the cursor loop also stops after its next
     * publish once the task is cancelled.
     */
    public void abort() {
        if (loader != null && (loader.getStatus() == AsyncTask.Status.RUNNING || loader.getStatus() == AsyncTask.Status.PENDING)) {
            loader.cancel(true);
        }
    }

    public void execute() {
        // The new list must exist before the task is built, because the task copies this reference
        // in its field initializer.
        ids = new ArrayList<>();
        abort();
        loader = new task();
        // True when zoom is above 10.5: zoom 11 gives 0 < 0.5 (true), zoom 10 gives 1 (false), and
        // getNearest then drops narrow polygons.
        loader.fullDetails = 11f - mMap.getCameraPosition().zoom < 0.5;
        loader.ultraZoom = mMap.getCameraPosition().zoom > 13;
        loader.execute(mMap.getProjection().getVisibleRegion().latLngBounds);
    }

    /**
     * The points of a polygon's CRDS; RestrAreasChecker decodes with it too.
     */
    static ArrayList<LatLng> decodeCrds(String crds) {
        // Each point takes 14 digits: 7 for longitude, then 7 for latitude, both offset-encoded
        int pcount = crds.length()/14;
        ArrayList<LatLng> list = new ArrayList<>();
        for (int i = 0; i < pcount; i ++) {
            // Example: a chunk whose last 7 digits are 1234567 gives 1234567 / 100000 + 14 =
            // 26.34567 latitude; trailing characters short of a full 14 are ignored by the integer
            // division above.
            int lat = Integer.valueOf(crds.substring(i*14 +7,i*14+14));
            int lng = Integer.valueOf(crds.substring(i*14,i*14+7));
            double latd = ((float)lat)/100000+14;
            double lngd = ((float)lng)/100000+5;
            list.add(new LatLng(latd,lngd));
        }
        return list;
    }

    /**
     * Message from the background to the UI thread: mode 1 carries a polygon to add with its ids,
     * mode 2 with nulls asks for stale polygons to be removed.
     */
    public class progressData {
        public PolygonOptions addPolygon;
        public Integer polygon_id;
        public String area_id;
        public int mode;

        public progressData(int pMode,  PolygonOptions pPolOptions, Integer id, String ar_id) {
            mode = pMode;
            addPolygon = pPolOptions;
            polygon_id = id;
            area_id = ar_id;
        }
    }

    public class task extends AsyncTask<LatLngBounds, progressData, Void> {
        public int found_r = 0;
        public int new_r = 0;
        public int del_r = 0;
        public boolean fullDetails = false;
        public boolean ultraZoom = false;
        // This pass's list: a cancelled pass still running neither fills nor checks the next one's.
        private final List<Integer> ids = RestrAreasLoader.this.ids;

        @Override
        protected Void doInBackground(LatLngBounds... params) {
            if (ultraZoom) {
                publishProgress(new progressData(2,null, null, null));
                Log.e("STATS", " Found:" + found_r + " New:" + new_r + " Del:" + del_r);
                return null;
            }

            String[] areaTypes = {"R","W","I"
            };

            for (String areaType : areaTypes) {

                Cursor areas = map_data.getNearest(activity, params[0], fullDetails, areaType);
                try {
                    while (areas.moveToNext()) {
                        found_r++;
                        Integer polygon_id = areas.getInt(0);
                        String area_id = areas.getString(areas.getColumnIndex("AREA_ID"));
                        // Recorded even when already drawn, so the final removal keeps that
                        // polygon.
                        ids.add(polygon_id);
                        // Avoids decoding polygons already shown; onProgressUpdate checks again
                        // because earlier publishes may not have been applied yet.
                        if (!polyInd.containsKey(polygon_id)) {
                            new_r++;
                            PolygonOptions p = getPolygon(areas.getString(areas.getColumnIndex("CRDS")), areas.getString(areas.getColumnIndex("COLOR")), areaType);
                            publishProgress(new progressData(1, p, polygon_id, area_id));
                            // break leaves only this cursor loop; the remaining area types are
                            // still queried.
                            if (isCancelled()) {
                                break;
                            }

                        }
                    }
                } finally {
                    areas.close();
                }

            }


            // Sent after all queries so the removal sees the complete id list.
            publishProgress(new progressData(2,null, null, null));

            Log.e("STATS", " Found:" + found_r + " New:" + new_r + " Del:" + del_r);
            return null;
        }

        @Override
        protected void onProgressUpdate(progressData... params) {
            // Runs on the UI thread, where map calls are made; the second containsKey check stops
            // the same id being drawn twice when it was published twice.
            if (params[0].mode == 1 && !polyInd.containsKey(params[0].polygon_id)) {
                Polygon pol = mMap.addPolygon(params[0].addPolygon);
                pol.setTag(params[0].area_id + "/" + params[0].polygon_id);
                polyInd.put(params[0].polygon_id, pol);
            }
            if (params[0].mode == 2) {
                // Iterates over an array copy of the keys so entries can be removed inside the
                // loop.
                for (Object s : polyInd.keySet().toArray()) {
                    if (!ids.contains(s)) {
                        del_r++;
                        polyInd.get(s).remove();
                        polyInd.remove(s);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        /**
         * replace("#","#FF") turns #RRGGBB into opaque #FFRRGGBB and "#99" into a translucent
         * fill. W areas get only a 5px outline at z 3, above the rest. Other types are filled with
         * a 2px outline, at z 1 when the colour starts with #73b27 and z 2 otherwise.
         */
        private PolygonOptions getPolygon(String crds, String color, String areaType) {
            PolygonOptions p = new PolygonOptions();
            p.addAll(decodeCrds(crds));
            if (areaType.equals("W")) {
                p.strokeWidth(5);
                p.strokeColor(Color.parseColor(color.replace("#","#FF")));
                p.zIndex(3);
            } else {
                p.fillColor(Color.parseColor(color.replace("#","#99")));
                p.strokeWidth(2);
                p.strokeColor(Color.parseColor(color.replace("#","#FF")));
                p.zIndex(color.substring(0,6).equals("#73b27") ? 1:2);
            }

            return p;
        }

    }


}
