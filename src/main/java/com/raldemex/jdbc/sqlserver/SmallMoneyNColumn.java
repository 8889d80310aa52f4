/*
 * Wire type 110 at width 4, with scale 4; MoneyNColumn uses width 8.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable smallmoney column (moneyn of width 4).
public class SmallMoneyNColumn extends TdsColumnValue
{
    public SmallMoneyNColumn(BaseConnection context)
    {
        super(context, 21, (byte) 110, 4, null, 4, false);
    }
}
