/*
 * Uses value type 4 and wire type 56, which skip passes as 4 fixed bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// An int column.
public class IntColumn extends TdsColumnValue
{
    public IntColumn(BaseConnection context)
    {
        super(context, 4, (byte) 56, 0, null, 0, false);
    }
}
