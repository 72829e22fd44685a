// Stand-in for the card in the CM5 reader's field (a device): one Mifare Classic S50 card held
// in memory, 16 sectors of 4 blocks of 16 bytes, each sector trailer holding key A FFFFFFFFFFFF.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

import com.ralbevio.cm5.base.utils.SerializationUtils;

public final class SimulatedCard {
    public static final String UID = "5A3C9E21";
    public static final byte[][] BLOCKS = new byte[64][16];

    static {
        System.arraycopy(SerializationUtils.hexStringToByteArray(UID), 0, BLOCKS[0], 0, 4);
        for (int trailer = 3; trailer < 64; trailer += 4) {
            BLOCKS[trailer] = SerializationUtils.hexStringToByteArray("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
        }
    }

    private SimulatedCard() {
    }
}
