/*
 * Describes a uniqueidentifier column by value code 101 and TDS type byte 36 (0x24, GUIDTYPE).
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A uniqueidentifier column.
public class UniqueIdentifierColumn extends TdsColumnValue
{
    public UniqueIdentifierColumn(BaseConnection context)
    {
        super(context, 101, (byte) 36, 0, null, 0, false);
    }
}
