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

    public void setNullOfType(int type)
    {
        this.type = type;
        value = null;
    }

    public void setInt(int v)
    {
        type = 4;
        value = Integer.valueOf(v);
    }

    public void setLong(long v)
    {
        type = 5;
        value = Long.valueOf(v);
    }

    public void setByte(byte v)
    {
        type = 1;
        value = Byte.valueOf(v);
    }

    public void setFloat(float v)
    {
        type = 6;
        value = Float.valueOf(v);
    }

    public void setDouble(double v)
    {
        type = 7;
        value = Double.valueOf(v);
    }

    public void setString(String v)
    {
        type = 10;
        value = v;
    }

    public void setBytes(byte[] v)
    {
        type = 2;
        value = v;
    }

    public void setBytesOfType(byte[] v, int type)
    {
        this.type = type;
        value = v;
    }

    public void setDecimal(ScaledDecimal v)
    {
        type = 21;
        value = v;
    }

    public void setBigDecimal(BigDecimal v)
    {
        type = 8;
        value = v;
    }

    public void setBinaryData(byte[] v)
    {
        type = 14;
        value = v;
    }

    // The bytes are text in CharsetCodec.DECODED.
    public void setCharacterData(byte[] v)
    {
        type = 18;
        value = new String(v, CharsetCodec.DECODED);
    }

    // Holds the first len bytes; scale and asTimestamp stay with the caller's column.
    public void setTemporalBytes(byte[] b, int len, int scale, boolean asTimestamp, int type)
    {
        this.type = type;
        value = Arrays.copyOf(b, len);
    }

    public void setTemporalString(String s, boolean asTimestamp, int type)
    {
        this.type = type;
        value = s;
    }
}
