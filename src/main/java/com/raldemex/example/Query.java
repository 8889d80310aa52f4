/*
 * Builds connection properties from the command-line arguments, opens a TdsConnection and runs
 * TdsLogin on it. It then sends the SQL text as a batch and reads the reply through Results, a
 * TdsTokenReader subclass that prints a header line and one line per row for each row set, and a
 * count line for any other result. The login must finish before the batch is sent, because the
 * login decides which connection carries it. An SQLException from login, sending or reading is
 * printed with its whole chain and not rethrown. After that, warnings from each connection used
 * are printed and the connections are closed.
 */
package com.raldemex.example;

import com.raldemex.jdbc.sqlserver.CancelRequest;
import com.raldemex.jdbc.sqlserver.SQLServerImplConnection;
import com.raldemex.jdbc.sqlserver.tds.TdsConnection;
import com.raldemex.jdbc.sqlserver.tds.TdsLogin;
import com.raldemex.jdbc.sqlserver.tds.TdsTokenReader;
import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;
import com.raldemex.jdbc.sqlserverbase.ResultMetadata;
import com.raldemex.sqlserverutil.HexUtil;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;

// Example: logs in, sends one SQL batch and prints what the server returns.
// Usage: Query HOST PORT USER PASSWORD DATABASE SQL
public class Query
{
    // The caller's part of a token reader: print each result of the request.
    static class Results extends TdsTokenReader
    {
        Results(TdsConnection connection)
        {
            super(connection, connection.getReader(), connection.getWriter(), 0);
        }

        protected void handleResult(CancelRequest request) throws SQLException
        {
            readUntilState(1, connection.warnings);
            // The loop runs until getResultState returns 1. State 2 is handled as a row set, and
            // any other state is printed as a row count.
            while (getResultState() != 1) {
                if (getResultState() == 2) {
                    ResultMetadata metadata = getColumnMetadata();
                    StringBuilder line = new StringBuilder();
                    for (int i = 1; i <= metadata.getColumnCount(); i++) {
                        // Header line: each column's label and type name, joined by " | ". For
                        // example, two columns a and b give "a int | b varchar".
                        line.append(i > 1 ? " | " : "").append(getColumn(i).label).append(' ').append(getColumn(i).typeName);
                    }
                    System.out.println(line);
                    // advanceRow returns false after the last row. The same StringBuilder is
                    // emptied and reused for every row line.
                    while (advanceRow(connection.warnings)) {
                        line.setLength(0);
                        for (int i = 1; i <= metadata.getColumnCount(); i++) {
                            // Values are taken with advanceToColumn in column order 1..n and
                            // formatted by show.
                            line.append(i > 1 ? " | " : "").append(show(advanceToColumn(i, 0).value.getValue()));
                        }
                        System.out.println(line);
                    }
                } else {
                    System.out.println(getRowsAffected() + " row(s) affected");
                }
                // Reads on to the next result before the state is tested again, so each pass of
                // the loop handles a new result.
                readUntilState(1, connection.warnings);
            }
        }
    }

    static String show(Object value)
    {
        // A null prints as NULL, a byte array as 0x followed by HexUtil.toHex of each byte, and
        // anything else through toString.
        if (value == null) {
            return "NULL";
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("0x");
            for (byte b : (byte[]) value) {
                hex.append(HexUtil.toHex(b));
            }
            return hex.toString();
        }
        return value.toString();
    }

    public static void main(String[] args) throws SQLException
    {
        ConnectionProperties props = new ConnectionProperties();
        // args[0] to args[4] are read here, but args[5], the SQL, is read only after login. A run
        // with five arguments therefore fails after logging in.
        props.set("serverName", args[0]);
        props.set("portNumber", args[1]);
        props.set("user", args[2]);
        props.set("password", args[3]);
        props.set("databaseName", args[4]);
        BaseConnection base = new BaseConnection(new SQLServerImplConnection(props));
        TdsConnection connection = new TdsConnection(args[0], args[1], args[3], null, null, 0, 4096,
                base.getLoginTimeout(), null, props, null, null, base);
        // routed starts as the first connection, so if login fails, the code below prints warnings
        // for it and closes it exactly once.
        TdsConnection routed = connection;
        try {
            TdsLogin login = new TdsLogin(connection, connection.getReader(), connection.getWriter(),
                    connection.warnings, connection.getLoginSettings(), args[4], "Query", "example", null, "localhost",
                    props);
            login.login(null);
            // After a routing change the login's writer is the routed connection's: the batch goes there.
            routed = login.tdsWriter.getConnection();
            // SQL batch: the SQL text in UTF-16LE.
            routed.getWriter().sendRequest(1, args[5].getBytes(StandardCharsets.UTF_16LE));
            new Results(routed).dispatchResult(null, routed.warnings);
        } catch (SQLException e) {
            // Walks the chain through getNextException and prints each message, SQLState and error
            // code. Nothing is rethrown, so warnings are still printed and the connections closed.
            for (SQLException x = e; x != null; x = x.getNextException()) {
                System.out.println("error: " + x.getMessage() + " (SQLState " + x.getSQLState() + ", code "
                        + x.getErrorCode() + ")");
            }
        }
        // A routing change's warning stands on the first connection, the batch's on the routed one.
        printWarnings(connection);
        // The routed connection is handled separately only when it is a different object, so no
        // connection is closed twice.
        if (routed != connection) {
            printWarnings(routed);
            routed.close();
        }
        connection.close();
    }

    static void printWarnings(TdsConnection connection)
    {
        for (SQLWarning w = connection.warnings.getWarnings(); w != null; w = w.getNextWarning()) {
            System.out.println("warning: " + w.getMessage());
        }
    }
}
