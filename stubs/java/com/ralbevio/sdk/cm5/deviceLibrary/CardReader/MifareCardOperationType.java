// Stand-in for the CM5 Mifare SDK (a device): the value-block operation of a BlockEntity.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public enum MifareCardOperationType {
    INCREMENT
}
