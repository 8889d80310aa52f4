/*
 * Describes a tinyint sent as intn: value code 4, TDS type byte 38 (0x26, INTNTYPE) and length 1.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable tinyint column (intn of width 1).
public class TinyIntNColumn extends TdsColumnValue
{
    public TinyIntNColumn(BaseConnection context)
    {
        super(context, 4, (byte) 38, 1, null, 0, false);
    }
}
