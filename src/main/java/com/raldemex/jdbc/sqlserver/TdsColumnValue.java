/*
 * Holds one column's wire description, fixed at construction, and reads or skips that column's
 * bytes of the current row for a TdsTokenReader. read sends max types to readLobValueStream, text,
 * ntext and image to readText, and everything else to readColumnValue. skip walks the same wire
 * formats itself on the reader's tdsReader, so the bytes skip passes for a type must match what
 * read consumes, or the following columns are read from the wrong place. UtilExceptions from the
 * data reader are turned into SQLExceptions through the connection.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserver.tds.TdsTokenReader;
import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.jdbc.sqlserverbase.DataValue;
import com.raldemex.sqlserverutil.CharsetCodec;
import com.raldemex.sqlserverutil.UtilException;

import java.sql.SQLException;

// Value of one result column, read and skipped by its TDS wire format.
public class TdsColumnValue extends DataValue implements ColumnReader
{
    // Value type code the column starts with.
    private final int jdbcType;

    // TDS type code of the data on the wire.
    private final byte wireType;

    private final int maxLength;

    private final CharsetCodec codec;

    private final int scale;

    // True for max types, sent as PLP chunks.
    private final boolean plp;

    public TdsColumnValue(BaseConnection context, int jdbcType, byte wireType, int maxLength, CharsetCodec codec,
            int scale, boolean plp)
    {
        super(context);
        this.jdbcType = jdbcType;
        this.wireType = wireType;
        this.maxLength = maxLength;
        this.codec = codec;
        this.scale = scale;
        this.plp = plp;
        // The value starts as a NULL of its own value type until the first read.
        setNullOfType(jdbcType);
    }

    public void read(TdsTokenReader r) throws SQLException
    {
        // PLP is tested first, so NVarcharMaxColumn's wire type -25 goes to readLobValueStream
        // rather than readColumnValue.
        if (plp) {
            r.readLobValueStream(jdbcType, this, wireType, codec, false);
            return;
        }
        if (wireType == 35 || wireType == 99 || wireType == 34) {
            readText(r);
            return;
        }
        // Where readText passes true and the length it has already read, this call passes false
        // and 0, along with the constructor's maxLength and scale.
        r.readColumnValue(jdbcType, this, wireType, codec, maxLength, scale, false, 0, false);
    }

    // text, ntext and image: text pointer, timestamp, 4 byte length, data
    private void readText(TdsTokenReader r) throws SQLException
    {
        int length;
        try {
            // A pointer length of 0 ends the value: no timestamp, length or data follow, and the
            // value becomes NULL of type 2 for wire type 34, else of type 10.
            short pointerLength = r.tdsReader.readUnsignedByte();
            if (pointerLength == 0) {
                setNullOfType(wireType == 34 ? 2 : 10);
                return;
            }
            // Skips the pointer plus the 8 bytes before the length; for example, a 16-byte pointer
            // skips 24 bytes.
            r.tdsReader.skip(pointerLength + 8);
            length = r.tdsReader.readInt();
        } catch (UtilException e) {
            throw r.connection.exceptions.wrap(e);
        }
        // the data is read as varchar, nvarchar or varbinary of known length
        byte dataType;
        // Wire type 35 maps to -89, 99 to -25, and 34 to -91. The scale passed on is 0, and the
        // length just read is passed with it.
        if (wireType == 35) {
            dataType = -89;
        } else if (wireType == 99) {
            dataType = -25;
        } else {
            dataType = -91;
        }
        r.readColumnValue(jdbcType, this, dataType, codec, maxLength, 0, true, length, false);
    }

    public void skip(TdsTokenReader r) throws SQLException
    {
        try {
            // As in read, PLP is tested first, so an xml column's wire type -15, absent from the
            // switch, is skipped as chunks.
            if (plp) {
                skipPlp(r);
                return;
            }
            switch (wireType) {
            // Fixed widths, read with no length prefix: 48 and 50 take 1 byte, 52 takes 2, 56, 58,
            // 59 and 122 take 4, and 60, 61, 62 and 127 take 8.
            case 48:
            case 50:
                r.tdsReader.skip(1);
                break;
            case 52:
                r.tdsReader.skip(2);
                break;
            case 56:
            case 58:
            case 59:
            case 122:
                r.tdsReader.skip(4);
                break;
            case 60:
            case 61:
            case 62:
            case 127:
                r.tdsReader.skip(8);
                break;
            // These types carry a 1-byte length, so a length of 4 skips 5 bytes in all.
            case 36:
            case 38:
            case 104:
            case 106:
            case 108:
            case 109:
            case 110:
            case 111:
                r.tdsReader.skip(r.tdsReader.readUnsignedByte());
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                // bytes with a 1 byte length above TDS version 3, text with a 2 byte length before
                if (r.connection.getTdsVersion() > 3) {
                    r.tdsReader.skip(r.tdsReader.readUnsignedByte());
                } else {
                    skipShortLength(r);
                }
                break;
            // These types carry a 2-byte length: a length of 10 skips 12 bytes in all, and 65535
            // skips only the 2.
            case -91:
            case -89:
            case -83:
            case -81:
            case -25:
            case -17:
                skipShortLength(r);
                break;
            // A 4-byte length, then that many bytes.
            case 98:
                r.tdsReader.skip(r.tdsReader.readInt());
                break;
            case 34:
            case 35:
            case 99: {
                // The same layout readText reads. With pointer length p, it skips p + 8 bytes,
                // then a 4-byte length and that many bytes; a 0 pointer length stops after the 1
                // byte.
                short pointerLength = r.tdsReader.readUnsignedByte();
                if (pointerLength != 0) {
                    r.tdsReader.skip(pointerLength + 8);
                    r.tdsReader.skip(r.tdsReader.readInt());
                }
                break;
            }
            default:
                break;
            }
        } catch (UtilException e) {
            // Callers of skip only ever see SQLException, as with read.
            throw r.connection.exceptions.wrap(e);
        }
    }

    // 2 byte length, 65535 is NULL with no data
    private static void skipShortLength(TdsTokenReader r) throws UtilException
    {
        int length = r.tdsReader.readUnsignedShort();
        if (length != 65535) {
            r.tdsReader.skip(length);
        }
    }

    // 8 byte total length (-1 is NULL), then chunks up to one of length 0
    private static void skipPlp(TdsTokenReader r) throws UtilException
    {
        // Only a total length of -1 is tested; any other total is not used, and the chunks alone
        // decide how much is passed. For example, chunks of 100 and 50 followed by 0 skip 150 data
        // bytes plus 12 bytes of chunk lengths.
        if (r.tdsReader.readLong() == -1L) {
            return;
        }
        for (int chunkLength = r.tdsReader.readInt(); chunkLength != 0; chunkLength = r.tdsReader.readInt()) {
            r.tdsReader.skip(chunkLength);
        }
    }

    // Free the value's data; the LOB columns expose this through LobColumnValue.
    public void release()
    {
        // Setting the value to NULL drops its data; nothing else is freed here.
        setNull();
    }
}
