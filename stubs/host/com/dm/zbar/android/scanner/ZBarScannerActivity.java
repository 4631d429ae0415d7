// Stand-in for the ZBar scanner library's ZBarScannerActivity: decodes nothing (no camera here).
// Without a camera it finishes at once with ERROR_INFO; otherwise it waits for whoever plays the
// camera (a test) to give the result intent with SCAN_RESULT and SCAN_RESULT_TYPE.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ZBarScannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setResult(RESULT_CANCELED, new Intent().putExtra(ZBarConstants.ERROR_INFO, "Η κάμερα δεν είναι διαθέσιμη"));
            finish();
            return;
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Αναμονή για κωδικό QR…");
        setContentView(text);
    }
}
