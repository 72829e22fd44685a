// Stand-in for the CM5 Mifare SDK (a device): what authority() is given.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public class AuthEntity {
    private String uid;
    private MifareKeyType keyType;
    private int blkNo;
    private byte[] pwd;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public MifareKeyType getKeyType() { return keyType; }
    public void setKeyType(MifareKeyType keyType) { this.keyType = keyType; }
    public int getBlkNo() { return blkNo; }
    public void setBlkNo(int blkNo) { this.blkNo = blkNo; }
    public byte[] getPwd() { return pwd; }
    public void setPwd(byte[] pwd) { this.pwd = pwd; }
}
