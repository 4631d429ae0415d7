/*
 * Checks the area queries over bounding boxes and the decoder for packed coordinate strings.
 * getNearest picks areas of one type whose boxes overlap the view, and getInside picks those whose
 * box holds a point. Results are read as lists of AREA_ID.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MapDataRulesTest extends AppTest {

    /**
     * Collects the AREA_ID of each row and closes the cursor.
     */
    static List<String> ids(Cursor c) {
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) l.add(c.getString(c.getColumnIndex("AREA_ID")));
        c.close();
        return l;
    }

    static List<String> nearest(double s, double w, double n, double e, boolean full, String type) {
        return ids(map_data.getNearest(null, new LatLngBounds(new LatLng(s, w), new LatLng(n, e)), full, type));
    }

    static List<String> inside(double lat, double lng, String type) {
        return ids(map_data.getInside(null, new LatLng(lat, lng), type));
    }

    @Test
    public void queriesMatchBoxesByType() {
        start();
        // Boxes overlapping the view's north-east corner of R1, then a view just beyond it.
        assertEquals(List.of("R1"), nearest(38.06, 23.76, 38.10, 23.80, true, "R"));
        assertEquals(List.of(), nearest(38.071, 23.771, 38.10, 23.80, true, "R"));
        assertEquals(List.of("I1"), nearest(38.06, 23.76, 38.10, 23.80, true, "I"));
        // Without full details a box narrower than 1/30 of the view is skipped.
        assertEquals(2, nearest(37.5, 23.0, 38.5, 24.0, false, "R").size());
        // Widening the view east by 0.3 degrees makes both boxes too narrow to show, yet asking
        // for full detail still returns them.
        assertEquals(List.of(), nearest(37.5, 23.0, 38.5, 24.3, false, "R"));
        assertEquals(2, nearest(37.5, 23.0, 38.5, 24.3, true, "R").size());

        // Moving the point 0.002 north, from 38.074 to 38.076, takes it out of R1, so R1's north
        // edge lies between the two.
        assertEquals(List.of("R1"), inside(38.074, 23.75, "R"));
        assertEquals(List.of(), inside(38.076, 23.75, "R"));
        // The same point matches a W area but no R area, so getInside filters by type.
        assertEquals(List.of(), inside(37.95, 23.65, "R"));
        assertEquals(List.of("W1"), inside(37.95, 23.65, "W"));
    }

    @Test
    public void decodesPoints() {
        // Each point takes 14 characters, so a 28-character string gives two points.
        List<LatLng> p = RestrAreasLoader.decodeCrds("00000000123456" + "18750002405000");
        assertEquals(2, p.size());
        assertEquals(15.23456, p.get(0).latitude, 1e-5);
        assertEquals(5.0, p.get(0).longitude, 1e-5);
        assertEquals(38.05, p.get(1).latitude, 1e-5);
        assertEquals(23.75, p.get(1).longitude, 1e-5);

    }
}
