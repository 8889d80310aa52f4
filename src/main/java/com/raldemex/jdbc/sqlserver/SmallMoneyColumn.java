/*
 * Wire type 122 is skipped as 4 bytes, with money's value type 21 and scale 4.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A smallmoney column.
public class SmallMoneyColumn extends TdsColumnValue
{
    public SmallMoneyColumn(BaseConnection context)
    {
        super(context, 21, (byte) 122, 0, null, 4, false);
    }
}
