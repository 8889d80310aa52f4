/*
 * Passes the caller's scale and maximum length through; wire type 42 is length-prefixed according
 * to TDS version.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A datetime2 column.
public class DateTime2Column extends TdsColumnValue
{
    public DateTime2Column(BaseConnection context, int scale, int maxLength)
    {
        super(context, 114, (byte) 42, maxLength, null, scale, false);
    }
}
