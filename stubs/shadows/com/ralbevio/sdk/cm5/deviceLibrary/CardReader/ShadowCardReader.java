// Stand-in for the CM5 card reader's native library (a device): a Robolectric shadow of
// CardReader's natives that finds SimulatedCard, an S50, in the RF slot.
package com.ralbevio.sdk.cm5.deviceLibrary.CardReader;

import com.ralbevio.cm5.base.card.CardInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CardReader.class)
public class ShadowCardReader {

    @Implementation
    protected static int execSearchCard(byte[] cardSlot, int timeOut) {
        for (byte slot : cardSlot) {
            if (slot == CardSlotType.RF.getType()) {
                CardReader.onCardDetected();
                CardReader.onCardInfo(slot, new CardInfo(CardInfo.CardSlotType.RF, CardInfo.RfCardType.S50, SimulatedCard.UID));
                return 0;
            }
        }
        return -3;
    }

    @Implementation
    protected static int execGetRfCardType(int cardSlotType) {
        return cardSlotType == CardSlotType.RF.getType() ? RfCardTypeEnum.S50.ordinal() : -1;
    }

    @Implementation
    protected static boolean execCardExist(int cardSlotType) {
        return cardSlotType == CardSlotType.RF.getType();
    }
}
