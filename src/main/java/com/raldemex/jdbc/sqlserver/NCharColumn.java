/*
 * Uses wire type -17 with a byte width twice the precision: 10 characters give 20 bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// An nchar column.
public class NCharColumn extends TdsColumnValue
{
    public NCharColumn(BaseConnection context, int precision)
    {
        super(context, 10, (byte) -17, precision * 2, null, 0, false);
    }
}
