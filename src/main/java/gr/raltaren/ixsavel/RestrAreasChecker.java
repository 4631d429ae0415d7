package gr.raltaren.ixsavel;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the areas whose polygons hold a point, in the background, and hands them to
 * RestrAreasFragment: "current" for the device location, "search" for the map centre.
 */
public class RestrAreasChecker {
    public final RestrAreasFragment fragment;
    private task checker;

    public static class area {
        public String id, title, color, type;
    }

    public RestrAreasChecker(RestrAreasFragment f) {
        fragment = f;
    }

    /**
     * A finished task is left alone; cancel(true) also interrupts the worker, and the loops in
     * doInBackground test isCancelled to stop early.
     */
    public void abort() {
        if (checker != null && (checker.getStatus() == AsyncTask.Status.RUNNING || checker.getStatus() == AsyncTask.Status.PENDING)) {
            checker.cancel(true);
        }
    }

    public void check(LatLng ll, String mode) {
        abort();
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity to run the database queries with, so no task starts.
        if (activity == null) return;
        checker = new task(activity, mode);
        checker.execute(ll);
    }

    /**
     * Even-odd rule: a ray from the point towards east crosses the edges an odd number of times.
     */
    static boolean inside(LatLng p, List<LatLng> poly) {
        boolean in = false;
        // j trails i by one and starts at the last vertex, so each pass tests edge poly[j]–poly[i]
        // and the closing edge is included. The latitude test keeps only edges that straddle the
        // point, which also rules out horizontal edges and their zero divisor. Example: square
        // (0,0),(0,2),(2,2),(2,0) as (lat,lng) and point (1,1): edge (0,2)–(2,2) crosses at lng 2
        // > 1 and counts, edge (2,0)–(0,0) crosses at lng 0 and does not, so one crossing means
        // inside. An empty list gives false.
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            LatLng a = poly.get(i), b = poly.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                in = !in;
            }
        }
        return in;
    }

    public class task extends AsyncTask<LatLng, Void, ArrayList<area>> {
        private final Activity activity;
        private final String mode;
        /**
         * Zero means no area was found; otherwise it is set once, by the first match.
         */
        private int areaMode = 0;

        task(Activity a, String m) {
            activity = a;
            mode = m;
        }

        @Override
        protected ArrayList<area> doInBackground(LatLng... params) {
            ArrayList<area> areas = new ArrayList<>();
            ArrayList<String> ids = new ArrayList<>();
            String[] areaTypes = {"R", "W", "I"};

            // R gives mode 3, W 2, I 1; the first type found is the highest.
            for (int t = 0; t < areaTypes.length && !isCancelled(); t++) {
                // Rows from getInside are only candidates: each is kept only if its decoded CRDS
                // polygon really contains the point.
                Cursor c = map_data.getInside(activity, params[0], areaTypes[t]);
                try {
                    while (c.moveToNext() && !isCancelled()) {
                        String id = c.getString(c.getColumnIndex("AREA_ID"));
                        // The ids list skips an area already found in an earlier row or under an
                        // earlier type.
                        if (ids.contains(id) || !inside(params[0], RestrAreasLoader.decodeCrds(c.getString(c.getColumnIndex("CRDS"))))) {
                            continue;
                        }
                        ids.add(id);
                        area a = new area();
                        a.id = id;
                        a.color = c.getString(c.getColumnIndex("COLOR"));
                        a.type = areaTypes[t];
                        Cursor d = map_data.getArea(activity, id);
                        a.title = d.getString(d.getColumnIndex("DESCR"));
                        d.close();
                        areas.add(a);
                        // Example: no R area but a W area at t = 1 gives 3 - 1 = 2.
                        if (areaMode == 0) areaMode = 3 - t;
                    }
                } finally {
                    c.close();
                }
            }
            return areas;
        }

        @Override
        protected void onPostExecute(ArrayList<area> areas) {
            // The fragment may have been detached while the task ran; the result is then dropped.
            if (fragment.getActivity() == null) return;
            // A mode other than "current" or "search" gets no callback.
            if (mode.equals("current")) fragment.toggleRestrArea(areaMode, areas);
            if (mode.equals("search")) fragment.infoRestrArea(areaMode, areas);
        }
    }
}
