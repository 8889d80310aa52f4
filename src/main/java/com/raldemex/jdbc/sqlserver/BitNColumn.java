/*
 * Wire type 104 carries a 1-byte length before its data, as skip reads it.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable bit column.
public class BitNColumn extends TdsColumnValue
{
    public BitNColumn(BaseConnection context)
    {
        super(context, 1, (byte) 104, 0, null, 0, false);
    }
}
