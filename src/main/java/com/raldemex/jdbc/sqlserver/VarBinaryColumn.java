/*
 * Describes a varbinary column: value code 2, as setBytes uses, TDS type byte -91 (0xA5) and its
 * maxLength.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A varbinary column.
public class VarBinaryColumn extends TdsColumnValue
{
    public VarBinaryColumn(BaseConnection context, int maxLength)
    {
        super(context, 2, (byte) -91, maxLength, null, 0, false);
    }
}
