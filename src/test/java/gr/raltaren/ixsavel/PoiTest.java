/*
 * Drives the places screen through Robolectric: it opens it from the menu, switches tabs, taps
 * list rows and presses buttons on the card fragments inside the current page, then checks list
 * ids, the map marker, dialogs, started intents and rows of the local pois table. The helpers read
 * state fresh on each call (the list, its adapter, the latest dialog, the last started intent), so
 * each one is used after the action whose effect it checks. The last test follows one place
 * through the pois table and the backend's myPois list, checking that add, edit and delete reach
 * both.
 */
package gr.raltaren.ixsavel;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import gr.raltaren.ixsavel.backend.Backend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class PoiTest extends AppTest {

    /**
     * Menu entry 4 is the one every test here uses to reach this screen.
     */
    private void open() {
        start();
        tapMenu(4);
    }

    /**
     * The run(300) after selecting the tab lets the page change finish before the list is read.
     */
    private void tab(int i) {
        ((TabLayout) activity.findViewById(R.id.pois_tabs)).getTabAt(i).select();
        run(300);
    }

    private ListView list() {
        return activity.findViewById(R.id.poi_list);
    }

    /**
     * Gives row ids in adapter order so they can be compared with pois IDs. In tab 4 the first row
     * has id -1, and a saved point appears after it.
     */
    private long[] rows() {
        long[] ids = new long[list().getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = list().getAdapter().getItemId(i);
        return ids;
    }

    /**
     * Passes a view, a position and an id as a real tap would. The view is built fresh from the
     * adapter with no recycled view, and run(500) gives the card time to open.
     */
    private void tapRow(int i) {
        list().performItemClick(list().getAdapter().getView(i, null, list()), i, list().getAdapter().getItemId(i));
        run(500);
    }

    /**
     * Looks for a child fragment of class c in the current page that has a view and whose public
     * int field gID equals id. Any id below -9 skips the gID check and takes the first match, and
     * the search test relies on this with -10. getField throws if c has no public gID, and no
     * match ends in an AssertionError.
     */
    private View card(Class<? extends Fragment> c, long id) throws Exception {
        for (Fragment f : ((Fragment) page()).getChildFragmentManager().getFragments())
            if (c.isInstance(f) && f.getView() != null && (id < -9 || c.getField("gID").getInt(f) == id)) return f.getView();
        throw new AssertionError("no card " + id);
    }

    /**
     * This is the latest dialog of any kind. The cast fails if that dialog is not an appcompat
     * AlertDialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Drains the queue of started activities and returns the last one, or null if the queue is
     * empty. Calling it before an action clears older intents, so the next call sees only what
     * that action started.
     */
    private Intent started() {
        Intent i, last = null;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) last = i;
        return last;
    }

    private Marker marker() {
        return ((MapPOIsFragment) page()).mMap.getMarkers().get(0);
    }

    /**
     * A tolerance of 1e-4 degrees absorbs rounding between the card's coordinates and the marker
     * position.
     */
    private void assertMarker(double lat, double lng) {
        assertEquals(lat, marker().getPosition().latitude, 1e-4);
        assertEquals(lng, marker().getPosition().longitude, 1e-4);
    }

    /**
     * Each argument is bound as String.valueOf of itself; for example, q("... WHERE ID = ?", 42L)
     * binds "42". It returns the first column of the first row, or null when there is no row, and
     * the cursor is closed either way. This makes it usable inside waitFor conditions.
     */
    private static String q(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < a.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = MainActivity.db.rawQuery(sql, a)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void categoriesByDistanceCardButtonsAndBack() throws Exception {
        // Permission and a simulated GPS fix are set before open(), so a position already exists
        // when the screen starts.
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.9);
        here.setLongitude(22.43);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        open();
        TabLayout tabs = activity.findViewById(R.id.pois_tabs);
        View sheet = activity.findViewById(R.id.poi_sheet);
        // The sheet height before any row is picked, compared again after back is pressed.
        int full = sheet.getHeight();
        assertEquals(6, tabs.getTabCount());
        tab(4);
        // A row view from tab 4 is kept and passed as the recycled view to tab 1's adapter. This
        // checks that a reused view gets its phone button hidden.
        View add = list().getAdapter().getView(0, null, list());
        tab(1);
        assertEquals(View.GONE, list().getAdapter().getView(0, add, list()).findViewById(R.id.buttonPhoneCall).getVisibility());
        assertEquals(15, rows()[0]);
        assertEquals(14, rows()[1]);
        tab(2);
        assertEquals(17, rows()[0]);
        assertEquals(16, rows()[1]);

        // Picking a category row hides the tabs and stretches the sheet to the pager height minus
        // the orange line.
        tapRow(0);
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(activity.findViewById(R.id.pois_pager).getHeight() - activity.findViewById(R.id.orangeline).getHeight(), sheet.getHeight());
        assertMarker(39.639, 22.419);
        View card = card(POIPagerFragment.class, 17);
        // On this card, imageButton1 opens the phone dialog, imageButton2 starts a mail chooser
        // and imageButton3 starts navigation to the place.
        card.findViewById(R.id.imageButton1).performClick();
        assertEquals("ΚΤΗΝΙΑΤΡΕΙΟ Κτηνιατρείο Λάρισας\nΤηλ:2410000017", message());
        dialog().dismiss();
        // Clears the intents started so far, so started() below returns only the mail chooser.
        started();
        card.findViewById(R.id.imageButton2).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto:vet@larisa.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        card.findViewById(R.id.imageButton3).performClick();
        assertEquals("google.navigation:q=39.639,22.419", started().getDataString());
        // checkActivities(true) makes Robolectric's startActivity fail when nothing resolves the
        // intent. The second navigation tap therefore goes down the app's no-app path and shows
        // the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        card.findViewById(R.id.imageButton3).performClick();
        assertEquals("There are no navigation apps installed.", ShadowToast.getTextOfLatestToast());

        // Back must restore the tabs, the original sheet height and the same list order.
        activity.onBackPressed();
        run(500);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(full, sheet.getHeight());
        assertEquals(17, rows()[0]);
    }

    @Test
    public void wardenCallsAndFederationSublist() throws Exception {
        open();
        // Rows in tab 3 open a call dialog straight away instead of a card.
        tab(3);
        tapRow(0);
        assertEquals("Κέντρο Θηροφυλακής Αττικής\nΤηλ:2100000031", message());
        dialog().dismiss();

        tab(0);
        tapRow(0);
        // Only card 11 shows imageButton4, and pressing it replaces the list with the sublist of
        // ids 21 and 22.
        assertEquals(View.GONE, card(POIPagerFragment.class, 12).findViewById(R.id.imageButton4).getVisibility());
        View more = card(POIPagerFragment.class, 11).findViewById(R.id.imageButton4);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        run(500);
        assertArrayEquals(new long[]{21, 22}, rows());
        tapRow(1);
        assertEquals("Ν. Γεωργίου\nΤηλ:6900000022", message());
        dialog().dismiss();
        // Back from the sublist keeps the tabs hidden and leaves the marker at this position.
        activity.onBackPressed();
        run(500);
        assertEquals(View.GONE, activity.findViewById(R.id.pois_tabs).getVisibility());
        assertMarker(37.984, 23.733);

        // A place with no subtype, phone or e-mail
        activity.onBackPressed();
        // The row has PARENT 3, ORD -1 and no phone or e-mail. Tapping row 0 of tab 2 then opens
        // its card, whose phone button stays hidden.
        MainActivity.db.execSQL("INSERT INTO pois (ID, PARENT, TYPE, TITLE, LAT, LNG, INSERT_MODE, ORD) VALUES (19, 3, 'Κτηνιατρείο', 'Κτηνιατρείο Τρικάλων', 39.55, 21.77, 2, -1)");
        tab(2);
        tapRow(0);
        View card = card(POIPagerFragment.class, 19);
        assertTrue(((TextView) card.findViewById(R.id.title)).getText().toString().contains("Κτηνιατρείο Τρικάλων"));
        assertEquals(View.GONE, card.findViewById(R.id.imageButton1).getVisibility());
    }

    @Test
    public void searchFiltersDownloadedPlaces() throws Exception {
        open();
        tab(5);
        // Tab 5 shows no rows until something is typed.
        assertEquals(0, rows().length);
        // -10 is below -9, so card() takes the search fragment without matching gID.
        androidx.appcompat.widget.SearchView sv = card(POIPagerFragmentSearch.class, -10).findViewById(R.id.searchview);
        // Submit is false, so the list must already filter as the query text changes.
        sv.setQuery("Κηφ", false);
        assertEquals(1, rows().length);
        tapRow(0);
        assertTrue(((TextView) card(POIPagerFragment.class, rows()[0]).findViewById(R.id.title)).getText().toString().contains("Κτηνιατρείο Κηφισιάς"));
        assertMarker(38.07, 23.81);
    }

    @Test
    public void myPointAddEditSendDelete() throws Exception {
        open();
        String uaid = MainActivity.UAID;
        tab(4);
        // Before any save, tab 4 holds only the add row with id -1.
        assertArrayEquals(new long[]{-1}, rows());
        ((MapPOIsFragment) page()).mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(38.6, 22.6)));
        settle();
        // The camera moves both before and after the add card opens. The marker, and the
        // coordinates later saved and sent, follow the last position, 38.5, 22.5.
        tapRow(0);
        ((MapPOIsFragment) page()).mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(38.5, 22.5)));
        settle();
        assertMarker(38.5, 22.5);
        // A new point's insert card has gID 0; when editing, gID is the point's own id.
        View add = card(POIPagerFragment_Ins.class, 0);
        ((EditText) add.findViewById(R.id.addpoi_title)).setText("Καλύβα");
        // The choice made with addpoi_button3 reaches the backend as subtype "3".
        add.findViewById(R.id.addpoi_button3).performClick();
        add.findViewById(R.id.savebutton).performClick();
        run(500);
        // The new point is row 1, right after the add row.
        long id = rows()[1];
        // The upload ends after save returns, so SRV_STATUS is awaited rather than read once. The
        // backend id then has to appear in SRV_ID.
        waitFor(() -> "OK".equals(q("SELECT SRV_STATUS FROM pois WHERE ID = ?", id)));
        Backend.Entry e = backend.myPois.get(backend.myPois.size() - 1);
        assertEquals(uaid, e.owner);
        assertEquals("Καλύβα", e.title);
        assertEquals("3", e.subtype);
        assertEquals(String.valueOf(e.id), q("SELECT SRV_ID FROM pois WHERE ID = ?", id));
        assertEquals(38.5, Double.parseDouble(q("SELECT LAT FROM pois WHERE ID = ?", id)), 1e-9);
        // The account_poi_upd preference must end up equal to the backend's poiUpd value for this
        // UAID.
        waitFor(() -> String.valueOf(backend.poiUpd.get(uaid)).equals(PreferenceManager
                .getDefaultSharedPreferences(activity).getString("account_poi_upd", "").trim()));

        tapRow(1);
        // Edit opens an insert card under the same id, prefilled with the saved title.
        card(POIPagerFragment_My.class, id).findViewById(R.id.editButton).performClick();
        View edit = card(POIPagerFragment_Ins.class, id);
        assertEquals("Καλύβα", ((EditText) edit.findViewById(R.id.addpoi_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.addpoi_title)).setText("Καλύβα 2");
        edit.findViewById(R.id.savebutton).performClick();
        run(500);
        // Both the backend entry and the local row must carry the new title before the test goes
        // on.
        waitFor(() -> "Καλύβα 2".equals(backend.myPois.get(backend.myPois.size() - 1).title));
        waitFor(() -> "OK".equals(q("SELECT SRV_STATUS FROM pois WHERE ID = ? AND TITLE = 'Καλύβα 2'", id)));

        tapRow(1);
        card(POIPagerFragment_My.class, id).findViewById(R.id.sendButton).performClick();
        // Send shows a list whose item 0 is the SMS choice.
        ListView items = dialog().getListView();
        assertEquals("με SMS", items.getAdapter().getItem(0));
        started();
        // A null view is enough because the dialog's listener uses only the position.
        items.performItemClick(null, 0, 0);
        assertEquals("http://maps.google.com/?q=38.5,22.5", started().getStringExtra("sms_body"));

        card(POIPagerFragment_My.class, id).findViewById(R.id.delButton).performClick();
        // Delete first asks for confirmation, and the positive button carries the delete label.
        assertEquals("ΔΙΑΓΡΑΦΗ", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        // The list drops the row at once, the database row goes later, and no backend entry of
        // this owner may remain.
        assertArrayEquals(new long[]{-1}, rows());
        waitFor(() -> q("SELECT ID FROM pois WHERE ID = ?", id) == null);
        assertTrue(backend.myPois.stream().noneMatch(x -> x.owner.equals(uaid)));
    }
}
