/*
 * String keys for intent extras carrying scan modes, error details and scan results.
 */
package gr.raltaren.ixsavel;

public interface ZBarConstants {
    final String SCAN_MODES = "SCAN_MODES";
    final String ERROR_INFO = "ERROR_INFO";
    final String SCAN_RESULT = "SCAN_RESULT";
    final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
}
