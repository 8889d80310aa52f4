/*
 * Wire type 34 goes through readText; a 0 text-pointer length makes the value null.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// An image column.
public class ImageColumn extends TdsColumnValue implements LobColumnValue
{
    public ImageColumn(BaseConnection context)
    {
        super(context, 14, (byte) 34, 0, null, 0, false);
    }
}
