/*
 * A plain mutable holder with no behaviour. Catalog, schema and table start as empty strings and
 * signed starts true; label, name and typeName stay null, and every other number and flag stays 0
 * or false until set.
 */
package com.raldemex.jdbc.sqlserverbase;

// The description of one result column.
public class ColumnMetadata
{
    public String catalogName = "";
    public String schemaName = "";
    public String tableName = "";
    public String label;
    public String name;
    public String typeName;
    public int displaySize;
    public int precision;
    public int scale;
    public int sqlType;
    public int searchable;
    public int nullable;
    public boolean autoIncrement;
    public boolean hidden;
    public boolean keyColumn;
    public boolean signed = true;
    public boolean caseSensitive;
    public boolean currency;
    public boolean readOnly;
    public boolean writable;
    public boolean definitelyWritable;
}
