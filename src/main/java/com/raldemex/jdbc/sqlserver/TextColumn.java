/*
 * Describes a text column: value code 18, which createValue holds in a StreamValue, TDS type byte
 * 35 (0x23) and the given codec.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.sqlserverutil.CharsetCodec;

// A text column.
public class TextColumn extends TdsColumnValue implements LobColumnValue
{
    public TextColumn(BaseConnection context, CharsetCodec codec)
    {
        super(context, 18, (byte) 35, 0, codec, 0, false);
    }
}
