/*
 * Describes a large binary column with value code 14, which createValue holds in a StreamValue;
 * typeId 78 takes TDS byte -91 (0xA5) and any other value takes -15 (0xF1).
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A varbinary(max) column, or xml read as binary.
public class VarBinaryMaxColumn extends TdsColumnValue implements LobColumnValue
{
    public VarBinaryMaxColumn(BaseConnection context, int typeId)
    {
        // typeId 78 is varbinary(max), 79 is xml
        super(context, 14, (byte) (typeId == 78 ? -91 : -15), 0, null, 0, true);
    }
}
