/*
 * Wire type 111 at width 8; skip reads a 1-byte length, then that many bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable datetime column (datetimen of width 8).
public class DateTimeNColumn extends TdsColumnValue
{
    public DateTimeNColumn(BaseConnection context)
    {
        super(context, 102, (byte) 111, 8, null, 0, false);
    }
}
