/*
 * Converts between bytes and hexadecimal text, builds a length-prefixed block from three text
 * tracks, and stores serializable objects as hex strings. serializeObject and deserializeObject
 * work as a pair: the first writes lowercase hex, and the second reads it back through
 * hexStringToByteArray, which accepts either case. reformAllTrackData relies on the private
 * helpers to turn each track into its bytes plus a zero terminator.
 */
package com.ralbevio.cm5.base.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Formatter;

public class SerializationUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static boolean IsEmpty(String str) {
        return str == null || str.length() == 0;
    }

    private static String byteArray2HexStringraw(byte[] bt) {
        if (bt == null || bt.length == 0) {
            return "";
        }

        char[] chars = new char[bt.length * 2];
        // Starts at -1 because it is pre-incremented for each byte; the byte 0xA5 yields the
        // upper-case characters A and 5.
        int index = -1;
        for (byte b : bt) {
            chars[(++index * 2)] = HEX_DIGITS[((b & 0xF0) >> 4)];
            chars[(index * 2 + 1)] = HEX_DIGITS[(b & 0xF)];
        }

        return new String(chars);
    }

    public static byte hexStringToByte(String value) {
        // Requires exactly two characters; for example "3F" gives 63.
        if (value.length() != 2) {
            throw new AssertionError();
        } else {
            return (byte) ((Character.digit(value.charAt(0), 16) << 4)
                    + Character.digit(value.charAt(1), 16));
        }
    }

    public static byte[] hexStringToByteArray(String s) {
        // Expects an even number of hex digits: "0aFF" gives {10, -1}, while an odd length makes
        // charAt(i + 1) run past the end.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // %02x prints a byte as two lowercase digits of its unsigned value, so -1 becomes ff
            // and 5 becomes 05.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    public static String byteToHexString(byte b) {
        Formatter formatter = new Formatter();
        formatter.format("%02x", b);
        return formatter.toString();
    }

    private static byte[] hexString2ByteArray(String value) {
        if ((value != null) && (!value.equals(""))) {
            // Pads an odd-length string with a trailing zero, so "ABC" becomes {0xAB, 0xC0}. Null,
            // empty, or any non-hex character yields null.
            if (value.length() % 2 != 0) {
                value = value + "0";
            }

            byte[] bt = new byte[value.length() / 2];
            for (int i = 0; i < value.length() / 2; i++) {
                byte tmp1 = hexChar2Byte(value.charAt(2 * i));
                byte tmp2 = hexChar2Byte(value.charAt(2 * i + 1));
                if ((tmp1 < 0) || (tmp2 < 0)) {
                    return null;
                }
                bt[i] = ((byte) ((tmp1 << 4) + tmp2));
            }
            return bt;
        }

        return null;
    }

    private static byte[] short2ByteArrayHigh(short s) {
        return new byte[]{(byte) (s / 256), (byte) (s & 0xFF)};
    }

    private static byte hexChar2Byte(char c) {
        // Starts at -1 and adds the digit value plus one, so '7' gives 7 and 'c' gives 12. Any
        // other character stays -1, which the caller treats as invalid.
        byte tmp = -1;
        if ((c >= '0') && (c <= '9')) {
            tmp = (byte) (tmp + (c - '0') + 1);
        } else if ((c >= 'a') && (c <= 'f')) {
            tmp = (byte) (tmp + (c - 'a') + 11);
        } else if ((c >= 'A') && (c <= 'F')) {
            tmp = (byte) (tmp + (c - 'A') + 11);
        }
        return tmp;
    }

    private static byte[] formatTrackData(String data) {
        if (data == null) {
            return hexString2ByteArray("00");
        }

        // Encodes the text with the platform default charset and then appends 00 as a terminator
        // byte; a null track becomes that single zero byte alone.
        String trackData = byteArray2HexStringraw(data.getBytes());
        return hexString2ByteArray(trackData + "00");
    }

    public static byte[] reformAllTrackData(String track1, String track2, String track3) {
        // Each length counts the terminator, so a null track takes one byte.
        int track1Len = track1 == null ? 1 : track1.length() + 1;
        int track2Len = track2 == null ? 1 : track2.length() + 1;
        int track3Len = track3 == null ? 1 : track3.length() + 1;

        // Three leading length bytes come first, then the tracks back to back. For example, "AB",
        // null, "X" gives [3, 1, 2, 'A', 'B', 0, 0, 'X', 0].
        byte[] result = new byte[track1Len + track2Len + track3Len + 3];
        // Copies index 1 of the big-endian pair, which is the low byte of each length.
        System.arraycopy(short2ByteArrayHigh((short) track1Len), 1, result, 0, 1);
        System.arraycopy(short2ByteArrayHigh((short) track2Len), 1, result, 1, 1);
        System.arraycopy(short2ByteArrayHigh((short) track3Len), 1, result, 2, 1);
        System.arraycopy(formatTrackData(track1), 0, result, 3, track1Len);
        System.arraycopy(formatTrackData(track2), 0, result, 3 + track1Len, track2Len);
        System.arraycopy(formatTrackData(track3), 0, result, 3 + track1Len + track2Len, track3Len);

        return result;
    }

    public static Object deserializeObject(String source) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(new ByteArrayInputStream(hexStringToByteArray(source))).readObject();
    }

    public static String serializeObject(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(object);
        out.flush();

        return byteArrayToHexString(bos.toByteArray());
    }
}
