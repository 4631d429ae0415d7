/*
 * Exercises the registration page that shows while the app is locked. Codes arrive typed, from an
 * activation link or from a QR scan, or a key comes from an in-app purchase. Each path is checked
 * against what ends up in the "MainActivity" preferences under keys suffixed with a year, and
 * against the page shown afterwards. A stored crash flag switches the app to the page without
 * scanning.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.dm.zbar.android.scanner.ZBarConstants;
import com.dm.zbar.android.scanner.ZBarScannerActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

    SharedPreferences prefs() {
        // This preference file holds the activKey_, turtledoveKey_ and crash-flag entries.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /**
     * A refused code is first stored under both year keys. After run(2000) the refusal dialog
     * shows and activKey is gone, while the app stays locked on the registration page.
     */
    void assertRefused(String key) {
        assertEquals(key, prefs().getString("activKey_" + MainActivity.reg_year, null));
        assertEquals(key, prefs().getString("turtledoveKey_" + MainActivity.reg_year, null));
        run(2000);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ο κωδικός ενεργοποίησης δεν είναι έγκυρος.", ((TextView) d.findViewById(android.R.id.message)).getText().toString().trim());
        assertNull(prefs().getString("activKey_" + MainActivity.reg_year, null));
        assertFalse(activity.unlocked);
        assertTrue(page() instanceof RegisterFragment);
    }

    @Test
    public void typedCodeIsKeptAndRefused() {
        start();
        assertTrue(page() instanceof RegisterFragment);
        assertFalse(prefs().contains("registrationFragmentCrashed"));
        activity.findViewById(R.id.reg_activate).performClick();
        assertEquals("Πληκτρολογήστε τον κωδικό ενεργοποίησης.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("activKey_" + MainActivity.reg_year));
        ((EditText) activity.findViewById(R.id.reg_code)).setText(" ABC-123 ");
        // The surrounding spaces are dropped, so the stored key is ABC-123.
        activity.findViewById(R.id.reg_activate).performClick();
        assertRefused("ABC-123");
    }

    @Test
    public void activationLinkFillsCode() {
        // The link's key parameter is copied into the code field without a tap.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/activate?key=LNK-42")));
        assertTrue(page() instanceof RegisterFragment);
        assertEquals("LNK-42", ((EditText) activity.findViewById(R.id.reg_code)).getText().toString());
    }

    @Test
    public void scannedCodeIsActivated() {
        grant(Manifest.permission.CAMERA);
        start();
        activity.findViewById(R.id.reg_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is asked for exactly one scan mode, and its result goes through the same
        // refusal path as a typed code.
        assertArrayEquals(new int[]{64}, scan.intent.getIntArrayExtra(ZBarConstants.SCAN_MODES));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(ZBarConstants.SCAN_RESULT, "QR-777"));
        assertRefused("QR-777");
    }

    @Test
    public void scanAsksForCameraFirst() {
        start();
        activity.findViewById(R.id.reg_scan).performClick();
        // Without camera permission the scan button only requests it. The scanner starts after
        // onRequestPermissionsResult reports the grant.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERM_CAMERA, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, req.requestedPermissions);
        grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ZBarScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void unpaidPurchaseStaysLocked() {
        start();
        // With no granted purchase, the buy flow shows a toast and stores no key.
        activity.findViewById(R.id.reg_buy).performClick();
        run(500);
        assertEquals("Η αγορά δεν ολοκληρώθηκε.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("activKey_" + MainActivity.IAP_year));
        assertFalse(activity.unlocked);
        assertTrue(page() instanceof RegisterFragment);
    }

    @Test
    public void grantedPurchaseRegisters() {
        start();
        String key = "activKey_" + MainActivity.IAP_year;
        List<String> stored = new ArrayList<>();
        // The key can be written and then removed within run(2000), so every value written to it
        // is recorded instead of reading it once at the end.
        SharedPreferences.OnSharedPreferenceChangeListener l = (p, k) -> {
            if (k.equals(key)) stored.add(p.getString(k, null));
        };
        prefs().registerOnSharedPreferenceChangeListener(l);
        // Grants a purchase for the product id built from IAP_year before the buy button is
        // pressed.
        BillingClient.grantPurchaseForTest("gr.raltaren.ixsavel." + MainActivity.IAP_year);
        activity.findViewById(R.id.reg_buy).performClick();
        run(2000);
        prefs().unregisterOnSharedPreferenceChangeListener(l);
        assertEquals("inapp_Purchase", stored.get(0));
        assertFalse(prefs().contains("turtledoveKey_" + MainActivity.IAP_year));
        // Either way the app stays locked, and no turtledoveKey is written for a purchase.
        boolean thisSeason = MainActivity.IAP_year == MainActivity.reg_year;
        // The licence check refuses the key when it counts for this season.
        assertEquals(thisSeason ? null : "inapp_Purchase", prefs().getString("activKey_" + MainActivity.IAP_year, null));
        assertFalse(activity.unlocked);
    }

    @Test
    public void crashFlagShowsNoscanPage() {
        // The flag is set before start, so the first page is already the one without scanning. The
        // flag is left in place.
        prefs().edit().putString("registrationFragmentCrashed", "1").commit();
        start();
        assertTrue(page() instanceof RegisterFragment_noscan);
        assertEquals(View.GONE, activity.findViewById(R.id.reg_scan).getVisibility());
        assertTrue(prefs().contains("registrationFragmentCrashed"));
    }
}
