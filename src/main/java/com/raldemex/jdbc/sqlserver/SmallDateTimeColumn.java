/*
 * Wire type 58 is skipped as 4 fixed bytes, half the 8 of wire type 61.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A smalldatetime column.
public class SmallDateTimeColumn extends TdsColumnValue
{
    public SmallDateTimeColumn(BaseConnection context)
    {
        super(context, 103, (byte) 58, 0, null, 0, false);
    }
}
