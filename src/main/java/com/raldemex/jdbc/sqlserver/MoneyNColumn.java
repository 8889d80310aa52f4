/*
 * Wire type 110 at width 8, scale 4; SmallMoneyNColumn uses the same wire type at width 4.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable money column (moneyn of width 8).
public class MoneyNColumn extends TdsColumnValue
{
    public MoneyNColumn(BaseConnection context)
    {
        super(context, 21, (byte) 110, 8, null, 4, false);
    }
}
