/*
 * Turns any exception into an SQLException and builds coded ones. Their text comes from
 * UtilException.message, the code becomes the vendor code, and the state is HY000 when none is
 * given.
 */
package com.raldemex.jdbc.sqlserverbase;

import com.raldemex.sqlserverutil.UtilException;

import java.sql.SQLException;

// Builds SQLExceptions from message codes and joins them into chains.
public class ExceptionFactory
{
    public SQLException wrap(Exception e)
    {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        if (e instanceof UtilException) {
            UtilException u = (UtilException) e;
            // A fatal UtilException takes 08006, the connection-failure state, and other
            // UtilExceptions take HY000; both keep the code and the cause.
            return new SQLException(u.getMessage(), u.fatal ? "08006" : "HY000", u.code, u);
        }
        // Any other exception becomes HY000, with its toString as the message and itself as the
        // cause.
        return new SQLException(e.toString(), "HY000", e);
    }

    public SQLException create(int code)
    {
        return create(code, null, null);
    }

    public SQLException create(int code, String sqlState)
    {
        return create(code, null, sqlState);
    }

    public SQLException create(int code, String[] params, String sqlState)
    {
        return new SQLException(UtilException.message(code, params), sqlState != null ? sqlState : "HY000", code);
    }

    public SQLException chain(SQLException previous, int position, int code)
    {
        return chain(previous, position, code, null, null, code);
    }

    public SQLException chain(SQLException previous, int position, int code, String[] params, String sqlState)
    {
        return chain(previous, position, code, params, sqlState, code);
    }

    // Position 1 appends the new exception to previous's chain and returns previous; position 0
    // puts it in front of previous and returns it.
    public SQLException chain(SQLException previous, int position, int code, String[] params, String sqlState,
            int vendorCode)
    {
        SQLException e = new SQLException(UtilException.message(code, params),
                sqlState != null ? sqlState : "HY000", vendorCode);
        if (previous == null) {
            return e;
        }
        // Only 0 puts the new exception in front; any other position appends.
        if (position == 0) {
            e.setNextException(previous);
            return e;
        }
        // setNextException adds at the end of previous's chain, so earlier exceptions stay first.
        previous.setNextException(e);
        return previous;
    }
}
