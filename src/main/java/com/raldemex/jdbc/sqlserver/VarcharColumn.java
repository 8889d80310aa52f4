/*
 * Describes a varchar column: value code 10, as setString uses, TDS type byte -89 (0xA7), its
 * maxLength and its codec.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.sqlserverutil.CharsetCodec;

// A varchar column.
public class VarcharColumn extends TdsColumnValue
{
    public VarcharColumn(BaseConnection context, int maxLength, CharsetCodec codec)
    {
        super(context, 10, (byte) -89, maxLength, codec, 0, false);
    }
}
