/*
 * Takes its maximum length in bytes as twice the precision, so 50 characters become 100 bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// An nvarchar column.
public class NVarcharColumn extends TdsColumnValue
{
    public NVarcharColumn(BaseConnection context, int precision)
    {
        super(context, 10, (byte) -25, precision * 2, null, 0, false);
    }
}
