// Stand-in for the CM5 card SDK (a device): told what a card search finds.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

public interface OnCardInfoListener {
    void onCardDetected();

    void onCardInfo(int retCode, CardInfoEntity cardInfo);

    void onSwipeIncorrect();

    void onMultipleCards();
}
