/*
 * Uses value type 6 and wire type 59, which skip passes as 4 fixed bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A real column.
public class RealColumn extends TdsColumnValue
{
    public RealColumn(BaseConnection context)
    {
        super(context, 6, (byte) 59, 0, null, 0, false);
    }
}
