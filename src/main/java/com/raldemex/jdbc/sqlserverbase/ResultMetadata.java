package com.raldemex.jdbc.sqlserverbase;

// The columns of one result set.
public class ResultMetadata
{
    private ColumnMetadata[] columns;
    // Columns added so far; after refresh, the columns that are not hidden.
    private int count;

    public void setColumns(ColumnMetadata[] columns)
    {
        this.columns = columns;
        count = 0;
    }

    public void addColumn(ColumnMetadata column)
    {
        columns[count++] = column;
    }

    // index is 1-based.
    public ColumnMetadata getColumn(int index)
    {
        return columns[index - 1];
    }

    public void refresh()
    {
        count = 0;
        for (ColumnMetadata c : columns) {
            if (!c.hidden) {
                count++;
            }
        }
    }

    public int getColumnCount()
    {
        return count;
    }
}
