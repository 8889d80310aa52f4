/*
 * Wire type 38 at width 2; IntNColumn and BigIntNColumn use widths 4 and 8.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable smallint column (intn of width 2).
public class SmallIntNColumn extends TdsColumnValue
{
    public SmallIntNColumn(BaseConnection context)
    {
        super(context, 4, (byte) 38, 2, null, 0, false);
    }
}
