/*
 * Describes a time column: value code 113 and TDS type byte 41 (0x29, TIMETYPE), with the column's
 * scale and maxLength passed on.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A time column.
public class TimeColumn extends TdsColumnValue
{
    public TimeColumn(BaseConnection context, int typeId, int scale, int maxLength)
    {
        // typeId is not needed: readColumnValue takes the timestamp mapping from the connection
        super(context, 113, (byte) 41, maxLength, null, scale, false);
    }
}
