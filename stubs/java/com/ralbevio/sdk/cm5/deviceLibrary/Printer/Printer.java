// Stand-in for the CM5 / CM35 printer SDK (a device): it writes what it would print to the
// Android log, tag "CM5Printer". Its status comes from the system property cm5.printer.status
// (0, ready, unless set), so a run or a test can give the paper-out and other printer states.
package com.ralbevio.sdk.cm5.deviceLibrary.Printer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    private static final String TAG = "CM5Printer";
    private final List<String> ticket = new ArrayList<>();

    public Printer(Context context) {
    }

    public void initPrinter() {
        ticket.clear();
    }

    public void feedPaper(int pixels) {
        Log.i(TAG, "feed " + pixels);
    }

    public int getStatus() {
        return Integer.getInteger("cm5.printer.status", 0);
    }

    public void setGray(GrayLevel level) {
        Log.i(TAG, "gray " + level);
    }

    public void appendStr(String text, int fontSize, Align align, boolean bold) {
        ticket.add(bold ? "<b>" + text + "</b>" : text);
    }

    public void appendBarcode(String data, int height, int width, int margin, BarcodeFormat format, Align align) {
        ticket.add("[" + format + " " + data + "]");
    }

    public void appendQRcode(String data, int size, Align align) {
        ticket.add("[QR " + data + "]");
    }

    public int startPrint(boolean autoCut, PrinterCallbacks callbacks) {
        int status = getStatus();
        if (status == 0) {
            for (String line : ticket) Log.i(TAG, line);
            ticket.clear();
        }
        callbacks.onPrintResult(status);
        return status;
    }
}
