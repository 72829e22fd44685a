// Stand-in for the CM5 printer SDK (a device): told the result of a print.
package com.ralbevio.sdk.cm5.deviceLibrary.Printer;

public interface PrinterCallbacks {
    void onPrintResult(int retCode);
}
