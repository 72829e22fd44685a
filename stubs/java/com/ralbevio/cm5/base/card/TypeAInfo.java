// Stand-in for the CM5 base card library (a device): Type A card data as the native call passes it.
package com.ralbevio.cm5.base.card;

public class TypeAInfo {
    private String atqa;
    private String sak;
    private String uid;
    private String ats;

    public TypeAInfo(String atqa, String sak, String uid, String ats) {
        this.atqa = atqa;
        this.sak = sak;
        this.uid = uid;
        this.ats = ats;
    }

    public String serialize() {
        return atqa + "," + sak + "," + uid + "," + ats;
    }

    public void deserialize(String data) {
        String[] fields = data.split(",", -1);
        atqa = fields[0];
        sak = fields[1];
        uid = fields[2];
        ats = fields[3];
    }

    public String getAtqa() { return atqa; }
    public String getSak() { return sak; }
    public String getUid() { return uid; }
    public String getAts() { return ats; }
}
