/*
 * Tests the contacts-and-message screen. Contacts come back from the system picker through a local
 * content provider, rows are toggled by tapping, and the send button starts one SMS to the checked
 * numbers with the typed message and a maps link of the last known location. Deleted rows stay
 * deleted when the screen is reopened. storageRules checks the adapter's save and load through the
 * activity's preferences under the key "redbutton", including how it handles malformed stored
 * text.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class RedButtonTest extends AppTest {

    /** The picker's data row: content://t5contacts/NAME/HAS_PHONE_NUMBER/DATA1. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            List<String> v = uri.getPathSegments();
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER, Phone.DATA1});
            c.addRow(new Object[]{v.get(0), v.get(1), v.get(2)});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ListView list() {
        return activity.findViewById(R.id.listview);
    }

    /**
     * The last row starts the pick. Only the low 16 bits of the request code are compared because
     * a request made from a fragment may carry higher bits. The chosen URI is then returned as an
     * OK result.
     */
    private void pick(String contact) {
        ListView lv = list();
        int add = lv.getAdapter().getCount() - 1;
        lv.performItemClick(null, add, add);
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, r.intent.getType());
        assertEquals(301, r.requestCode & 0xffff);
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://t5contacts/" + contact)));
        settle();
    }

    private String title(int row) {
        return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Reports the resource id the row's image was created from, which shows whether the row is
     * checked.
     */
    private int checkBox(int row) {
        ImageView img = list().getAdapter().getView(row, null, list()).findViewById(R.id.img);
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void contactsMessageAndSms() {
        // Registers the provider under the authority that pick() builds its URIs with.
        Robolectric.buildContentProvider(Contacts.class).create("t5contacts");
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(38.25);
        loc.setLongitude(21.75);
        loc.setTime(System.currentTimeMillis());
        // This last known fix is what ends up in the SMS body as 38.25,21.75.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        startActivated();
        tapMenu(5);

        pick("Άννα/1/6900000001");
        pick("Νίκος/1/6900000002");
        // A contact with has-phone 0 is not added and shows a toast. That leaves two contacts plus
        // the add row, three rows in all.
        pick("Ελένη/0/-");
        assertEquals("Δεν βρέθηκε καταχωρημένος αριθμός τηλεφώνου στην επαφή.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Άννα\n6900000001", title(0));

        // Tapping row 1 unchecks it, so the SMS goes only to the first number.
        list().performItemClick(null, 1, 1);
        assertEquals(R.drawable.ic_check_box_outline_blank_white_24dp, checkBox(1));
        assertEquals(R.drawable.ic_check_box_white_24dp, checkBox(0));
        ((EditText) activity.findViewById(R.id.input_msg)).setText("Βοήθεια");
        activity.findViewById(R.id.imageButton).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:6900000001;", sms.getDataString());
        assertEquals("Βοήθεια http://maps.google.com/?q=38.25,21.75", sms.getStringExtra("sms_body"));

        // After deleting row 0 and reopening the screen, the list still lacks it and the typed
        // message is kept.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.delButton).performClick();
        tapMenu(5);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Νίκος\n6900000002", title(0));
        assertEquals("Βοήθεια", ((EditText) activity.findViewById(R.id.input_msg)).getText().toString());
    }

    @Test
    public void storageRules() {
        // A bare Activity is enough, since only its preferences are used.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RedButtonAdapter out = new RedButtonAdapter();
        out.loadPersons(a);
        // With nothing stored, the count is 1, just the add row.
        assertEquals(1, out.getCount());
        out.addPerson("Άννα", "690");
        out.addPerson("Νίκος", "+30 691");
        out.savePersons(a);
        RedButtonAdapter in = new RedButtonAdapter();
        in.loadPersons(a);
        assertEquals(2, in.data.size());
        assertEquals("Νίκος", in.data.get(1).name);
        assertEquals("+30 691", in.data.get(1).phone);

        // Loading this stored value keeps only two people, the second named Γ, so the malformed
        // parts are dropped.
        a.getPreferences(0).edit().putString("redbutton",
                "Α-@s!m@-1-@s,m@-χαλασμένο-@s,m@-Β-@s!m@-2-@s!m@-3-@s,m@-Γ-@s!m@-4-@s,m@-").commit();
        in.loadPersons(a);
        assertEquals(2, in.data.size());
        assertEquals("Γ", in.data.get(1).name);
        // Adding four people to two leaves getCount at 5, so not every add grows the count.
        for (int i = 0; i < 4; i++) in.addPerson("Χ" + i, "" + i);
        assertEquals(5, in.getCount());
    }
}
