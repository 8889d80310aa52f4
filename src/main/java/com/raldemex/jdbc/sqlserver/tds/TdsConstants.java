package com.raldemex.jdbc.sqlserver.tds;

// TDS values shared by the token reader.
public class TdsConstants
{
    // Tokens after which rows go on: ROW, NBCROW, ALTROW.
    public static final byte[] CONTINUATION_TOKENS = {-47, -46, -45};

    // Byte width of a time value by its scale 0..7.
    public static final int[] PRECISION_LENGTHS = {3, 3, 3, 4, 4, 5, 5, 5};
}
