/*
 * Shares wire type 38 with the other nullable integer columns; only the width 4 differs.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable int column (intn of width 4).
public class IntNColumn extends TdsColumnValue
{
    public IntNColumn(BaseConnection context)
    {
        super(context, 4, (byte) 38, 4, null, 0, false);
    }
}
