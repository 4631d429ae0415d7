/*
 * Activation page that reuses RegisterFragment's view and completion logic but passes a null scan
 * listener, so createView hides the scan button. A typed code or a confirmed purchase is stored in
 * scannedCode and cnfYear, then handed to RegisterFragment.complete.
 */
package gr.raltaren.ixsavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * RegisterFragment without the scan button, shown once the scanner page has crashed the app.
 */
public class RegisterFragment_noscan extends ParentFragment {

    public String scannedCode, cnfYear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return RegisterFragment.createView(this, inflater, container, this::register, null);
    }

    void register(String code, String year) {
        scannedCode = code;
        cnfYear = year;
        registrationCompleted();
    }

    public void registrationCompleted() {
        RegisterFragment.complete(activity, scannedCode, cnfYear);
    }

    public void completeIABPurchase() {
        // A purchase is recorded under IAP_year rather than reg_year; its "inapp_" prefix keeps
        // complete from also storing it as a turtledove key.
        if (RegisterFragment.purchased(activity)) register("inapp_Purchase", "" + MainActivity.IAP_year);
    }

    public boolean backPressed() {
        return false;
    }
}
