/*
 * Starts with value type -1; skip reads a 4-byte length and passes that many bytes.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A sql_variant column.
public class SqlVariantColumn extends TdsColumnValue
{
    public SqlVariantColumn(BaseConnection context)
    {
        super(context, -1, (byte) 98, 0, null, 0, false);
    }
}
