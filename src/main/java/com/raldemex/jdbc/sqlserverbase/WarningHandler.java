/*
 * Builds one chain of SQLWarning objects from message codes, keeping the first warning as the head
 * that getWarnings returns.
 */
package com.raldemex.jdbc.sqlserverbase;

import com.raldemex.sqlserverutil.UtilException;

import java.sql.SQLWarning;

// Collects warnings into one chain.
public class WarningHandler
{
    private SQLWarning warnings;

    /**
     * Later warnings go through setNextWarning on the head, which appends at the chain's end, so
     * warnings stay in arrival order.
     */
    public void addWarning(int code, String[] params, String sqlState, int vendorCode)
    {
        SQLWarning w = new SQLWarning(UtilException.message(code, params), sqlState, vendorCode);
        if (warnings == null) {
            warnings = w;
        } else {
            warnings.setNextWarning(w);
        }
    }

    public void addWarning(int code, String[] params)
    {
        addWarning(code, params, "01000", code);
    }

    public SQLWarning getWarnings()
    {
        return warnings;
    }
}
