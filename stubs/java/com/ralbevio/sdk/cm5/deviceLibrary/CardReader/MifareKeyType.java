// Stand-in for the CM5 Mifare SDK (a device): which sector key authenticates.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public enum MifareKeyType {
    KEYTYPE_A, KEYTYPE_B
}
