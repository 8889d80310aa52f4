/*
 * Wire type 60 is skipped as 8 bytes; the scale of 4 gives four decimal places.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A money column.
public class MoneyColumn extends TdsColumnValue
{
    public MoneyColumn(BaseConnection context)
    {
        super(context, 21, (byte) 60, 0, null, 4, false);
    }
}
