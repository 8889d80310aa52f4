/*
 * Uses value type 4, like int, but wire type 52, which skip passes as 2 bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A smallint column.
public class SmallIntColumn extends TdsColumnValue
{
    public SmallIntColumn(BaseConnection context)
    {
        super(context, 4, (byte) 52, 0, null, 0, false);
    }
}
