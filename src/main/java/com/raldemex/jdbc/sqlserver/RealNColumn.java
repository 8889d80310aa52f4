/*
 * Wire type 109 at width 4; FloatNColumn uses the same wire type at width 8.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A nullable real column (floatn of width 4).
public class RealNColumn extends TdsColumnValue
{
    public RealNColumn(BaseConnection context)
    {
        super(context, 6, (byte) 109, 4, null, 0, false);
    }
}
