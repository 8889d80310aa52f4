/*
 * Wire type 109 at width 8; the same wire type at width 4 is RealNColumn.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable float column (floatn of width 8).
public class FloatNColumn extends TdsColumnValue
{
    public FloatNColumn(BaseConnection context)
    {
        super(context, 7, (byte) 109, 8, null, 0, false);
    }
}
