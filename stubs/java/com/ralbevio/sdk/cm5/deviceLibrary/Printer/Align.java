// Stand-in for the CM5 printer SDK (a device): text and code alignment.
package com.ralbevio.sdk.cm5.deviceLibrary.Printer;

public enum Align {
    LEFT, CENTER
}
