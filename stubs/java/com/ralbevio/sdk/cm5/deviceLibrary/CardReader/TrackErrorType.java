// Stand-in for the CM5 card SDK (a device): how a magnetic track was read.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public enum TrackErrorType {
    NONE, PARITY, LRC;

    public static TrackErrorType get(int errorType) {
        return errorType >= 0 && errorType < values().length ? values()[errorType] : null;
    }
}
