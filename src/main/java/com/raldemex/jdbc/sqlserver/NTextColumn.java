/*
 * Wire type 99 goes through readText, which reads the data as wire type -25 of known length.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// An ntext column.
public class NTextColumn extends TdsColumnValue implements LobColumnValue
{
    public NTextColumn(BaseConnection context)
    {
        super(context, 18, (byte) 99, 0, null, 0, false);
    }
}
