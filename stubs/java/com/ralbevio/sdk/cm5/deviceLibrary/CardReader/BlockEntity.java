// Stand-in for the CM5 Mifare SDK (a device): one block to read or write.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

import com.ralbevio.cm5.base.utils.SerializationUtils;

public class BlockEntity {
    private MifareCardOperationType operationType;
    private int blkNo;
    private byte[] blkData;

    public void setOperationType(MifareCardOperationType operationType) { this.operationType = operationType; }
    public int getBlkNo() { return blkNo; }
    public void setBlkNo(int blkNo) { this.blkNo = blkNo; }
    public byte[] getBlkData() { return blkData; }
    public void setBlkData(byte[] blkData) { this.blkData = blkData; }

    @Override
    public String toString() {
        return "Block " + blkNo + ": " + (blkData == null ? "" : SerializationUtils.byteArrayToHexString(blkData));
    }
}
