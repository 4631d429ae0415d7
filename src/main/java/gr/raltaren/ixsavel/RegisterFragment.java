package gr.raltaren.ixsavel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import net.sourceforge.zbar.Symbol;

import java.util.function.BiConsumer;

/**
 * Activation page: a typed, scanned or linked code, or an in-app purchase. The statics hold the logic
 * RegisterFragment_noscan shares.
 */
public class RegisterFragment extends ParentFragment {

    /**
     * The request code of the scanner; onActivityResult ignores results with any other code.
     */
    static final int SCAN_REQUEST = 201;

    /**
     * Held here until registrationCompleted hands them to complete.
     */
    public String scannedCode, cnfYear;
    Intent scanIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null scan listener keeps the scan button shown.
        return createView(this, inflater, container, this::register, b -> scan());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is up, so the scanner page did not crash: registerFragmentWithFallBack keeps offering it.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().remove("registrationFragmentCrashed").commit();
    }

    void register(String code, String year) {
        scannedCode = code;
        cnfYear = year;
        registrationCompleted();
    }

    public void registrationCompleted() {
        complete(activity, scannedCode, cnfYear);
    }

    public void completeIABPurchase() {
        // The purchase registers for IAP_year, which need not equal reg_year. Its code starts with
        // "inapp_", so complete stores no turtledove key for it.
        if (purchased(activity)) register("inapp_Purchase", "" + MainActivity.IAP_year);
    }

    public boolean backPressed() {
        // false: back is not consumed by this page.
        return false;
    }

    void scan() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // MainActivity.onRequestPermissionsResult starts the scanner once granted.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MainActivity.PERM_CAMERA);
            return;
        }
        // The intent is built just before the scanner starts, both here and after the permission
        // is granted.
        initScanner();
        startScanner();
    }

    public void initScanner() {
        scanIntent = new Intent(getActivity(), ZBarScannerActivity.class);
        // The scanner looks for QR codes only.
        scanIntent.putExtra(ZBarConstants.SCAN_MODES, new int[]{Symbol.QRCODE});
    }

    public void startScanner() {
        startActivityForResult(scanIntent, SCAN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored, even a RESULT_OK one.
        if (requestCode != SCAN_REQUEST || data == null) return;
        if (resultCode == Activity.RESULT_OK) {
            // A scanned code goes through the same path as a typed one.
            ((EditText) getView().findViewById(R.id.reg_code)).setText(data.getStringExtra(ZBarConstants.SCAN_RESULT));
            // The click goes through the same checks as a typed code: an empty code gets a toast,
            // and any other code is registered for reg_year.
            getView().findViewById(R.id.reg_activate).performClick();
        } else if (data.hasExtra(ZBarConstants.ERROR_INFO)) {
            // Only failures that carry ERROR_INFO are shown; a plain cancel stays silent.
            Toast.makeText(activity, data.getStringExtra(ZBarConstants.ERROR_INFO), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The page's view; a null scan listener hides the scan button. register takes (code, year).
     */
    static View createView(ParentFragment page, LayoutInflater inflater, ViewGroup container, BiConsumer<String, String> register, View.OnClickListener scan) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        // reg_year is the year the season ends in, e.g. 2027 for 2026-2027.
        ((TextView) v.findViewById(R.id.reg_season)).setText("Κυνηγετική περίοδος " + (MainActivity.reg_year - 1) + "-" + MainActivity.reg_year);
        EditText code = v.findViewById(R.id.reg_code);
        // A deep-link code fills the field but is only activated once the user taps.
        if (MainActivity.deepLinkRegKey != null) code.setText(MainActivity.deepLinkRegKey);

        v.findViewById(R.id.reg_activate).setOnClickListener(b -> {
            String c = code.getText().toString().trim();
            // The text is trimmed first, so a code of only spaces counts as empty.
            if (c.isEmpty()) Toast.makeText(page.activity, "Πληκτρολογήστε τον κωδικό ενεργοποίησης.", Toast.LENGTH_SHORT).show();
            else register.accept(c, "" + MainActivity.reg_year);
        });

        Button buy = v.findViewById(R.id.reg_buy);
        buy.setText("ΑΓΟΡΑ ΕΝΕΡΓΟΠΟΙΗΣΗΣ " + MainActivity.IAP_year);
        buy.setOnClickListener(b -> {
            // IAB is created and initialised on the first buy tap only; later taps reuse it for
            // the rest of the process.
            if (MainActivity.iab == null) {
                MainActivity.iab = new IAB();
                MainActivity.iab.init(page.activity);
            }
            MainActivity.iab.purchase(page.activity);
        });

        if (scan == null) v.findViewById(R.id.reg_scan).setVisibility(View.GONE);
        else v.findViewById(R.id.reg_scan).setOnClickListener(scan);
        return v;
    }

    static boolean purchased(MainActivity activity) {
        // On false the user gets a toast and nothing is stored.
        if (MainActivity.iab.isPurchased(true)) return true;
        Toast.makeText(activity, "Η αγορά δεν ολοκληρώθηκε.", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Stores code as the activation key of year; the server checks it on the following updateData.
     */
    static void complete(MainActivity activity, String code, String year) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("activKey_" + year, code);
        // As checkLogin's 2022 copy, a code that is not an in-app purchase is also the year's
        // turtledove key; checkLogin passes it to setTurtleDoveKey when year is reg_year.
        if (!code.startsWith("inapp_")) editor.putString("turtledoveKey_" + year, code);
        // commit, not apply: checkLogin below must read the new keys.
        editor.commit();

        // checkLogin must run first, so that unlocked and the menu's state reflect the new key
        // before the menu redraw and loadPage.
        activity.checkLogin();
        ((RecyclerView) activity.findViewById(R.id.menu_view)).getAdapter().notifyDataSetChanged();
        activity.updateData();
        // Only an unlocked app moves on to the map page; otherwise the user stays here.
        if (activity.unlocked) activity.loadPage(MainActivity.mapIdx);
    }
}
