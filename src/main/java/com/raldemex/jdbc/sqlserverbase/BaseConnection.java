/*
 * Wraps a BaseImplConnection and points its valueContext back here, so the holders that
 * createValue builds carry this connection; the getters read and parse its properties.
 */
package com.raldemex.jdbc.sqlserverbase;

// The JDBC side of a connection.
public class BaseConnection
{
    public BaseImplConnection implConnection;
    public boolean inGlobalTransaction;

    public BaseConnection(BaseImplConnection impl)
    {
        implConnection = impl;
        impl.valueContext = this;
    }

    // In seconds; 0 when unset or not a number.
    public int getLoginTimeout()
    {
        String s = implConnection.properties.get("loginTimeout");
        if (s == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed; unparsable text gives 0, and a negative number
            // passes through.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean useCharForUnicode()
    {
        return "true".equalsIgnoreCase(implConnection.properties.get("useCharForUnicode"));
    }
}
