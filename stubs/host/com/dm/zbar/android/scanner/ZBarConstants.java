// Stand-in for the ZBar scanner library's ZBarConstants: keys of the scan settings and results.
package com.dm.zbar.android.scanner;

public interface ZBarConstants {
    String SCAN_MODES = "SCAN_MODES";
    String ERROR_INFO = "ERROR_INFO";
    String SCAN_RESULT = "SCAN_RESULT";
    String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
}
