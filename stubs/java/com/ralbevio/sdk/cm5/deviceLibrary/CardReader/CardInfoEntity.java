// Stand-in for the CM5 card SDK (a device): the card that a search reports.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public class CardInfoEntity {
    private String cardNo;
    private CardSlotType cardSlotType;
    private RfCardTypeEnum rfCardType;
    private boolean icc;
    private String csn;
    private String track1;
    private String track2;
    private String track3;
    private String expireDate;
    private String serviceCode;
    private TrackErrorType track1ErrorType;
    private TrackErrorType track2ErrorType;
    private TrackErrorType track3ErrorType;

    public CardSlotType getCardSlotType() { return cardSlotType; }
    public RfCardTypeEnum getRfCardType() { return rfCardType; }

    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
    public void setCardSlotType(CardSlotType cardSlotType) { this.cardSlotType = cardSlotType; }
    public void setRfCardType(RfCardTypeEnum rfCardType) { this.rfCardType = rfCardType; }
    public void setICC(boolean icc) { this.icc = icc; }
    public void setCsn(String csn) { this.csn = csn; }
    public void setTrack1(String track1) { this.track1 = track1; }
    public void setTrack2(String track2) { this.track2 = track2; }
    public void setTrack3(String track3) { this.track3 = track3; }
    public void setExpireDate(String expireDate) { this.expireDate = expireDate; }
    public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }
    public void setTrack1ErrorType(TrackErrorType type) { this.track1ErrorType = type; }
    public void setTrack2ErrorType(TrackErrorType type) { this.track2ErrorType = type; }
    public void setTrack3ErrorType(TrackErrorType type) { this.track3ErrorType = type; }
}
