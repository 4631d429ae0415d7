/*
 * Checks the restricted-areas map. Simulated GPS fixes must set or clear the warning texts and
 * play a tone only for some areas. Camera moves must draw the matching polygons and fill the info
 * boxes, which open a detail dialog. The terms box and map type must persist across leaving the
 * page, and the place search and save-to-my-points path is covered too. After each location or
 * camera change, settleTasks waits for both the main looper and the serial AsyncTask queue before
 * anything is asserted.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class RestrAreasTest extends AppTest {
    /**
     * drawn() returns polygon tag prefixes such as R1 and I1, while these strings are the area
     * names shown in texts and dialogs.
     */
    static final String R1 = "Καταφύγιο Άγριας Ζωής Υμηττού", R2 = "Εκτροφείο θηραμάτων Κορωπίου",
            W1 = "Σκοπευτήριο - προσοχή κατά τις βολές", I1 = "Ελεγχόμενη κυνηγετική περιοχή Πεντέλης";

    /**
     * Permissions are granted between start() and startActivated(), so the activated map page
     * starts with location allowed.
     */
    RestrAreasFragment map() {
        start();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startActivated();
        return page();
    }

    /**
     * Each fix carries the current time and is followed by settleTasks, so the checker's result is
     * on screen before assertions.
     */
    void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(l);
        settleTasks();
    }

    void camera(GoogleMap m, double lat, double lng, float zoom) {
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        settleTasks();
    }

    // settle(), then also waits for the AsyncTasks queued (checker, loader) and what they post.
    void settleTasks() {
        // Three rounds are used because posted main-thread work can queue further tasks. The empty
        // FutureTask finishes only after everything queued before it, since the serial executor
        // runs tasks in order. A 10-second timeout turns a hang into an AssertionError.
        for (int i = 0; i < 3; i++) {
            settle();
            FutureTask<Void> f = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(f);
            try {
                f.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every tag must look like word/number, and only the word part is kept; for example, "R1/3"
     * becomes R1. The TreeSet sorts the result, so toString() compares as a fixed string.
     */
    Set<String> drawn(GoogleMap m) {
        Set<String> s = new TreeSet<>();
        for (Polygon p : m.getPolygons()) {
            String t = p.getTag().toString();
            assertTrue(t, t.matches("\\w+/\\d+"));
            s.add(t.split("/")[0]);
        }
        return s;
    }

    @Test
    public void locationInsideAreaShowsWarning() {
        RestrAreasFragment f = map();
        assertTrue(f.mMap.isMyLocationEnabled());
        // Entering R1 plays no tone, while entering W1 adds exactly one.
        int tones = ShadowToneGenerator.getPlayedTones().size();

        at(38.05, 23.75);
        assertTrue(text(R.id.txt_msg).contains(R1));
        assertEquals(View.VISIBLE, shown(R.id.txt_warning));
        assertEquals(View.VISIBLE, shown(R.id.area_img));
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());

        at(37.95, 23.65);
        assertEquals(W1, text(R.id.txt_msg));
        assertEquals(View.VISIBLE, shown(R.id.txt_warning));
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());

        // A fix outside every area hides both the warning and the area text.
        at(38.01, 23.81);
        assertEquals(View.GONE, shown(R.id.txt_warning));
        assertEquals(View.GONE, shown(R.id.area_txt));

        at(37.99, 23.81);
        assertTrue(text(R.id.txt_msg).contains(R2));
        assertEquals(View.VISIBLE, shown(R.id.area_txt));

        at(38.20, 23.90);
        assertEquals(View.GONE, shown(R.id.area_txt));
    }

    @Test
    public void infoBoxesAndPolygonsFollowTheCamera() {
        RestrAreasFragment f = map();
        GoogleMap m = f.mMap;
        // At zoom 12 here, three areas are drawn and two info boxes are filled, while the third
        // stays hidden.
        camera(m, 38.065, 23.755, 12);
        assertEquals("[I1, R1, R2]", drawn(m).toString());
        assertEquals(View.VISIBLE, shown(R.id.infobox1));
        assertEquals(R1, f.infoBoxTitle1.getText().toString());
        assertEquals(I1, f.infoBoxTitle2.getText().toString());
        assertEquals(View.GONE, shown(R.id.infobox3));

        activity.findViewById(R.id.infobox1).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains(R1) && msg.contains("Δασική Αρχή: Δασαρχείο Αθηνών")
                && msg.contains("Έκταση (τ.χλ.): 12") && msg.contains("Ημερομηνία Λήξης: 31/12/2030"));

        // At zoom 15 no polygons or info boxes remain. At zoom 13 near R2 only R2 is drawn, still
        // without an info box.
        camera(m, 38.065, 23.755, 15);
        assertTrue(m.getPolygons().isEmpty());
        assertEquals(View.GONE, shown(R.id.infobox1));

        camera(m, 38.01, 23.81, 13);
        assertEquals("[R2]", drawn(m).toString());
        assertEquals(View.GONE, shown(R.id.infobox1));
    }

    @Test
    public void termsBoxAndMapTypeAreKept() {
        startActivated();
        // footerButton1 hides the terms box, but it returns after leaving and reopening the page
        // unless footerCheckBox is checked.
        activity.findViewById(R.id.footerButton1).performClick();
        assertEquals(View.GONE, shown(R.id.termsBox));
        activity.findViewById(R.id.map_type).performClick();
        tapMenu(8);
        tapMenu(1);
        assertEquals(View.VISIBLE, shown(R.id.termsBox));
        GoogleMap m = ((RestrAreasFragment) page()).mMap;
        // One click before leaving gives map type 2 on return, and three more clicks give 1. The
        // last value is stored under mapType.
        assertEquals(2, m.getMapType());
        for (int i = 0; i < 3; i++) activity.findViewById(R.id.map_type).performClick();
        assertEquals(1, m.getMapType());
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("mapType", 0));

        ((CheckBox) activity.findViewById(R.id.footerCheckBox)).setChecked(true);
        activity.findViewById(R.id.footerButton1).performClick();
        tapMenu(8);
        tapMenu(1);
        assertEquals(View.GONE, shown(R.id.termsBox));
    }

    @Test
    public void placeSearchAndSaveLocation() {
        startActivated();
        GoogleMap m = ((RestrAreasFragment) page()).mMap;
        activity.findViewById(R.id.map_search).performClick();
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult started = sa.peekNextStartedActivityForResult();
        assertEquals(Autocomplete.ACTION_SEARCH, started.intent.getAction());
        // Only the low 16 bits are compared, as a request from a fragment may carry higher bits.
        assertEquals(401, started.requestCode & 0xffff);
        sa.receiveResult(started.intent, Activity.RESULT_OK,
                Autocomplete.resultIntent(Place.builder().setLatLng(new LatLng(37.9, 23.5)).build()));
        settle();
        assertEquals(new LatLng(37.9, 23.5), m.getCameraPosition().target);
        // A picked place moves the camera to its position at zoom 13.
        assertEquals(13f, m.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.map_send).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the send dialog stores the camera target as a pois row with PARENT 4 and
        // INSERT_MODE 4.
        assertEquals("στα Σημεία μου", d.getListView().getAdapter().getItem(3).toString());
        shadowOf(d.getListView()).performItemClick(3);
        settle();
        try (Cursor c = MainActivity.db.rawQuery("SELECT LAT, LNG FROM pois WHERE PARENT = 4 AND INSERT_MODE = 4", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(37.9, c.getDouble(0), 1e-9);
            assertEquals(23.5, c.getDouble(1), 1e-9);
        }
    }
}
