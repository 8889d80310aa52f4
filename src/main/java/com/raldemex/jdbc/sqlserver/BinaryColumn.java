/*
 * Uses wire type -83, whose rows carry a 2-byte length; skip treats 65535 as no data.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A binary column, zero padded to its width.
public class BinaryColumn extends TdsColumnValue
{
    public BinaryColumn(BaseConnection context, int maxLength)
    {
        super(context, 2, (byte) -83, maxLength, null, 0, false);
    }
}
