/*
 * Builds a value of type 115 on wire type 43 with the caller's scale and maximum length; skip
 * sizes its length prefix by TDS version.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A datetimeoffset column.
public class DateTimeOffsetColumn extends TdsColumnValue
{
    public DateTimeOffsetColumn(BaseConnection context, int typeId, int scale, int maxLength)
    {
        // typeId is not needed: readColumnValue takes the timestamp mapping from the connection
        super(context, 115, (byte) 43, maxLength, null, scale, false);
    }
}
