/*
 * Covers the info page, login, logout, account creation, password reset, password change and the
 * phone-call permission flow against the test back end. Each test starts the main activity. It
 * then either taps the info menu entry or builds a login activity directly, fills its fields,
 * clicks, and runs the looper for 500 ms so the back-end reply lands. Results are checked in the
 * back end's device and account maps, in the account_name key of the default shared preferences,
 * and in the latest dialog or toast.
 */
package gr.raltaren.ixsavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InfoLoginTest extends AppTest {

    /**
     * These are the default preferences of the app context, where the tests write account_name and
     * check that login and logout change it.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Trimmed text of the latest alert's message view, used for the validation and confirmation
     * alerts below.
     */
    String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString().trim();
    }

    <T extends android.app.Activity> T login(Class<T> c, String name, String psw) {
        // Builds a fresh activity of the given class through create, start and resume, fills the
        // fields, clicks login and runs 500 ms for the reply. A null name leaves the name field as
        // the activity filled it, which the password-change test relies on.
        T a = Robolectric.buildActivity(c).setup().get();
        if (name != null) ((EditText) a.findViewById(R.id.txtName)).setText(name);
        ((EditText) a.findViewById(R.id.txtPsw)).setText(psw);
        a.findViewById(R.id.loginbutton).performClick();
        run(500);
        return a;
    }

    @Test
    public void infoFreeLoggedOut() {
        start();
        tapMenu(10);
        // Without activation the page shows the free edition line under the version and offers
        // login, not account details.
        assertEquals("v.23.1.1\nΔωρεάν Έκδοση", text(R.id.textView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginbutton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.accountInfo).getVisibility());
        activity.findViewById(R.id.loginbutton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoFullVersion() {
        startActivated();
        tapMenu(10);
        // The expected end year comes from MainActivity.reg_year, so the assert follows whatever
        // year the app sets.
        assertEquals("v.23.1.1\nΠλήρης Έκδοση έως 31/07/" + MainActivity.reg_year, text(R.id.textView));
    }

    @Test
    public void logoutClearsAccount() {
        start();
        // The device is linked both on the back end and in preferences so the page shows the
        // account. Logout must then undo both.
        backend.devices.put(MainActivity.UAID, "hunter@example.gr");
        prefs().edit().putString("account_name", "hunter@example.gr").commit();
        tapMenu(10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accountInfo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loginbutton).getVisibility());
        assertEquals("hunter@example.gr", text(R.id.textAccountName));
        activity.findViewById(R.id.logoutbutton).performClick();
        // Logout asks first; only the positive button clears the link.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        assertFalse(prefs().contains("account_name"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginbutton).getVisibility());
        assertFalse(backend.devices.containsKey(MainActivity.UAID));
    }

    @Test
    public void loginLinksDevice() {
        start();
        LoginActivity a = login(LoginActivity.class, "hunter@example.gr", "perdika1");
        assertEquals("hunter@example.gr", backend.devices.get(MainActivity.UAID));
        assertEquals("hunter@example.gr", prefs().getString("account_name", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginMistakes() {
        start();
        // An empty name, an address without a domain suffix and a wrong password each show their
        // own message. None of them links a device or closes the activity. Each call builds a new
        // activity.
        login(LoginActivity.class, "", "perdika1");
        assertEquals("Παρακαλώ συμπληρώστε το e-Mail", message());
        LoginActivity a = login(LoginActivity.class, "hunter@example", "perdika1");
        assertEquals("Λάθος λογαριασμός e-Mail", message());
        assertTrue(backend.devices.isEmpty());
        a = login(LoginActivity.class, "hunter@example.gr", "wrong");
        assertEquals("Λάθος κωδικός για τον λογαριασμό hunter@example.gr.", message());
        assertTrue(backend.devices.isEmpty());
        assertFalse(a.isFinishing());
        assertFalse(prefs().contains("account_name"));
    }

    @Test
    public void unknownEmailCreatesAccount() {
        start();
        LoginActivity a = login(LoginActivity.class, "new@example.gr", "tsixla2");
        // An unknown address first asks for confirmation. The account and device link exist only
        // after the positive button and another 500 ms.
        assertEquals("Δεν υπάρχει λογαριασμός με το e-mail new@example.gr. Να δημιουργηθεί;", message());
        assertFalse(backend.accounts.containsKey("new@example.gr"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        assertEquals("tsixla2", backend.accounts.get("new@example.gr"));
        assertEquals("new@example.gr", backend.devices.get(MainActivity.UAID));
        assertTrue(a.isFinishing());
    }

    @Test
    public void passwordReset() {
        start();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.txtName)).setText("hunter@example.gr");
        a.findViewById(R.id.resetpswbutton).performClick();
        run(500);
        // resets records each address a reset was asked for; one request gives a one-element list.
        assertEquals("[hunter@example.gr]", backend.resets.toString());
        assertEquals("Στάλθηκαν οδηγίες για νέο κωδικό στο hunter@example.gr.", ShadowToast.getTextOfLatestToast().trim());
    }

    @Test
    public void passwordChange() {
        start();
        backend.devices.put(MainActivity.UAID, "hunter@example.gr");
        prefs().edit().putString("account_name", "hunter@example.gr").commit();
        // The name is null here, so the field keeps the account name the activity filled in. An
        // empty password gets a prompt, and the second call stores the new password on the back
        // end.
        LoginChPswActivity a = login(LoginChPswActivity.class, null, "");
        assertEquals("Παρακαλώ συμπληρώστε τον κωδικό", message());
        assertEquals("hunter@example.gr", ((EditText) a.findViewById(R.id.txtName)).getText().toString());
        a = login(LoginChPswActivity.class, null, "nea-perdika");
        assertEquals("nea-perdika", backend.accounts.get("hunter@example.gr"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void callPhoneAsksPermission() {
        start();
        // The second number is shown in the dialog. The third is used for dialling: " 2101234567 "
        // becomes the URI tel:2101234567 without its spaces.
        activity.callPhone("Δασαρχείο", "210 1234567", " 2101234567 ");
        assertEquals("210 1234567", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERM_CALL_PHONE, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, req.requestedPermissions);
        grant(Manifest.permission.CALL_PHONE);
        // The grant and the result callback are delivered by hand to complete the request the
        // dialog started.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        while (call != null && !Intent.ACTION_CALL.equals(call.getAction())) call = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:2101234567", call.getDataString());
    }
}
