/*
 * Turns bytes into a hex string with two digits per byte, in the chosen letter case.
 */
package com.zentalia.lpvr.utils;

public class HexUtil {
    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

    public static String encodeHexStr(byte[] data, boolean lowerCase) {
        char[] digits = lowerCase ? DIGITS_LOWER : DIGITS_UPPER;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops sign bits carried by the shift. For example, byte -1 (0xFF) gives
            // indexes 15 and 15, so "ff".
            out[2 * i] = digits[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = digits[data[i] & 0x0F];
        }
        return new String(out);
    }
}
