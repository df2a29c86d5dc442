/*
 * Formats bytes as hex text for logs, two characters per byte, for example {0x1A, 0x05} as "1A05".
 */
package com.sytelix.androidble;

/**
 * Upper-case hex without separators; null gives an empty string.
 */
class HexConverter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String convert(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits that the shift keeps for negative bytes: (byte) 0xB2 >>
            // 4 is -5, and -5 & 0x0F is 11, giving 'B'.
            result[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
            result[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
        }
        return new String(result);
    }
}
