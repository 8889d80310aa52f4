/*
 * Wire type 38, width 8: skip reads a 1-byte length and passes that many bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable bigint column (intn of width 8).
public class BigIntNColumn extends TdsColumnValue
{
    public BigIntNColumn(BaseConnection context)
    {
        super(context, 5, (byte) 38, 8, null, 0, false);
    }
}
