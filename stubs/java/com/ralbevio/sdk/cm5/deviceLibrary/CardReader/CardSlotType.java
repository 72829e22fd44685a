// Stand-in for the CM5 card SDK (a device): the reader's slots, by the code the native side uses.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public enum CardSlotType {
    MAG(0), ICC(1), RF(2);

    private final int type;

    CardSlotType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static CardSlotType get(int type) {
        for (CardSlotType slot : values()) if (slot.type == type) return slot;
        return null;
    }
}
