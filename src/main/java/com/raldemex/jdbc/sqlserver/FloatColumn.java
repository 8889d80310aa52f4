/*
 * Uses value type 7 and wire type 62, which skip passes as 8 fixed bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A float column.
public class FloatColumn extends TdsColumnValue
{
    public FloatColumn(BaseConnection context)
    {
        super(context, 7, (byte) 62, 0, null, 0, false);
    }
}
