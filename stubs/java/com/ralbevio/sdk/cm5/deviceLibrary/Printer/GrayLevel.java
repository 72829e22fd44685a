// Stand-in for the CM5 printer SDK (a device): print darkness.
package com.ralbevio.sdk.cm5.deviceLibrary.Printer;

public enum GrayLevel {
    LEVEL_0, LEVEL_1, LEVEL_2
}
