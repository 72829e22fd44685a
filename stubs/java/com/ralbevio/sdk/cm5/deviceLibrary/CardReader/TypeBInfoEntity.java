// Stand-in for the CM5 card SDK (a device): a Type B card's answer to request.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public class TypeBInfoEntity {
    private String atqb;
    private String attrResp;

    public String getAtqb() { return atqb; }
    public void setAtqb(String atqb) { this.atqb = atqb; }
    public String getAttrResp() { return attrResp; }
    public void setAttrResp(String attrResp) { this.attrResp = attrResp; }
}
