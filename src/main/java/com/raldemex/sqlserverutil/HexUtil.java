package com.raldemex.sqlserverutil;

// Hex text for bytes.
public class HexUtil
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Masking after the shift drops sign extension, so -1 gives "FF", high nibble first.
     */
    public static String toHex(byte b)
    {
        return new String(new char[] {DIGITS[(b >> 4) & 0xf], DIGITS[b & 0xf]});
    }
}
