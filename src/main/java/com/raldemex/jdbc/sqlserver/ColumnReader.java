package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserver.tds.TdsTokenReader;

import java.sql.SQLException;

// Reads or skips one column of the current row.
public interface ColumnReader
{
    // Read this column's bytes of the current row into the value.
    void read(TdsTokenReader r) throws SQLException;

    // Pass over this column's bytes of the current row.
    void skip(TdsTokenReader r) throws SQLException;
}
