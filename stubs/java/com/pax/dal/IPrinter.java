// Stand-in for the PAX NeptuneLite printer interface (a device): every method that
// printer.PrinterPaxHelper overrides; those the app does not print with do nothing.
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;

public interface IPrinter {
    interface IPinterListener {
    }

    default void init() throws PrinterDevException {}
    default void fontSet(EFontTypeAscii ascii, EFontTypeExtCode extCode) throws PrinterDevException {}
    default void spaceSet(byte wordSpace, byte lineSpace) throws PrinterDevException {}
    default void step(int pixels) throws PrinterDevException {}
    default void printStr(String data, String charsetName) throws PrinterDevException {}
    default void printBitmap(Bitmap bitmap) throws PrinterDevException {}
    default void printBitmapWithMonoThreshold(Bitmap bitmap, int threshold) throws PrinterDevException {}
    /**
     * Returns 0 and prints nothing unless overridden, whereas the PAX printer's start() prints
     * what was buffered and returns the printer status.
     */
    default int start() throws PrinterDevException { return 0; }
    /**
     * Always 0 unless overridden; the PAX printer reports its current state here.
     */
    default int getStatus() throws PrinterDevException { return 0; }
    default void leftIndent(int indent) throws PrinterDevException {}
    default int getDotLine() throws PrinterDevException { return 0; }
    default void setGray(int level) throws PrinterDevException {}
    default void doubleWidth(boolean ascii, boolean extCode) throws PrinterDevException {}
    default void doubleHeight(boolean ascii, boolean extCode) throws PrinterDevException {}
    default void invert(boolean invert) throws PrinterDevException {}
    default void cutPaper(int mode) throws PrinterDevException {}
    default int getCutMode() throws PrinterDevException { return 0; }
    default void print(Bitmap bitmap, IPinterListener listener) {}
    default void print(Bitmap bitmap, int threshold, IPinterListener listener) {}
    default void setFontPath(String path) throws PrinterDevException {}
    default void presetCutPaper(int mode) throws PrinterDevException {}
    default boolean setPrinterSize(int size) throws PrinterDevException { return false; }
    default int getPrinterSize() throws PrinterDevException { return 0; }
    default boolean isLowPowerPrintEnabled() throws PrinterDevException { return false; }
    default void enableLowPowerPrint(boolean enable) throws PrinterDevException {}
    default void setAlignMode(short mode) throws PrinterDevException {}
    default void printColorBitmapWithMonoThreshold(Bitmap bitmap, int threshold) throws PrinterDevException {}
    default void printColorBitmap(Bitmap bitmap) throws PrinterDevException {}
    default void setColorGray(int level, int colorLevel) throws PrinterDevException {}
}
