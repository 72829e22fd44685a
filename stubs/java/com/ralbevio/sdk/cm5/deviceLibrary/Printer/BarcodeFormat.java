// Stand-in for the CM5 printer SDK (a device): the barcode formats the app prints.
package com.ralbevio.sdk.cm5.deviceLibrary.Printer;

public enum BarcodeFormat {
    EAN_13, CODE_128
}
