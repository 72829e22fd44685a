// Stand-in for the CM5 base card library (a device): Type B card data as the native call passes it.
package com.ralbevio.cm5.base.card;

public class TypeBInfo {
    private String atqb;
    private String attrResp;

    public TypeBInfo(String atqb, String attrResp) {
        this.atqb = atqb;
        this.attrResp = attrResp;
    }

    public String serialize() {
        return atqb + "," + attrResp;
    }

    public void deserialize(String data) {
        String[] fields = data.split(",", -1);
        atqb = fields[0];
        attrResp = fields[1];
    }

    public String getAtqb() { return atqb; }
    public String getAttrResp() { return attrResp; }
}
