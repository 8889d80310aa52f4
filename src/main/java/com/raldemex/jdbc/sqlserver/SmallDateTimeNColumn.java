/*
 * Wire type 111 at width 4; DateTimeNColumn uses the same wire type at width 8.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable smalldatetime column (datetimen of width 4).
public class SmallDateTimeNColumn extends TdsColumnValue
{
    public SmallDateTimeNColumn(BaseConnection context)
    {
        super(context, 103, (byte) 111, 4, null, 0, false);
    }
}
