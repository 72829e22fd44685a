// Stand-in for the CM5 base card library (a device): the card that the native reader reports,
// with its slot, card type and track states as the base library's codes.
package com.ralbevio.cm5.base.card;

public class CardInfo {
    public enum CardSlotType {
        MAG(0), ICC(1), RF(2);

        private final int type;

        CardSlotType(int type) { this.type = type; }

        public int getType() { return type; }
    }

    public enum RfCardType {
        S50(0), ULTRALIGHT(1);

        private final int cardType;

        RfCardType(int cardType) { this.cardType = cardType; }

        public int getCardType() { return cardType; }
    }

    public enum TrackErrorType {
        NONE(0), PARITY(1), LRC(2);

        private final int errorType;

        TrackErrorType(int errorType) { this.errorType = errorType; }

        public int getErrorType() { return errorType; }
    }

    private final CardSlotType cardSlotType;
    private final RfCardType rfCardType;
    private final String csn;

    public CardInfo(CardSlotType cardSlotType, RfCardType rfCardType, String csn) {
        this.cardSlotType = cardSlotType;
        this.rfCardType = rfCardType;
        this.csn = csn;
    }

    public String getCardNo() { return null; }
    public CardSlotType getCardSlotType() { return cardSlotType; }
    public RfCardType getRfCardType() { return rfCardType; }
    public boolean isICC() { return cardSlotType == CardSlotType.ICC; }
    public String getCsn() { return csn; }
    public String getTrack1() { return null; }
    public String getTrack2() { return null; }
    public String getTrack3() { return null; }
    public String getExpireDate() { return null; }
    public String getServiceCode() { return null; }
    public TrackErrorType getTrack1ErrorType() { return null; }
    public TrackErrorType getTrack2ErrorType() { return null; }
    public TrackErrorType getTrack3ErrorType() { return null; }
}
