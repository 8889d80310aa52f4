/*
 * Uses wire type 40, whose length prefix skip sizes by the connection's TDS version.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A date column.
public class DateColumn extends TdsColumnValue
{
    public DateColumn(BaseConnection context)
    {
        super(context, 112, (byte) 40, 0, null, 0, false);
    }
}
