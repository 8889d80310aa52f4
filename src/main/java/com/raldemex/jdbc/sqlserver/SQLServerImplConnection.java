/*
 * Adds public option fields to a base connection built from the given properties; callers set and
 * read these fields directly, with no checks. sqlStateFor is a static lookup from a server error
 * number to a five-character SQLState.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseImplConnection;
import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;

// The SQL Server connection's options that the token reader follows.
public class SQLServerImplConnection extends BaseImplConnection
{
    // How xml is described: -1 text, -4 binary, 2009 SQLXML.
    public short xmlDescribeType = -1;

    public boolean mapTimeToTime;

    public boolean mapDateTimeOffsetToTimestamp;

    public boolean odbcAggregateNames;

    public boolean ignoreContextChangeWarnings;

    public boolean reportContextChangeWarnings;

    public boolean drainOnAcquire;

    public boolean distributedTransactionEnded;

    public SQLServerImplConnection(ConnectionProperties properties)
    {
        super(properties);
    }

    // The SQLState of a SQL Server error number.
    public static String sqlStateFor(int serverErrorNumber)
    {
        // Several numbers share one state: 515, 547, 2601 and 2627 all give 23000. Any number not
        // listed, 0 included, gives HY000.
        switch (serverErrorNumber) {
        case 515:
        case 547:
        case 2601:
        case 2627:
            return "23000";
        case 208:
            return "42S02";
        case 207:
            return "42S22";
        case 102:
            return "42000";
        case 1205:
            return "40001";
        case 18456:
            return "28000";
        default:
            return "HY000";
        }
    }
}
