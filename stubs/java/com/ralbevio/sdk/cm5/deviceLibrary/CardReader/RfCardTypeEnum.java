// Stand-in for the CM5 card SDK (a device): contactless card types; the native code is the ordinal.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public enum RfCardTypeEnum {
    S50, ULTRALIGHT;

    public static RfCardTypeEnum get(int cardType) {
        return cardType >= 0 && cardType < values().length ? values()[cardType] : null;
    }
}
