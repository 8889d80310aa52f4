/*
 * Describes one result column to the token reader: the metadata inherited from ColumnMetadata, the
 * wire type and width, the codecs, and the DataValue that each row is read into. The fields are
 * public and are filled in from outside the class. setSqlType records the type and, for
 * fixed-width numeric types, also sets precision and display size.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.jdbc.sqlserverbase.ColumnMetadata;
import com.raldemex.jdbc.sqlserverbase.DataValue;
import com.raldemex.sqlserverutil.CharsetCodec;

// One column of a TDS result: its metadata, wire details and current value.
public class TdsColumn extends ColumnMetadata
{
    // Column flags from COLMETADATA.
    public int flags;

    // TDS type code; max types are rewritten to image, text or ntext.
    public byte tdsType;

    public int maxLength;

    // Codec of non-Unicode character data, from the collation.
    public CharsetCodec codec;

    // Codec the column's character data is decoded with.
    public CharsetCodec dataCodec;

    public boolean isLob;

    // The value of the current row; also the column's reader.
    public DataValue value;

    public int typeId;

    // The value again when it holds LOB data, else null.
    public LobColumnValue lob;

    public ColumnReader reader;

    public TdsColumn(BaseConnection connection)
    {
        // the connection is not kept: the value holds its own context
        super();
    }

    // Also gives the fixed-width numeric types their standard precision and display size; other types
    // keep what the caller set.
    public void setSqlType(int sqlType)
    {
        this.sqlType = sqlType;
        // For example, sqlType 4 gives precision 10 and display size 11, while 6 and 8 both give
        // precision 15 and display size 24. An unlisted type leaves both fields as they were.
        switch (sqlType) {
        case -7:
            precision = 1;
            displaySize = 1;
            break;
        case -6:
            precision = 3;
            displaySize = 4;
            break;
        case 5:
            precision = 5;
            displaySize = 6;
            break;
        case 4:
            precision = 10;
            displaySize = 11;
            break;
        case -5:
            precision = 19;
            displaySize = 20;
            break;
        case 7:
            precision = 7;
            displaySize = 14;
            break;
        case 6:
        case 8:
            precision = 15;
            displaySize = 24;
            break;
        }
    }
}
