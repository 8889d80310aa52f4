/*
 * Describes a varchar(max) column: value code 18, held in a StreamValue by createValue, and TDS
 * type byte -89, with maxLength 0 and the last flag set.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.sqlserverutil.CharsetCodec;

// A varchar(max) column.
public class VarcharMaxColumn extends TdsColumnValue implements LobColumnValue
{
    public VarcharMaxColumn(BaseConnection context, CharsetCodec codec)
    {
        super(context, 18, (byte) -89, 0, codec, 0, true);
    }
}
