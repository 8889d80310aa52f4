/*
 * Each setter records a fixed type code with its value through set, so type and value always
 * change together, except in setNull, which keeps the type. The codes are 1 byte, 2 bytes, 4 int,
 * 5 long, 6 float, 7 double, 8 BigDecimal, 10 String, 14 binary, 18 character data and 21
 * ScaledDecimal. setBytesOfType and the temporal setters take the caller's code instead.
 */
package com.raldemex.jdbc.sqlserverbase;

import com.raldemex.sqlserverutil.CharsetCodec;
import com.raldemex.sqlserverutil.ScaledDecimal;

import java.math.BigDecimal;
import java.util.Arrays;

// Holds one value and its type code.
public class DataValue
{
    // Ones and tens digit of 0..99.
    public static final char[] DIGIT_ONES = new char[100];
    public static final char[] DIGIT_TENS = new char[100];

    static {
        // Example: 47 gives DIGIT_TENS '4' and DIGIT_ONES '7', so each of the two digits comes
        // from a single lookup.
        for (int i = 0; i < 100; i++) {
            DIGIT_ONES[i] = (char) ('0' + i % 10);
            DIGIT_TENS[i] = (char) ('0' + i / 10);
        }
    }

    protected final BaseConnection context;
    protected int type;
    protected Object value;

    public DataValue(BaseConnection context)
    {
        this.context = context;
    }

    public static DataValue createDefault(BaseConnection c)
    {
        return new DataValue(c);
    }

    public int getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public void setNull()
    {
        value = null;
    }

    /**
     * createValue uses this to make a typed NULL holder.
     */
    public void setNullOfType(int type)
    {
        set(type, null);
    }

    private void set(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public void setInt(int v)
    {
        set(4, v);
    }

    public void setLong(long v)
    {
        set(5, v);
    }

    public void setByte(byte v)
    {
        set(1, v);
    }

    public void setFloat(float v)
    {
        set(6, v);
    }

    public void setDouble(double v)
    {
        set(7, v);
    }

    public void setString(String v)
    {
        set(10, v);
    }

    /**
     * The array is stored as given, so later changes by the caller show through.
     */
    public void setBytes(byte[] v)
    {
        set(2, v);
    }

    /**
     * The array is stored under whatever code the caller passes, unchecked.
     */
    public void setBytesOfType(byte[] v, int type)
    {
        set(type, v);
    }

    public void setDecimal(ScaledDecimal v)
    {
        set(21, v);
    }

    public void setBigDecimal(BigDecimal v)
    {
        set(8, v);
    }

    public void setBinaryData(byte[] v)
    {
        set(14, v);
    }

    // The bytes are text in CharsetCodec.DECODED.
    public void setCharacterData(byte[] v)
    {
        set(18, new String(v, CharsetCodec.DECODED));
    }

    // Holds the first len bytes; scale and asTimestamp are not kept.
    public void setTemporalBytes(byte[] b, int len, int scale, boolean asTimestamp, int type)
    {
        set(type, Arrays.copyOf(b, len));
    }

    public void setTemporalString(String s, boolean asTimestamp, int type)
    {
        set(type, s);
    }
}
