/*
 * Wire type 61 is skipped as 8 fixed bytes, with value type 102.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A datetime column.
public class DateTimeColumn extends TdsColumnValue
{
    public DateTimeColumn(BaseConnection context)
    {
        super(context, 102, (byte) 61, 0, null, 0, false);
    }
}
