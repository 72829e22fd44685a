// Stand-in for the CM5 Mifare SDK (a device), over SimulatedCard: authority() opens one sector
// with its key A, and blocks of that sector can then be read and written, 16 bytes at most each.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

import android.content.Context;

import java.util.Arrays;

public class MifareCardManager {
    private static int authenticatedSector = -1;

    public MifareCardManager(Context context) {
    }

    public String readUid() {
        return SimulatedCard.UID;
    }

    public int authority(AuthEntity auth) {
        int block = auth.getBlkNo();
        authenticatedSector = -1;
        if (!SimulatedCard.UID.equals(auth.getUid()) || auth.getKeyType() != MifareKeyType.KEYTYPE_A
                || block < 0 || block >= SimulatedCard.BLOCKS.length) {
            return -10301;
        }
        byte[] keyA = Arrays.copyOf(SimulatedCard.BLOCKS[block / 4 * 4 + 3], 6);
        if (!Arrays.equals(keyA, auth.getPwd())) {
            return -10301;
        }
        authenticatedSector = block / 4;
        return 0;
    }

    public int readBlock(BlockEntity block) {
        if (!isOpen(block.getBlkNo())) return -1;
        block.setBlkData(SimulatedCard.BLOCKS[block.getBlkNo()].clone());
        return 0;
    }

    public int writeBlock(BlockEntity block) {
        if (!isOpen(block.getBlkNo()) || block.getBlkData() == null || block.getBlkData().length > 16) return -1;
        SimulatedCard.BLOCKS[block.getBlkNo()] = Arrays.copyOf(block.getBlkData(), 16);
        return 0;
    }

    private static boolean isOpen(int block) {
        return block >= 0 && block < SimulatedCard.BLOCKS.length && block / 4 == authenticatedSector;
    }
}
