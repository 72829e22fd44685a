package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

import android.content.Context;

import com.ralbevio.cm5.base.card.CardInfo;
import com.ralbevio.cm5.base.card.TypeAInfo;
import com.ralbevio.cm5.base.card.TypeBInfo;
import com.ralbevio.sdk.cm5.deviceLibrary.IDevice;

import java.util.List;

/**
 * Wraps the static native card-reader calls. Slots are passed to native code as the int from
 * CardSlotType.getType().
 */
public class CardReader extends IDevice {

    /**
     * Static, so all instances share it. Each searchCard call replaces it, and the static
     * callbacks below use it without a null check. A callback before any search throws
     * NullPointerException.
     */
    private static OnCardInfoListener mCardInfoListener;

    public CardReader(Context mContext) {
        super(mContext);
    }


    /**
     * Check card present or not
     *
     * @param mCardSlotType the card slot currently being checked
     * @return if card is present
     */
    public boolean cardExist(CardSlotType mCardSlotType) {
        // A null slot throws NullPointerException here, unlike close, openCard and setETU, which
        // throw AssertionError.
        return execCardExist(mCardSlotType.getType());
    }


    /**
     * Close card
     *
     * @param mCardSlotType card slot
     */
    public void close(CardSlotType mCardSlotType) {
        if (mCardSlotType == null)
            throw new AssertionError();
        execCloseCard(mCardSlotType.getType());
    }

    /**
     * Get RF card TypeA info
     *
     * @param mTypeAInfo TypeAInfo entity
     * @return result code; the entity is filled in when it is not negative
     */
    public int getRfCardInfo(TypeAInfoEntity mTypeAInfo) {
        if (mTypeAInfo == null)
            throw new AssertionError();

        // Seeds the native call with the entity's current values.
        TypeAInfo info = new TypeAInfo(mTypeAInfo.getAtqa(), mTypeAInfo.getSak(),
                mTypeAInfo.getUid(), mTypeAInfo.getAts());

        // The builder serves as an in/out buffer: it carries the serialized request in, and the
        // result is read back from the same builder.
        StringBuilder obj = new StringBuilder();
        obj.append(info.serialize());
        int ret = execGetRfCardInfoA(obj);

        // On a negative result the entity is left unchanged.
        if (ret >= 0) {
            info.deserialize(obj.toString());
            mTypeAInfo.setAtqa(info.getAtqa());
            mTypeAInfo.setSak(info.getSak());
            mTypeAInfo.setUid(info.getUid());
            mTypeAInfo.setAts(info.getAts());
        }
        return ret;
    }


    /**
     * Get RF card TypeB info
     *
     * @param mTypeBInfo TypeBInfo entity
     * @return result code; the entity is filled in when it is not negative
     */
    public int getRfCardInfo(TypeBInfoEntity mTypeBInfo) {
        // No null guard here, so a null entity throws NullPointerException.
        TypeBInfo info = new TypeBInfo(mTypeBInfo.getAtqb(), mTypeBInfo.getAttrResp());

        StringBuilder obj = new StringBuilder();
        obj.append(info.serialize());
        int ret = execGetRfCardInfoB(obj);

        if (ret >= 0) {
            info.deserialize(obj.toString());
            mTypeBInfo.setAtqb(info.getAtqb());
            mTypeBInfo.setAttrResp(info.getAttrResp());
        }
        return ret;
    }


    /**
     * Get the contactless card type
     *
     * @return {@link RfCardTypeEnum}, or null if the native call fails
     */
    public RfCardTypeEnum getRfCardType(CardSlotType mCardSlotType) {
        int cardType = execGetRfCardType(mCardSlotType.getType());
        if (cardType < 0)
            return null;
        // The native code is used directly as an ordinal, so RfCardTypeEnum's declaration order
        // must match the native numbering. Code 2 gives the third constant. A code past the last
        // constant throws ArrayIndexOutOfBoundsException.
        return RfCardTypeEnum.values()[cardType];
    }

    /**
     * Open card
     */
    public void openCard(CardSlotType mCardSlotType) {
        if (mCardSlotType == null)
            throw new AssertionError();
        execOpenCard(mCardSlotType.getType());
    }

