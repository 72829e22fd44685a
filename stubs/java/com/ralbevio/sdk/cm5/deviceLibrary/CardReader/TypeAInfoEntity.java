// Stand-in for the CM5 card SDK (a device): a Type A card's answer to select.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public class TypeAInfoEntity {
    private String atqa;
    private String sak;
    private String uid;
    private String ats;

    public String getAtqa() { return atqa; }
    public void setAtqa(String atqa) { this.atqa = atqa; }
    public String getSak() { return sak; }
    public void setSak(String sak) { this.sak = sak; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getAts() { return ats; }
    public void setAts(String ats) { this.ats = ats; }
}
