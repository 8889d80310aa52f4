/*
 * Describes a fixed tinyint column: value code 4, as setInt uses, and TDS type byte 48 (0x30).
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A tinyint column.
public class TinyIntColumn extends TdsColumnValue
{
    public TinyIntColumn(BaseConnection context)
    {
        super(context, 4, (byte) 48, 0, null, 0, false);
    }
}
