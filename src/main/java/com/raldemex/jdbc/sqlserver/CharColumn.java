/*
 * Builds a char value with the caller's codec and width; rows carry a 2-byte length, 65535 meaning
 * no data.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.sqlserverutil.CharsetCodec;

// A char column, blank padded to its width.
public class CharColumn extends TdsColumnValue
{
    public CharColumn(BaseConnection context, int maxLength, CharsetCodec codec)
    {
        super(context, 10, (byte) -81, maxLength, codec, 0, false);
    }
}
