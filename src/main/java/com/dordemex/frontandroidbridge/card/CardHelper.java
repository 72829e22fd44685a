/*
 * Reads and writes text on contactless Mifare-type cards through the device SDK's card reader. The
 * public entry points (read, write, writeDataBlock, readDataBlock, mifareCardTest) start an RF
 * card search, and when the listener reports a card they do the block work inside the callback.
 * The inner CardInfo maps the reported card type name to a block size and an ordered list of data
 * block numbers, and leer and grabar use it to turn a byte count into a number of blocks. Each
 * block is authenticated, then read or written through the Mifare manager, and non-zero returns
 * from the authentication, read and write helpers close the RF slot. Results go into the shared
 * value field, which getValue reads back, and progress messages are prepended to an optional
 * TextView on the UI thread.
 */
package com.dordemex.frontandroidbridge.card;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevio.cm5.base.utils.SerializationUtils;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.AuthEntity;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.BlockEntity;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardInfoEntity;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardReader;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.CardSlotType;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.MifareCardManager;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.MifareCardOperationType;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.MifareKeyType;
import com.ralbevio.sdk.cm5.deviceLibrary.CardReader.OnCardInfoListener;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CardHelper extends Activity {

    /**
     * Optional log view; when it is null, printInLog still runs but nothing is shown.
     */
    public TextView m_log = null;
    /**
     * Charset used to turn text into bytes for writes; reads decode with UTF-8 directly.
     */
    private Charset charset;
    private final Context mContext;
    private MifareCardManager mMifareCardManager = null;
    private CardReader mCardReader = null;
    private String typeOfCard = "";
    private CardInfo cardInfo = null;
    private String descCard;
    private ArrayList<Integer> blocks;
    /**
     * UID of the card most recently read by getUid.
     */
    private String m_uid;
    /**
     * Result of the last read or write, shared between the listener callbacks and getValue; it
     * stays null until first set, and getValue reports null as empty.
     */
    private String value;

    // define the type of the initial card search
    public CardSlotType cardSlotType = CardSlotType.RF;


    /**
     * Builds a helper without a log view, so only the toasts from showMessage are visible.
     */
    public  CardHelper(Context mContext){
        this.mContext = mContext;
        this.m_log = null;
        mCardReader = new CardReader(mContext);
        mMifareCardManager = new MifareCardManager(mContext);
        this.charset = StandardCharsets.UTF_8;
    }


    /**
     * Same setup as the other constructor, but progress messages are shown in the given view.
     */
    public CardHelper(Context mContext, TextView m_log) {
        this.mContext = mContext;
        mCardReader = new CardReader(mContext);
        this.m_log = m_log;
        mCardReader = new CardReader(mContext);
        mMifareCardManager = new MifareCardManager(mContext);
        this.charset = StandardCharsets.UTF_8;
    }

    public CardInfo getCardInfo(){
        return this.cardInfo;
    }

    public MifareCardManager getMifareCardManager(){
        return mMifareCardManager;
    }

    public CardReader getCardReader(){
        return mCardReader;
    }

    /**
     * Starts an RF card search. When a card is reported, leer reads enough blocks to cover
     * number_of_bytes and the joined text is logged. For an RF card, number_of_bytes must parse as
     * a number or the callback throws.
     */
    public void read(String number_of_bytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printInLog("*** READ DATA ***");
            }
        });

        List<CardSlotType> slotTypes = this.getCardSlotTypes();

        this.printInLog("mCardReader.searchCard");
        // Only the RF slot list is passed, with 60 as the timeout argument; results arrive through
        // the listener rather than as a return value.
        this.mCardReader.searchCard(slotTypes, 60, new OnCardInfoListener() {
            @Override
            public void onCardDetected() {
                printInLog("onCardDetected");
            }

            @Override
            public void onSwipeIncorrect() {
                CardHelper.this.showMessage("Error: Por favor, pase la tarjeta otra vez ");
            }

            @Override
            public void onMultipleCards() {
                CardHelper.this.showMessage("Error: Se ha detectado varias tarjetas ");
            }

            @Override
            public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
                printInLog("onCardInfo");
                if (cardInfo != null){
                    leer(retCode, cardInfo, number_of_bytes);
                    // Reads the shared field as leer left it: the joined text on success, or empty
                    // after a failed authentication.
                    String value = getValue();
                    printInLog("VALUE: '" + value + "'");
                } else {
                    printInLog("No se ha leído una tarjeta Mifare");
                }
            }

        });
    }

    /**
     * Reads enough blocks to cover number_of_bytes and concatenates them as the value. If a block
     * cannot be authenticated the value is cleared, so no partial read is reported as the card's
     * data.
     */
    public boolean leer(int retCode, CardInfoEntity cardInfo, String number_of_bytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printInLog("*** READ DATA ***");
            }
        });

        printInLog("onCardInfo");
        if (cardInfo != null){
            // Only RF cards are handled; the card type name selects the block layout.
            if (cardInfo.getCardSlotType() == CardSlotType.RF){
                String descCard = getDescCard(cardInfo);

                CardInfo mCardInfo = new CardInfo(descCard);

                // getUid also stores the UID in m_uid; the UID is needed to authenticate each
                // block.
                String uid = this.getUid();

                StringBuilder value = new StringBuilder();

                // Example: an S50 card holds 16 bytes per block, so number_of_bytes "20" gives
                // 20/16 = 1.25, which rounds up to 2 blocks, and blocks 4 and 5 are read.
                int cantidad_bloques_leer = getCantidadBloques(number_of_bytes, mCardInfo);

                ArrayList<Integer> blocks = mCardInfo.getBlocks();

                // The S50 layout has 45 data blocks and the ULTRALIGHT layout has 4, so at most
                // 720 or 20 bytes can be read. An unrecognised type has no blocks and a block
                // length of 0, so a positive count divides to infinity and is refused here. This
                // return leaves value unchanged.
                if (blocks.size() < cantidad_bloques_leer) {
                    printInLog("Está intentando leer más datos de los permitidos en la tarjeta" + blocks.size() + " vs " + cantidad_bloques_leer);
                    return false;
                }

                // Blocks are taken in list order, so the blocks that creaBloques leaves out are
                // never touched; each block is authenticated just before it is read.
                for (int i = 0; i < cantidad_bloques_leer; i++) {
                    Integer block = blocks.get(i);
                    printInLog("Block: " + block);
                    if (!isAuthenticated(uid, block)){
                        printInLog("No se ha podido autenticar el bloque " + block);
                        setValue("");
                        return false;
                    }
                    // readBlock also overwrites value with this one block's text; the setValue
                    // after the loop replaces that with the joined text.
                    String value_result = this.readBlock(block);
                    value.append(value_result);
                }
                setValue(value.toString());
                return true;
            } else if (cardInfo.getCardSlotType() != null) {
                printInLog("No se ha leído una tarjeta Mifare (se ha leído una tarjeta de tipo "
                        + cardInfo.getCardSlotType().toString() + ")");
            } else {
                printInLog("No se ha leído una tarjeta Mifare");
            }
        }

        return false;
    }

    /**
     * Reads one block and decodes its bytes as UTF-8. getBlockEntity has already read the block
     * once as a check, so the block is read twice. If either read fails, the RF slot is closed and
     * an empty string is returned. On success the text is also stored in value.
     */
    public String readBlock(int blockNo) {

        BlockEntity blockEntity = this.getBlockEntity(blockNo);

        if (blockEntity == null ){
            return "";
        }

        int ret = mMifareCardManager.readBlock(blockEntity);

        if (ret != 0){
            mCardReader.close(CardSlotType.RF);
            return "";
        }

        byte[] blkData = blockEntity.getBlkData();

        // The bytes are decoded as they are, so spaces that grabar wrote as padding come back as
        // trailing spaces.
        String contentUTF8 = new String(blkData, StandardCharsets.UTF_8);

        printInLog("Contenido en UTF8: " + contentUTF8);

        this.setValue(contentUTF8);

        return contentUTF8;
    }

    /**
     * Writes text across as many blocks as number_of_bytes needs, following the layout of the
     * reported card. It returns true only when each chosen block is both authenticated and
     * written, and then stores a summary of the written slices in value.
     */
    public boolean grabar(int retCode, CardInfoEntity cardInfo, String text_to_write, String number_of_bytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printInLog("*** WRITE DATA ***");
            }
        });

        printInLog("onCardInfo");
        if (cardInfo != null){
            if (cardInfo.getCardSlotType() == CardSlotType.RF){
                String descCard = getDescCard(cardInfo);

                CardInfo mCardInfo = new CardInfo(descCard);

                String uid = this.getUid();

                ArrayList<Integer> blocks = mCardInfo.getBlocks();
                int lengthBlock = mCardInfo.getLengthByBlock();

                // Total number of data blocks on the card, used only to size the padding below.
                int cantidad_bloques = blocks.size();

                int cantidad_bloques_grabar = this.getCantidadBloques(number_of_bytes, mCardInfo);

                if (blocks.size() < cantidad_bloques_grabar) {
                    printInLog("Está intentando escribir más datos de los permitidos en la tarjeta"
                            + blocks.size() + " vs " + cantidad_bloques_grabar);
                    return false;
                }

                // Removes each non-ASCII character so that every remaining char encodes to exactly
                // one byte, and each slice below fills exactly one block.
                text_to_write = text_to_write.replaceAll("[^\\x00-\\x7F]", "");

                if (text_to_write.length() < cantidad_bloques * lengthBlock) {
                    // pad with spaces up to the full card capacity
                    int padding = cantidad_bloques * lengthBlock - text_to_write.length();
                    for (int i = 0; i < padding; i++) {
                        text_to_write = text_to_write + " ";
                    }
                }

                // Example: an S50 card, the text "Hola" and number_of_bytes "20". The text is
                // padded to 45*16 = 720 chars and then cut to 2*16 = 32, so block 4 gets "Hola"
                // plus 12 spaces and block 5 gets 16 spaces. Text longer than the card's capacity
                // skips the padding and is cut here in the same way.
                text_to_write = text_to_write.substring(0, cantidad_bloques_grabar * lengthBlock);


                // Collects the written slices, each prefixed with '|', for the summary stored at
                // the end.
                value = "";

                int index = 0;

                // index advances together with i, so block i receives the characters from
                // i*lengthBlock up to (i+1)*lengthBlock.
                for (int i = 0; i < cantidad_bloques_grabar; i++) {
                    Integer block = blocks.get(i);
                    int beginIndex = index * lengthBlock;
                    int endIndex = index * lengthBlock + lengthBlock;
                    index++;

                    String texto = text_to_write.substring(beginIndex, endIndex);

                    byte[] data = texto.getBytes(charset);

                    // Each block is authenticated just before it is written. Blocks written
                    // earlier in this loop keep their new content when a later block fails, and the
                    // value is cleared so the method reports no write.
                    if (!isAuthenticated(uid, block)){
                        printInLog("No se ha podido autenticar el bloque " + block);
                        value = "";
                        return false;
                    }
                    // Uses the byte-array overload, which checks the block by reading it before
                    // writing.
                    if (!write(block, data)) {
                        printInLog("No ha podido se escrito el bloque " + block);
                        value = "";
                        return false;
                    }

                    value = value + "|" + texto;

                }

                // On success, the shared value holds this summary and not the raw text.
                this.setValue("Tarjeta grabada con texto: " + value
                        + " ('|' separa los datos de cada uno de los bloques)");
                return true;
            } else {
                printInLog("No se ha leído una tarjeta Mifare");
            }
        }

        return false;
    }

    /**
     * Encodes the text's UTF-8 bytes as lowercase hex, two characters per byte with the high
     * nibble first; for example, "Hola" gives "486f6c61".
     */
    public static String textToHex(String text){
        byte[] buf = text.getBytes(StandardCharsets.UTF_8);
        char[] HEX_CHARS =  "0123456789abcdef".toCharArray();
        char[] chars = new char[2 * buf.length];
        for (int i = 0; i < buf.length; ++i)
        {
            // Masking with 0xF0 before the unsigned shift keeps a negative byte (non-ASCII UTF-8)
            // inside the 0 to 15 index range.
            chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
        }
        return new String(chars);
    }


    /**
     * Reverses textToHex: each pair of hex digits becomes one byte, and the bytes are decoded as
     * UTF-8. An odd-length input makes charAt(i+1) throw. Character.digit gives -1 for a non-hex
     * character, and that value is folded into the byte without any error.
     */
    public static String hexToText(String hex){
        int l = hex.length();
        byte[] data = new byte[l/2];
        for (int i = 0; i < l; i += 2) {
            data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }

        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Counterpart of read for writing: it searches for an RF card and, when one is reported, hands
     * it to grabar and logs the resulting value.
     */
    public void write(String textToWrite, String number_of_bytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printInLog("*** WRITE DATA ***");
            }
        });

        List<CardSlotType> slotTypes = this.getCardSlotTypes();
        mCardReader.searchCard(slotTypes, 60, new OnCardInfoListener() {
            @Override
            public void onCardDetected() {

            }

            @Override
            public void onSwipeIncorrect() {
                CardHelper.this.showMessage("Error: Por favor, pase la tarjeta otra vez ");
            }

            @Override
            public void onMultipleCards() {
                CardHelper.this.showMessage("Error: Se ha detectado varias tarjetas ");
            }

            @Override
            public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
                printInLog("onCardInfo");
                if (cardInfo != null){
                    grabar(retCode, cardInfo, textToWrite, number_of_bytes);
                    String value = getValue();
                    printInLog("VALUE: '" + value + "'");
                } else {
                    printInLog("No se ha leído una tarjeta Mifare");
                }
            }
        });
    }

    /**
     * Writes the given text to a single block of the next RF card found, after authenticating that
     * block. No layout lookup or padding is done, so the text's bytes are written as they are.
     */
    public void writeDataBlock(int blockNo, String textToWrite) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printInLog("*** WRITE DATA ***");
            }
        });

        List<CardSlotType> slotTypes = this.getCardSlotTypes();
        mCardReader.searchCard(slotTypes, 60, new OnCardInfoListener() {
            @Override
            public void onCardDetected() {

            }

            @Override
            public void onSwipeIncorrect() {
                CardHelper.this.showMessage("Error: Por favor, pase la tarjeta otra vez ");
            }

            @Override
            public void onMultipleCards() {
                CardHelper.this.showMessage("Error: Se ha detectado varias tarjetas ");
            }

            @Override
            public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
                printInLog("onCardInfo");
                if (cardInfo != null){
                    if (cardInfo.getCardSlotType() == CardSlotType.RF){
                        // Called only for its log line; the returned type name is not used here.
                        getDescCard(cardInfo);
                        printInLog("CR onCardInfo() ret: " + retCode);
                        String uid = getUid();
                        if (!isAuthenticated(uid, blockNo)){
                            printInLog("No se ha podido autenticar el bloque " + blockNo);
                            return;
                        }

                        if (!write(blockNo, textToWrite)) {
                            printInLog("No ha podido se escrito el bloque " + blockNo);
                            return;
                        }

                        printInLog("Si se ha podido se escribir en el bloque " + blockNo);
                    } else {
                        printInLog("No se ha leído una tarjeta Mifare");
                    }
                }
            }
        });
    }

    /**
     * Writes text to a block as charset bytes. The block is read once in getBlockEntity and once
     * here, and it is written only if both reads succeed. Any failing step closes the RF slot and
     * returns false.
     */
    private boolean write(int blockNumber, String dataToWrite){
        printInLog("Se va a escribir en el bloque " + blockNumber + " el texto " + dataToWrite);
        BlockEntity blockEntity = getBlockEntity(blockNumber);
        if (blockEntity == null){
            return false;
        }

        int ret = mMifareCardManager.readBlock(blockEntity);

        printInLog(blockEntity.toString());

        if (ret != 0){
            mCardReader.close(CardSlotType.RF);
            return false;
        }

        printInLog("En el bloque " + blockNumber + " puede se escrito ");

        byte[] byteArray = dataToWrite.getBytes(charset);

        blockEntity.setBlkData(byteArray);

        ret = mMifareCardManager.writeBlock(blockEntity);
        printInLog("Mfr card write raw data in Block " + blockNumber
                + "  return: " + this.getReturnValueText(ret));
        if (ret != 0) {
            mCardReader.close(CardSlotType.RF);
            return false;
        }

        return true;
    }

    /**
     * Same steps as the String overload, but with bytes already prepared, as grabar passes slices
     * of one block length.
     */
    private boolean write(int blockNumber, byte[] byteArray){
        BlockEntity blockEntity = getBlockEntity(blockNumber);
        if (blockEntity == null){
            return false;
        }

        int ret = mMifareCardManager.readBlock(blockEntity);

        printInLog(blockEntity.toString());

        if (ret != 0){
            mCardReader.close(CardSlotType.RF);
            return false;
        }

        printInLog("En el bloque " + blockNumber + " puede se escrito ");

        blockEntity.setBlkData(byteArray);

        ret = mMifareCardManager.writeBlock(blockEntity);
        printInLog("Mfr card write raw data in Block " + blockNumber
                + "  return: " + this.getReturnValueText(ret));
        if (ret != 0) {
            mCardReader.close(CardSlotType.RF);
            return false;
        }

        return true;
    }

    /**
     * Returns the name of the reported RF card type, which CardInfo matches against "ULTRALIGHT"
     * and "S50".
     */
    private String getDescCard(CardInfoEntity cardInfo) {
        String typeOfCard = cardInfo.getRfCardType().name();
        printInLog("Type of card: " + typeOfCard);
        return typeOfCard;
    }

    /**
     * Reads the UID of the card currently in the field, keeps it in m_uid and returns it for
     * authentication.
     */
    private String getUid() {
        String uid = mMifareCardManager.readUid();
        printInLog("Mfr card readUid: " + uid);
        this.m_uid = uid;
        return uid;
    }

    /**
     * Builds a new single-element list containing only the RF slot for each search.
     */
    private List<CardSlotType> getCardSlotTypes() {
        List<CardSlotType> slotTypes = new ArrayList<>();
        slotTypes.add(CardSlotType.RF);
        return slotTypes;
    }

    /**
     * Wraps authenticateBlock, treats any non-zero code as failure and closes the RF slot in that
     * case.
     */
    public boolean isAuthenticated(String uid, int blockNumber){
        int ret = authenticateBlock(uid, blockNumber);
        if (ret != 0){
            mCardReader.close(CardSlotType.RF);
            return false;
        }
        return true;
    }

    /**
     * Authenticates the given UID and block with key A and a fixed six-byte key parsed from a hex
     * string. It returns the manager's raw code, which isAuthenticated reads as 0 for success.
     * Unlike isAuthenticated, it does not close the slot on failure.
     */
    public int authenticateBlock(String uid, int blockNumber) {
        AuthEntity authEntity = new AuthEntity();
        authEntity.setUid(uid);
        authEntity.setKeyType(MifareKeyType.KEYTYPE_A);
        authEntity.setBlkNo(blockNumber);
        authEntity.setPwd(SerializationUtils.hexStringToByteArray("FFFFFFFFFFFF"));
        return mMifareCardManager.authority(authEntity);
    }

    private void setValue(String contentUTF8) {
        this.value = contentUTF8;
    }

    /**
     * Never returns null: a value that was never set reads as an empty string.
     */
    public String getValue() {
        if (this.value == null) {
            return "";
        } else {
            return this.value;
        }
    }

    /**
     * Turns the manager's return codes into text for the log; codes other than 0, -1 and -3 are
     * shown as the number.
     */
    public String getReturnValueText(int ret) {
        switch (ret) {
            case 0:
                return "Ret: Success";
            case -1:
                return "Ret: Failure";
            case -3:
                return "Ret: TimeOut";
            default:
                return "Return value: " + ret;
        }
    }

    /**
     * Posts the update to the UI thread and puts the new message above the existing text, so the
     * newest line comes first. If there is no log view, the runnable does nothing visible.
     */
    private void printInLog(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = "";
                if (m_log != null){
                    text = m_log.getText().toString();
                }
                // A newline is added only when there is earlier text, so the first message has no
                // trailing blank line.
                text = message + (TextUtils.isEmpty(text) ? "" : "\n") + text;
                if (m_log != null){
                    m_log.setText(text);
                }
            }
        });
    }

    /**
     * Shows a short toast with the helper's context and also logs the message; printInLog posts
     * once more to the UI thread.
     */
    private void showMessage(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                printInLog(message);
            }
        });
    }

    /**
     * Builds a block descriptor for the block number and checks it with a read; a null result
     * means that read failed and the RF slot was closed.
     */
    private BlockEntity getBlockEntity(int blockNumber) {
        BlockEntity blockEntity = new BlockEntity();
        blockEntity.setOperationType(MifareCardOperationType.INCREMENT);

        blockEntity.setBlkNo(blockNumber);

        if (!checkIfAvailableToWrite(blockEntity)) {
            return null;
        }

        return blockEntity;
    }


    /**
     * Reads the block into the given entity and treats a successful read as availability; a
     * non-zero code closes the RF slot.
     */
    public boolean checkIfAvailableToWrite(BlockEntity blockEntity) {
        int ret = mMifareCardManager.readBlock(blockEntity);

        if (ret != 0) {
            mCardReader.close(CardSlotType.RF);
            return false;
        }
        return true;
    }

    public void getTypeOfCard() {

    }

    /**
     * Reads one block of the next RF card found after authenticating it. readBlock logs the text
     * and stores it in value, and an empty result is logged as a failed read.
     */
    public void readDataBlock(int blockNo) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printInLog("*** READ DATA ***");
            }
        });

        List<CardSlotType> slotTypes = this.getCardSlotTypes();
        mCardReader.searchCard(slotTypes, 60, new OnCardInfoListener() {
            @Override
            public void onCardDetected() {
                printInLog("onCardDetected");
            }

            @Override
            public void onSwipeIncorrect() {
                CardHelper.this.showMessage("Error: Por favor, pase la tarjeta otra vez ");
            }

            @Override
            public void onMultipleCards() {
                CardHelper.this.showMessage("Error: Se ha detectado varias tarjetas ");
            }

            @Override
            public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
                printInLog("onCardInfo");
                if (cardInfo != null){
                    if (cardInfo.getCardSlotType() == CardSlotType.RF){
                        getDescCard(cardInfo);
                        String uid = getUid();
                        if (!isAuthenticated(uid, blockNo)){
                            printInLog("No se ha podido autenticar el bloque " + blockNo);
                            return;
                        }
                        String value = readBlock(blockNo);
                        if (value == null) {
                            printInLog("No se ha podido leer el bloque " + blockNo);
                        } else if (value.equals("")) {
                            printInLog("No se ha podido leer el bloque " + blockNo);
                        }
                    } else {
                        printInLog("No se ha leído una tarjeta Mifare");
                    }
                }
            }
        });
    }

    /**
     * Writes the fixed text "Hola Mundo!" to block 2 of the next RF card found, using the same
     * authenticate-then-write steps as writeDataBlock.
     */
    public void mifareCardTest() {

        final String valueToWrite = "Hola Mundo!";

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printInLog("***********************");
            }
        });

        List<CardSlotType> slotTypes = this.getCardSlotTypes();
        mCardReader.searchCard(slotTypes, 60, new OnCardInfoListener() {
            @Override
            public void onCardDetected() {

            }

            @Override
            public void onSwipeIncorrect() {
                CardHelper.this.showMessage("Error: Por favor, pase la tarjeta otra vez ");
            }

            @Override
            public void onMultipleCards() {
                CardHelper.this.showMessage("Error: Se ha detectado varias tarjetas ");
            }

            @Override
            public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
                printInLog("onCardInfo");
                if (cardInfo != null){
                    if (cardInfo.getCardSlotType() == CardSlotType.RF){
                        getDescCard(cardInfo);
                        printInLog("CR onCardInfo() ret: " + retCode);
                        String uid = getUid();
                        int blockNumber = 2;
                        if (!isAuthenticated(uid, blockNumber)){
                            printInLog("No se ha podido autenticar el bloque " + blockNumber);
                            return;
                        }

                        if (!write(blockNumber, valueToWrite)) {
                            printInLog("No ha podido se escrito el bloque " + blockNumber);
                            return;
                        }

                        printInLog("Si se ha podido se escribir en el bloque " + blockNumber);
                    } else {
                        printInLog("No se ha leído una tarjeta Mifare");
                    }
                }
            }
        });
    }

    /**
     * Divides the byte count by the block length as a float and rounds up. For example, "12" bytes
     * on an ULTRALIGHT card (5 bytes per block) gives 2.4, so 3 blocks. A non-numeric string makes
     * Float.parseFloat throw NumberFormatException.
     */
    private int getCantidadBloques(String number_of_bytes, CardInfo mCardInfo) {
        float valor = Float.parseFloat(number_of_bytes) / mCardInfo.getLengthByBlock();
        int cantidad_bloques = (int)Math.ceil(valor);

        this.printInLog("Cant. de bytes: " + number_of_bytes + " Cant. de bloques: " + cantidad_bloques);

        return cantidad_bloques;
    }

    /**
     * Block layout for one card type name: the number of bytes per block and the ordered list of
     * block numbers that hold data. A null, empty or unrecognised name leaves a block length of 0
     * and no blocks.
     */
    private class CardInfo {

        String typeOfCard = "";
        Integer length_by_block = 0;
        ArrayList<Integer> blocks = new ArrayList<>();

        public CardInfo(String descCard){
            if (descCard == null) {
                printInLog("CardInfo: tipo de tarjeta null");
                return;
            } if (descCard.equals("")) {
                printInLog("CardInfo: tipo de tarjeta en blanco");
                return;
            } else {
                this.typeOfCard = descCard;
                switch (descCard) {
                    case "ULTRALIGHT":
                        this.length_by_block = 5;
                        break;
                    case "S50":
                        this.length_by_block = 16;
                        break;
                }

                this.creaBloques(descCard);

            }
        }

        /**
         * Builds the block list for the type name. ULTRALIGHT uses blocks 1 to 4, and any other
         * unmatched name gets an empty list.
         */
        private void creaBloques(String descCard) {
            ArrayList<Integer> blocks = new ArrayList<Integer>();
            switch (descCard) {
                case "ULTRALIGHT":
                    blocks.add(1);
                    blocks.add(2);
                    blocks.add(3);
                    blocks.add(4);
                    break;
                case "S50":
                    int num_bloque_inicial = 4;
                    int num_bloque_final = 64; // Tarjeta S50
                    // For S50, blocks 4 to 63 are used except those where (i-7) is a multiple of
                    // 4, that is 7, 11, 15 and so on up to 63. This leaves 45 blocks: 4, 5, 6, 8,
                    // 9, 10, 12 and onward.
                    for (int i= num_bloque_inicial; i < num_bloque_final; i++) {
                        if ((i-7)%4 != 0){
                            blocks.add(i);
                        }
                    }
                    break;
            }

            this.blocks = blocks;

        }

        public Integer getLengthByBlock() {
            return length_by_block;
        }

        public ArrayList<Integer> getBlocks() {
            return this.blocks;
        }

        public Integer getBlocksLength() {
            return this.blocks.size();
        }
    }
}
