package com.raldemex.jdbc.sqlserver;

// A column value that holds LOB data.
public interface LobColumnValue
{
    // Free the value's data.
    void release();
}
