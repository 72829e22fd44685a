/*
 * Wraps the DAL printer obtained through NeptuneLiteUser as a lazily created shared instance. The
 * printer is reachable only through the public m_print_pax field. The IPrinter methods here return
 * at once, with 0 from the int methods and false from the boolean ones, and none of them uses
 * m_print_pax.
 */
package printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

/**
 * IPrinter whose methods do nothing; the PAX printer is kept in m_print_pax.
 */
public class PrinterPaxHelper implements IPrinter {

    public IPrinter m_print_pax = null;
    private static PrinterPaxHelper printerPaxHelper = null;

    /**
     * The first call builds the instance with the given context, and later calls return it and
     * ignore their context. If the constructor throws, the field stays null and the next call
     * tries again. The constructor is public, so separate instances can also be made.
     */
    public static PrinterPaxHelper getInstance(Context context) throws Exception {
        if (printerPaxHelper == null) {
            printerPaxHelper = new PrinterPaxHelper(context);
        }
        return printerPaxHelper;
    }
    /**
     * Asks NeptuneLiteUser for the DAL bound to the context and keeps its printer; any exception
     * from getDal or getPrinter reaches the caller of the constructor or getInstance.
     */
    public PrinterPaxHelper(Context context) throws Exception {
        IDAL dal = NeptuneLiteUser.getInstance().getDal(context);
        m_print_pax = dal.getPrinter();
    }

    @Override
    public void init() throws PrinterDevException {

    }

    @Override
    public void fontSet(EFontTypeAscii eFontTypeAscii, EFontTypeExtCode eFontTypeExtCode) throws PrinterDevException {

    }

    @Override
    public void spaceSet(byte b, byte b1) throws PrinterDevException {

    }

    @Override
    public void step(int i) throws PrinterDevException {

    }

    @Override
    public void printStr(String data, String charsetName) throws PrinterDevException {

    }

    @Override
    public void printBitmap(Bitmap bitmap) throws PrinterDevException {

    }

    @Override
    public void printBitmapWithMonoThreshold(Bitmap mBitmap, int i) throws PrinterDevException {

    }

    /**
     * Returns 0 without printing; nothing is queued, because printStr, printBitmap and the setup
     * methods above take no action.
     */
    @Override
    public int start() throws PrinterDevException {
        return 0;
    }

    /**
     * Reports 0 whatever the device state; a real status has to be read through m_print_pax.
     */
    @Override
    public int getStatus() throws PrinterDevException {
        return 0;
    }

    @Override
    public void leftIndent(int i) throws PrinterDevException {

    }

    @Override
    public int getDotLine() throws PrinterDevException {
        return 0;
    }

    @Override
    public void setGray(int i) throws PrinterDevException {

    }

    @Override
    public void doubleWidth(boolean b, boolean b1) throws PrinterDevException {

    }

    @Override
    public void doubleHeight(boolean b, boolean b1) throws PrinterDevException {

    }

    @Override
    public void invert(boolean b) throws PrinterDevException {

    }

    @Override
    public void cutPaper(int i) throws PrinterDevException {

    }

    @Override
    public int getCutMode() throws PrinterDevException {
        return 0;
    }

    @Override
    public void print(Bitmap mBitmap, IPinterListener mIPinterListener) {

    }

    @Override
    public void print(Bitmap bitmap, int i, IPinterListener mIPinterListener) {

    }

    @Override
    public void setFontPath(String s) throws PrinterDevException {

    }

    @Override
    public void presetCutPaper(int i) throws PrinterDevException {

    }

    /**
     * Returns false and leaves the printer size unchanged.
     */
    @Override
    public boolean setPrinterSize(int i) throws PrinterDevException {
        return false;
    }

    @Override
    public int getPrinterSize() throws PrinterDevException {
        return 0;
    }

    @Override
    public boolean isLowPowerPrintEnabled() throws PrinterDevException {
        return false;
    }

    @Override
    public void enableLowPowerPrint(boolean b) throws PrinterDevException {

    }

    @Override
    public void setAlignMode(short i) throws PrinterDevException {

    }

    @Override
    public void printColorBitmapWithMonoThreshold(Bitmap bitmap, int i) throws PrinterDevException {

    }

    @Override
    public void printColorBitmap(Bitmap bitmap) throws PrinterDevException {

    }

    @Override
    public void setColorGray(int i, int i1) throws PrinterDevException {

    }
}