    /**
     * Search card
     *
     * @param cardSlotTypes  card slot
     * @param timeOut        search timeout
     * @param mCardInfoListener callback handler
     * @return result of the native search
     */
    public int searchCard(List<CardSlotType> cardSlotTypes, int timeOut, OnCardInfoListener mCardInfoListener) {
        if (cardSlotTypes == null)
            throw new AssertionError();
        // Stored before the search starts, so callbacks raised during the search reach this
        // listener.
        CardReader.mCardInfoListener = mCardInfoListener;
        byte[] types = new byte[cardSlotTypes.size()];
        for (int i = 0; i < cardSlotTypes.size(); i++) {
            // Narrowed to byte: a type code above 127 wraps negative, e.g. 200 becomes -56.
            types[i] = (byte) cardSlotTypes.get(i).getType();
        }
        return execSearchCard(types, timeOut);
    }

    /**
     * Stop search card
     */
    public void stopSearch() {
        execStopSearch();
    }

    /**
     * Specific set etu
     *
     * @param mCardSlotType card slot
     * @param etu           etu parameter
     */
    public void setETU(CardSlotType mCardSlotType, int etu) {
        if (mCardSlotType == null)
            throw new AssertionError();
        execSetETU(mCardSlotType.getType(), etu);
    }

    /**
     * Set the return value of magnetic swipe card
     *
     * @param showRawData If true, the returned data is the raw data.
     */
    public void setMagReaderRawData(boolean showRawData) {
        execsetMagReaderRawData(showRawData);
    }

    public static native void execSetETU(int cardSlotType, int etu);

    public static native int execGetRfCardInfoA(Object mTypeAInfoObject);

    public static native int execGetRfCardInfoB(Object mTypeBInfoObject);

    public static native int execGetRfCardType(int cardSlotType);

    public static native int execSearchCard(byte[] cardSlot, int timeOut);

    public static native boolean execCardExist(int cardSlotType);

    public static native void execOpenCard(int cardSlotType);

    public static native void execCloseCard(int cardSlotType);

    public static native void execsetMagReaderRawData(boolean showRawData);

    public static native void execStopSearch();

    /**
     * The static callbacks forward to the listener from the latest searchCard call.
     */
    public static void onCardDetected() {
        mCardInfoListener.onCardDetected();
    }

    public static void onCardInfo(int cardSlotType, CardInfo info) {
        // The listener always gets a non-null entity. When info is null, every field keeps its
        // default.
        final CardInfoEntity mCardInfoEntity = new CardInfoEntity();
        if (info != null) {
            mCardInfoEntity.setCardNo(info.getCardNo());
            // Base-library enums are mapped to this package's enums through their numeric codes.
            // Null stays null.
            mCardInfoEntity.setCardSlotType(info.getCardSlotType() == null ? null : CardSlotType.get(info.getCardSlotType().getType()));
            mCardInfoEntity.setRfCardType(info.getRfCardType() == null ? null : RfCardTypeEnum.get(info.getRfCardType().getCardType()));
            mCardInfoEntity.setICC(info.isICC());
            mCardInfoEntity.setCsn(info.getCsn());
            mCardInfoEntity.setTrack1(info.getTrack1());
            mCardInfoEntity.setTrack2(info.getTrack2());
            mCardInfoEntity.setTrack3(info.getTrack3());
            mCardInfoEntity.setExpireDate(info.getExpireDate());
            mCardInfoEntity.setServiceCode(info.getServiceCode());
            mCardInfoEntity.setTrack1ErrorType(info.getTrack1ErrorType() == null ? null : TrackErrorType.get(info.getTrack1ErrorType().getErrorType()));
            mCardInfoEntity.setTrack2ErrorType(info.getTrack2ErrorType() == null ? null : TrackErrorType.get(info.getTrack2ErrorType().getErrorType()));
            mCardInfoEntity.setTrack3ErrorType(info.getTrack3ErrorType() == null ? null : TrackErrorType.get(info.getTrack3ErrorType().getErrorType()));
        }
        mCardInfoListener.onCardInfo(cardSlotType, mCardInfoEntity);
    }

    public static void onSwipeIncorrect() {
        mCardInfoListener.onSwipeIncorrect();
    }

    public static void onMultipleCards() {
        mCardInfoListener.onMultipleCards();
    }
}
