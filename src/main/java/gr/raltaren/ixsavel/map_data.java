/*
 * Queries and updates the area tables behind the map: area types by colour and version, single
 * areas by ID, and polygons near a viewport or a point. Coordinates are converted to the integer
 * scheme of the stored polygon bounds, (degrees − 14) × 100000 for latitude and (degrees − 5) ×
 * 100000 for longitude, so SQL compares integers. Polygon queries keep only colours whose
 * area_types row has the requested TYPE, matching with '#' prefixed to that colour, and return the
 * widest polygons first.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class map_data {

    /**
     * An empty cursor means no stored type with this exact colour and version.
     */
    public static Cursor getMapType(Activity activity, String color, String version) {
        return MainActivity.db.query(
                "area_types",
                null,
                "COLOR = ? AND VERSION = ?",
                new String[]{String.valueOf(color), String.valueOf(version)},
                null,
                null,
                null
        );
    }

    public static void setMapType(Activity activity, String color, String version, String descr, String type) {
        // Deleting by colour first leaves one row per colour, since COLOR is the primary key,
        // replacing any older version.
        MainActivity.db.delete("area_types", "COLOR = ?", new String[]{String.valueOf(color)});
        ContentValues cv = new ContentValues();
        cv.put("COLOR", color);
        cv.put("DESCR", descr);
        cv.put("VERSION", version);
        cv.put("TYPE", type);
        MainActivity.db.insert("area_types", null, cv);
    }

    public static Cursor getArea(Activity activity, String id) {
        Cursor c = MainActivity.db.query(
                "areas",
                null,
                "ID = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                "ID"
        );
        // With no match moveToFirst returns false and the cursor is empty.
        c.moveToFirst();
        return c;
    }

    public static Cursor getNearest(Activity activity, LatLngBounds ll,Boolean fullDetails, String areaType) {

        // Example: southwest longitude 5.5 becomes round(0.5 × 100000) = 50000.
        int lng1 = (int)Math.round((ll.southwest.longitude - 5)*100000d);
        int lat1 = (int)Math.round((ll.southwest.latitude - 14)*100000d);
        int lng2 = (int)Math.round((ll.northeast.longitude - 5)*100000d);
        int lat2 = (int)Math.round((ll.northeast.latitude - 14)*100000d);

        // Viewport width in stored units; without full details a polygon must be wider than 1/30
        // of it, e.g. width 60000 needs LNG2 − LNG1 > 2000.
        int lngd = lng2-lng1;

        // Keeps a polygon when its bounding box LAT1..LAT2, LNG1..LNG2 overlaps the viewport on
        // both axes.
        String sql = "LAT2 > " + lat1 + " AND "
                        + " LAT1 < " + lat2 + " AND "
                        + " LNG2 > " + lng1 + " AND "
                        + " LNG1 < " + lng2 + " AND "
                        + " COLOR IN (SELECT '#' || COLOR FROM area_types WHERE TYPE = ?)";

        // Without full details, skip polygons too narrow to be visible at this zoom
        if (!fullDetails) sql += " AND (LNG2 - LNG1) * 30 > " + lngd;

        String[] cols = {"ID","AREA_ID","POLYGON, CRDS","COLOR"};


        // distinct=true drops duplicate rows; widest-first order makes RestrAreasLoader add large
        // polygons before small ones.
        return MainActivity.db.query(
                true,
                "area_polygons",
                cols,
                sql,
                new String[]{String.valueOf(areaType)},
                null,
                null,
                "(LNG2 - LNG1) DESC",
                null
        );
    }

    public static Cursor getInside(Activity activity, LatLng ll, String type) {

        int lng = (int)Math.round((ll.longitude - 5d)*100000d);
        int lat = (int)Math.round((ll.latitude - 14d)*100000d);

        // A 500-unit margin, 0.005 degrees in this scheme, lets points just outside a bounding box
        // still match.
        String sql = "LAT2 + 500 > " + lat + " AND "
                + " LAT1 - 500 < " + lat + " AND "
                + " LNG2 + 500 > " + lng + " AND "
                + " LNG1 - 500 < " + lng + " AND "
                + " COLOR IN (SELECT '#' || COLOR FROM area_types WHERE TYPE = ?)";

        String[] cols = {"ID","AREA_ID","POLYGON, CRDS","COLOR"};

        return MainActivity.db.query(
                true,
                "area_polygons",
                cols,
                sql,
                new String[]{String.valueOf(type)},
                null,
                null,
                "(LNG2 - LNG1) DESC",
                null
        );
    }
}
