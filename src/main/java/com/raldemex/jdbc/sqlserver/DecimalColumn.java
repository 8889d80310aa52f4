/*
 * Builds a decimal value on wire type 106; precision 18 picks value type 21, while precision 19
 * picks value type 8.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;

// A decimal or numeric column.
public class DecimalColumn extends TdsColumnValue
{
    public DecimalColumn(BaseConnection context, int maxLength, int precision, int scale)
    {
        // the precision goes in as maxLength, so above 18 digits the value is a BigDecimal
        super(context, precision > 18 ? 8 : 21, (byte) 106, precision, null, scale, false);
    }
}
