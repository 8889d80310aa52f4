package com.raldemex.sqlserverutil;

import java.math.BigDecimal;
import java.math.BigInteger;

// A decimal number as an unscaled integer and a scale.
public class ScaledDecimal
{
    private BigInteger unscaled;
    private int scale;

    // 8-byte money: the high 32 bits, then the low 32 bits.
    public ScaledDecimal(int high, int low, int scale)
    {
        unscaled = BigInteger.valueOf((long) high << 32 | low & 0xffffffffL);
        this.scale = scale;
    }

    // Unsigned little-endian magnitude with a sign of 1 or -1.
    public ScaledDecimal(byte[] magnitude, int sign, int scale)
    {
        set(magnitude, sign, scale);
    }

    // 4-byte little-endian signed integer (smallmoney).
    public ScaledDecimal(byte[] bytes, int scale)
    {
        unscaled = BigInteger.valueOf(bytes[0] & 0xff | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | bytes[3] << 24);
        this.scale = scale;
    }

    public void set(byte[] magnitude, int sign, int scale)
    {
        // BigInteger wants big-endian, so the bytes are copied in reverse
        int n = magnitude.length;
        byte[] bigEndian = new byte[n];
        for (int i = 0; i < n; i++) {
            bigEndian[i] = magnitude[n - 1 - i];
        }
        unscaled = new BigInteger(sign, bigEndian);
        this.scale = scale;
    }

    public String toString()
    {
        return new BigDecimal(unscaled, scale).toPlainString();
    }
}
