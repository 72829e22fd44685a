/*
 * Robolectric tests for card handling on the simulated card. Over the socket they cover WRITE and
 * READ and their waiting forms WRITW and READW, and at screen level the main card buttons. They
 * also call CardHelper directly: single-block reads and writes, and how leer and grabar turn a
 * byte count into blocks for each card type. Answers are JSON whose data field holds the written
 * summary or the text read.
 */
package com.dordemex.frontandroidbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dordemex.frontandroidbridge.card.CardHelper;
import com.ralbevio.cm5.base.utils.SerializationUtils;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardInfoEntity;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardSlotType;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.RfCardTypeEnum;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.SimulatedCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Test
    public void writwWritesTheCardAndAReadBackReturnsIt() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);
        int tpv = Integer.parseInt(port);

        // WRITE: answers ok at once; WRITW: takes a three-digit byte count, a space, then the
        // text.
        assertEquals("{'ok':true}", Terminal.command(tpv, "WRITE:"));
        JSONObject written = new JSONObject(Terminal.command(tpv, "WRITW:032 Hola tarjeta"));
        assertEquals("true", written.getString("ok"));
        // The data field starts with a fixed prefix and then lists each block's text after a bar.
        assertTrue(written.getString("data"), written.getString("data").startsWith("Tarjeta grabada con texto: |Hola tarjeta"));

        // The HTTP form of reading: the first request does not wait, the second waits and asks for
        // 32 bytes.
        Terminal.send(tpv, "POST /read HTTP/1.1\r\n\r\n{\"wait\":false,\"bytes_to_read\":32}");
        String answer = Terminal.send(tpv, "POST /read HTTP/1.1\r\n\r\n{\"wait\":true,\"bytes_to_read\":32}");
        // The JSON body starts after the first blank line of the HTTP answer.
        JSONObject read = new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
        assertEquals("true", read.getString("ok"));
        assertTrue(read.getString("data"), read.getString("data").startsWith("Hola tarjeta"));
        // The text is padded with spaces to the full 32 bytes asked for.
        assertEquals(32, read.getString("data").length());

        // The wait commands alone, with no non-wait command first, wait for their own card.
        written = new JSONObject(Terminal.command(tpv, "WRITW:032 Adios"));
        assertTrue(written.getString("data"), written.getString("data").startsWith("Tarjeta grabada con texto: |Adios"));
        read = new JSONObject(Terminal.command(tpv, "READW:032"));
        assertTrue(read.getString("data"), read.getString("data").startsWith("Adios"));
    }

    @Test
    public void aSectorThatRefusesTheKeyFailsTheWholeReadAndWrite() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);
        // Swaps block 11 of the shared static BLOCKS table for other bytes; it is restored in
        // finally so later tests see the unchanged card.
        byte[] trailer = SimulatedCard.BLOCKS[11];
        SimulatedCard.BLOCKS[11] = SerializationUtils.hexStringToByteArray("A0A1A2A3A4A5FF078069FFFFFFFFFFFF");
        try {
            // The read and the write both fail as a whole, and the write error comes in a
            // different, shorter format than the read error.
            assertEquals("{'ok':false, 'data': '', 'error': 'No se ha leido la tarjeta'}",
                    Terminal.command(Integer.parseInt(port), "READW:064"));
            assertEquals("{ok:false, data: ''}", Terminal.command(Integer.parseInt(port), "WRITW:064 Hola"));
        } finally {
            SimulatedCard.BLOCKS[11] = trailer;
        }
    }

    @Test
    public void readwOfMoreThanTheCardHoldsAnswersTheError() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        // READ : with a space is sent first; READW:721 then asks for more bytes than the card
        // holds and gets the not-read error.
        Terminal.command(Integer.parseInt(port), "READ :");
        assertEquals("{'ok':false, 'data': '', 'error': 'No se ha leido la tarjeta'}",
                Terminal.command(Integer.parseInt(port), "READW:721"));
    }

    @Test
    public void mainScreenCardButtonsShowProgressAndValueInTheLog() throws Exception {
        MainActivity activity = Terminal.launch(Server.DEVICE_CM5);

        activity.findViewById(R.id.writeCardButton).performClick();
        activity.findViewById(R.id.readCardButton).performClick();
        // Runs the work queued on the main looper so that the log text is complete before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        String log = Terminal.text(R.id.log);
        assertTrue(log, log.contains("*** WRITE DATA ***"));
        // 110 bytes in blocks of 16 round up to 7 blocks.
        assertTrue(log, log.contains("Cant. de bytes: 110 Cant. de bloques: 7"));
        // The 110-character pattern plus two spaces makes 112 = 7 × 16, so the read value is
        // padded out to whole blocks.
        assertTrue(log, log.contains("VALUE: '01234567890abcdefghijklmnopqrstuvwxyz01234567890abcdefghijklmnopqrstuvwxyz"
                + "01234567890abcdefghijklmnopqrstuvwxy  '"));
    }

    @Test
    public void blockCallsWriteAndReadSingleBlocks() {
        TextView log = new TextView(RuntimeEnvironment.getApplication());
        CardHelper helper = new CardHelper(RuntimeEnvironment.getApplication(), log);

        // Block 8 is written first; mifareCardTest writes its own text to block 2, as the log line
        // checked below shows.
        helper.writeDataBlock(8, "Bloque ocho");
        helper.mifareCardTest();
        helper.readDataBlock(8);
        shadowOf(Looper.getMainLooper()).idle();
        // Read values carry NUL padding, which is stripped before comparing.
        assertEquals("Bloque ocho", helper.getValue().replace("\0", ""));

        helper.readDataBlock(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hola Mundo!", helper.getValue().replace("\0", ""));
        assertTrue(log.getText().toString().contains("Si se ha podido se escribir en el bloque 2"));
    }

    @Test
    public void blockCountRoundsUpByCardTypeAndStopsPastTheCard() {
        TextView log = new TextView(RuntimeEnvironment.getApplication());
        CardHelper helper = new CardHelper(RuntimeEnvironment.getApplication(), log);

        // S50: 20 bytes round up to 2 blocks of 16. Ultralight: 20 bytes take 4 blocks, and 21
        // bytes need 5 against a limit of 4.
        helper.leer(0, card(RfCardTypeEnum.S50), "20");
        helper.leer(0, card(RfCardTypeEnum.ULTRALIGHT), "20");
        helper.leer(0, card(RfCardTypeEnum.ULTRALIGHT), "21");
        // 721 bytes round up to 46 blocks of 16, one more than the 45 allowed, so grabar refuses
        // and returns false.
        assertFalse(helper.grabar(0, card(RfCardTypeEnum.S50), "Hola", "721"));
        shadowOf(Looper.getMainLooper()).idle();

        String text = log.getText().toString();
        assertTrue(text, text.contains("Cant. de bytes: 20 Cant. de bloques: 2"));
        assertTrue(text, text.contains("Cant. de bytes: 20 Cant. de bloques: 4"));
        assertTrue(text, text.contains("Está intentando leer más datos de los permitidos en la tarjeta4 vs 5"));
        assertTrue(text, text.contains("Está intentando escribir más datos de los permitidos en la tarjeta45 vs 46"));
    }

    @Test
    public void grabarPadsTheTextAndSlicesItAcrossBlocks() {
        // A null log view is accepted; the result is still read through getValue.
        CardHelper helper = new CardHelper(RuntimeEnvironment.getApplication(), null);

        // The expected value keeps Hol, pads the first block to 16 characters, and fills the
        // second block with spaces.
        helper.grabar(0, card(RfCardTypeEnum.S50), "Holá", "20");

        assertEquals("Tarjeta grabada con texto: |Hol             |                 "
                + "('|' separa los datos de cada uno de los bloques)", helper.getValue());
        helper.leer(0, card(RfCardTypeEnum.S50), "32");
        // Reading 32 bytes returns the same text padded with spaces to 32 characters.
        assertEquals("Hol" + " ".repeat(29), helper.getValue());
    }

    @Test
    public void hexConvertsUtf8BothWays() {
        // Text is converted as UTF-8 bytes in lowercase hex; the euro sign takes three bytes.
        assertEquals("4869e282ac", CardHelper.textToHex("Hi€"));
        assertEquals("Hi€", CardHelper.hexToText("4869e282ac"));
    }

    private static CardInfoEntity card(RfCardTypeEnum type) {
        CardInfoEntity card = new CardInfoEntity();
        card.setCardSlotType(CardSlotType.RF);
        card.setRfCardType(type);
        return card;
    }
}
