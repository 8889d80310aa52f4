/*
 * Wire type 50 is one fixed byte, which skip passes over.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A bit column.
public class BitColumn extends TdsColumnValue
{
    public BitColumn(BaseConnection context)
    {
        super(context, 1, (byte) 50, 0, null, 0, false);
    }
}
