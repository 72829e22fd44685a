/*
 * Robolectric checks of the device SDK classes the app relies on. They cover BeepManager's sound,
 * vibration and release, CardReader finding a card in the RF slot, and PrinterPaxHelper returning
 * one shared instance. They also check PaymentSystem lookups by code and name, and the
 * SerializationUtils helpers for hex, tracks and objects.
 */
package com.dordemex.frontandroidbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.ralbevio.cm5.base.PaymentSystem;
import com.ralbevio.cm5.base.utils.SerializationUtils;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardInfoEntity;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardReader;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardSlotType;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.OnCardInfoListener;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.RfCardTypeEnum;
import com.ralbevio.sdk.cm5.deviceLibrary.scanner.newScanner.beep.BeepManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import printer.PrinterPaxHelper;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @Test
    public void beepManagerPlaysTheBeepVibratesAndReleases() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Vibration is turned on in the default shared preferences before the manager is created
        // and played.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("preferences_vibrate", true).commit();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every media source an empty MediaInfo so Robolectric's MediaPlayer shadow can
        // prepare it; the create listener records each player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        BeepManager beep = new BeepManager(activity);
        beep.playBeepSoundAndVibrate();

        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The vibration lasts 200 ms.
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        beep.close();
        // close releases the player, which then reaches END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void cardReaderReportsTheCardInTheRfSlot() {
        CardReader reader = new CardReader(RuntimeEnvironment.getApplication());
        Map<Integer, CardInfoEntity> found = new HashMap<>();

        // Searches the RF slot with a timeout of 60; the listener stores each card under its
        // return code, which for the found card equals the RF slot's type value.
        reader.searchCard(List.of(CardSlotType.RF), 60, new OnCardInfoListener() {
            public void onCardDetected() {}
            public void onCardInfo(int retCode, CardInfoEntity cardInfo) { found.put(retCode, cardInfo); }
            public void onSwipeIncorrect() {}
            public void onMultipleCards() {}
        });

        CardInfoEntity card = found.get(CardSlotType.RF.getType());
        assertEquals(CardSlotType.RF, card.getCardSlotType());
        assertEquals(RfCardTypeEnum.S50, card.getRfCardType());
        assertEquals(RfCardTypeEnum.S50, reader.getRfCardType(CardSlotType.RF));
        assertTrue(reader.cardExist(CardSlotType.RF));
        // Only the RF slot holds a card.
        assertFalse(reader.cardExist(CardSlotType.ICC));
    }

    @Test
    public void paxHelperIsOneSharedHelperHoldingThePrinter() throws Exception {
        PrinterPaxHelper helper = PrinterPaxHelper.getInstance(RuntimeEnvironment.getApplication());

        // Each getInstance call returns the same object.
        assertSame(helper, PrinterPaxHelper.getInstance(RuntimeEnvironment.getApplication()));
        assertNotNull(helper.m_print_pax);
    }

    @Test
    public void paymentSystemByCodeAndByName() {
        assertEquals(PaymentSystem.Ceca, PaymentSystem.get(2));
        assertEquals(PaymentSystem.Abanca, PaymentSystem.get("ABANCA"));
        // An unknown code throws UnsupportedOperationException with this message.
        assertEquals("PaymentSystem with code 7 not exists!",
                assertThrows(UnsupportedOperationException.class, () -> PaymentSystem.get(7)).getMessage());
    }

    @Test
    public void serializationUtilsHexTracksAndObjects() throws Exception {
        // Hex output is lowercase and input may be either case; -1 becomes ff.
        assertEquals("00ff7f", SerializationUtils.byteArrayToHexString(new byte[]{0, -1, 127}));
        assertArrayEquals(new byte[]{0, -1, 127}, SerializationUtils.hexStringToByteArray("00FF7f"));
        assertArrayEquals(new byte[]{3, 1, 2, 'A', 'B', 0, 0, 'C', 0}, SerializationUtils.reformAllTrackData("AB", null, "C"));
        HashMap<String, Integer> object = new HashMap<>(Map.of("tpv", 7));
        // A map survives a serialize and deserialize round trip as an equal map.
        assertEquals(object, SerializationUtils.deserializeObject(SerializationUtils.serializeObject(object)));
    }
}
