/*
 * Sets up a bigint value read as wire type 127, which skip passes as 8 fixed bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A bigint column.
public class BigIntColumn extends TdsColumnValue
{
    public BigIntColumn(BaseConnection context)
    {
        super(context, 5, (byte) 127, 0, null, 0, false);
    }
}
