/*
 * Robolectric tests of the data update against the test back end. They cover a first-run download
 * into the local database and preferences, the notification channels and the device's messaging
 * token. They also cover relocking when the server refuses a stored key, and the skipping of files
 * already at their version. The DEL entries, the new-version dialog and callHTTP.get's empty
 * answer for a failed request are tested too.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;

public class DataUpdateTest extends AppTest {

    /**
     * Runs a single-value query on the app's shared database and returns the first column of the
     * first row as text.
     */
    private static String q(String sql, String... args) {
        return DatabaseUtils.stringForQuery(MainActivity.db, sql, args);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Starts a data check directly with the device's UAID, then gives it 500 ms to download and
     * apply files.
     */
    private void check() {
        new DataUpdater(activity, "-", MainActivity.UAID, null).check();
        run(500);
    }

    @Test
    public void freeInstallDownloadsDataAndRegistersDevice() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A channel the app does not define is made before start; the later assertion expects
        // exactly the app's three channels, so the update is expected to remove it.
        nm.createNotificationChannel(new NotificationChannel("stale", "Παλιό", NotificationManager.IMPORTANCE_HIGH));
        start();

        assertEquals("4", q("SELECT COUNT(*) FROM areas"));
        // Polygons store the colour with a leading '#', while area_types stores it bare, and its
        // list also holds the pois and rythm entries.
        assertEquals("2", q("SELECT COUNT(*) FROM area_polygons WHERE COLOR = ?", "#ff0000"));
        assertEquals("00aa00,ff0000,ff8800,pois,rythm", q("SELECT GROUP_CONCAT(COLOR) FROM (SELECT COLOR FROM area_types ORDER BY COLOR)"));
        assertEquals("3", q("SELECT COUNT(*) FROM pois WHERE INSERT_MODE = 3"));
        String rythm = activity.getPreferences(0).getString("rythm", "");
        assertTrue(rythm.startsWith("Ρυθμιστική Απόφαση Θήρας 2023-2024\n"));
        // The progress dialog is looked for among every dialog shown rather than the latest, and
        // DataUpdater.alert must be null once the update has finished.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.progressBar) != null));
        assertNull(DataUpdater.alert);

        Set<String> ids = new TreeSet<>();
        for (NotificationChannel c : nm.getNotificationChannels()) ids.add(c.getId());
        assertEquals("[alerts, attica, ixsavel_news]", ids.toString());
        // The back end must hold this device's messaging token under its UAID.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), backend.tokens.get(MainActivity.UAID));

        tapMenu(8);
        assertEquals(rythm, ((TextView) activity.findViewById(R.id.rythm_text)).getText().toString());
    }

    @Test
    public void refusedKeyRelocksOnActivationPage() {
        startActivated();
        // startActivated stops 500 ms in, before the check; the extra 1.5 s lets the check send
        // the key, have it refused and relock the app.
        run(1500);
        assertTrue(page() instanceof RegisterFragment);
        assertFalse(activity.unlocked);
        assertFalse(activity.getPreferences(0).contains("activKey_" + MainActivity.reg_year));
        // A locked menu entry is drawn at 30% opacity.
        assertEquals(0.3f, menuEntry(1).getAlpha(), 0.001);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Ο κωδικός ενεργοποίησης δεν είναι έγκυρος.\n", text(d, android.R.id.message));

        tapMenu(8);
        // After the refusal nothing was downloaded: the regulation page shows its fallback text
        // and the areas table is empty.
        assertEquals("Η ρυθμιστική δεν έχει ληφθεί ακόμη.", ((TextView) activity.findViewById(R.id.rythm_text)).getText().toString());
        assertEquals("0", q("SELECT COUNT(*) FROM areas"));
    }

    @Test
    public void checkSkipsKnownFilesKeepsDeletedMapAndWarnsOfNewVersion() {
        start();
        // The red areas are deleted locally while the server's file versions stay the same, so
        // their staying gone shows the check skips files already at the stored version.
        MainActivity.db.delete("areas", "COLOR = ?", new String[]{"#ff0000"});
        // A server version one above the app's is expected to show the new-version dialog on every
        // check.
        backend.newestVersion = MainActivity.VERSION + 1;
        check();
        assertEquals("0", q("SELECT COUNT(*) FROM areas WHERE COLOR = ?", "#ff0000"));
        assertEquals("Βρέθηκε νέα έκδοση.", text(ShadowDialog.getLatestDialog(), R.id.alertTitle));

        // Version 2 on both files makes them new again: the red map comes back with two areas and
        // version 2 in area_types, while the second file is now marked DEL.
        backend.files.get(0).version = "2";
        backend.files.get(1).version = "2";
        backend.files.get(1).mode = "DEL";
        check();
        assertEquals("Βρέθηκε νέα έκδοση.", text(ShadowDialog.getLatestDialog(), R.id.alertTitle));
        assertEquals("2", q("SELECT COUNT(*) FROM areas WHERE COLOR = ?", "#ff0000"));
        assertEquals("2", q("SELECT VERSION FROM area_types WHERE COLOR = ?", "ff0000"));
        // DEL loads the file "empty" in the map's place: the map's areas stay
        assertEquals("1", q("SELECT COUNT(*) FROM areas WHERE COLOR = ?", "#ff8800"));
        assertEquals("1", q("SELECT VERSION FROM area_types WHERE COLOR = ?", "ff8800"));
        assertEquals("2:DEL", q("SELECT VERSION || ':' || TYPE FROM area_types WHERE COLOR = ?", "empty"));
    }

    @Test
    public void getAnswersEmptyUnlessOk() {
        // Page 99 is expected to fail, and get answers an empty string for a response that is not
        // OK; page 1 returns a JSON array.
        assertEquals("", callHTTP.get("https://outdoortv.gr/wp-json/wp/v2/posts?page=99"));
        assertTrue(callHTTP.get("https://outdoortv.gr/wp-json/wp/v2/posts?page=1").startsWith("[{"));
    }
}
