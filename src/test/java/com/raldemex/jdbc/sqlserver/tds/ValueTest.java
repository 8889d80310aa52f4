/*
 * Checks how the token reader decodes column values: fixed and variable types, nulls, sql_variant,
 * money and decimal text, PLP chunks and text pointers, and the errors for an unknown type or time
 * scale. Most tests describe columns as arrays of cells; result turns them into COLMETADATA and
 * ROW tokens served through Tds.connect, and check compares each decoded DataValue. A cell array
 * holds the type info, the bytes of each row sent, then pairs of expected value and type code; the
 * indexes given to result and check pick the entries.
 */
package com.raldemex.jdbc.sqlserver.tds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.jdbc.sqlserverbase.DataValue;
import com.raldemex.jdbc.sqlserverbase.StreamValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

// Column values of every type, large values, values decoded for a direct caller, and the unknown data
// type and time scale errors.
public class ValueTest
{
    /**
     * sql_variant (0x62) with a 4-byte maximum length. Each value then starts with its own 4-byte
     * total length, base type and property bytes.
     */
    private static final int[] VAR = {0x62, 0x50, 0x1F, 0, 0};

    @After
    public void stop()
    {
        Tds.closeAll();
    }

    private static Tds t()
    {
        return Tds.tokens();
    }

    private static int[] ti(int... typeInfo)
    {
        return typeInfo;
    }

    private static byte[] seq(int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i + 1);
        }
        return b;
    }

    private static Tds text(String s)
    {
        // Unlike Tds.usvar, the prefix counts bytes, 2 per UTF-16 character: text("hi") writes 4
        // and then 4 bytes.
        return t().u16(2 * s.length()).text(s);
    }

    // COLMETADATA with a column of type info cells[i][0], then a ROW of cells[i][k] for each k in rows.
    private static Tds result(Object[][] cells, int... rows)
    {
        Tds t = t().colMetadata(cells.length);
        for (Object[] c : cells) {
            t.column(1, "c", (int[]) c[0]);
        }
        for (int k : rows) {
            t.b(0xD1);
            for (Object[] c : cells) {
                t.raw(((Tds) c[k]).bytes());
            }
        }
        // A counted DONE under command 193 ends the result.
        return t.done(0x10, 193, 1);
    }

    private static Tds.Reader read(TdsConnection c) throws SQLException
    {
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        return r;
    }

    // Reads the next row: column i holds cells[i][at] with type cells[i][at + 1].
    private static void check(Tds.Reader r, Object[][] cells, int at) throws SQLException
    {
        assertTrue(r.advanceRow(null));
        for (int i = 0; i < cells.length; i++) {
            // Column numbers are 1-based here.
            DataValue v = r.advanceToColumn(i + 1, 0).value;
            Object e = cells[i][at];
            String m = "column " + (i + 1);
            if (e instanceof byte[]) {
                assertArrayEquals(m, (byte[]) e, (byte[]) v.getValue());
            } else {
                // A String expectation is compared with String.valueOf of the value, so only the
                // text form counts; byte arrays compare by content.
                assertEquals(m, e, e instanceof String ? String.valueOf(v.getValue()) : v.getValue());
            }
            assertEquals(m, cells[i][at + 1], v.getType());
        }
    }

    @Test
    public void rowDecodesEveryColumnType() throws Exception
    {
        // Money (0x3C) sends the high 4 bytes first: (1 << 32) + 5 = 4294967301, divided by 10^4,
        // gives 429496.7301; smallmoney -12500 gives -1.2500. CHAR(4) pads "éa" with two spaces
        // and BINARY(4) pads with zero bytes, while VARBINARY keeps its length. The same byte 0xE9
        // decodes to different characters under the two collations. The last cell is an int inside
        // sql_variant: total 6 = base type, property count 0, 4 value bytes.
        Object[][] cells = {
            {ti(0x30), t().b(255), 255, 4},
            {ti(0x34), t().u16(-2), -2, 4},
            {ti(0x38), t().i32(-7), -7, 4},
            {ti(0x7F), t().i64(1L << 40), 1L << 40, 5},
            {ti(0x26, 1), t().b(1, 200), 200, 4},
            {ti(0x26, 2), t().b(2).u16(-3), -3, 4},
            {ti(0x26, 4), t().b(4).i32(-9), -9, 4},
            {ti(0x26, 8), t().b(8).i64(-5), -5L, 5},
            {ti(0x32), t().b(1), (byte) 1, 1},
            {ti(0x68, 1), t().b(1, 1), (byte) 1, 1},
            {ti(0x3B), t().i32(Float.floatToIntBits(1.5f)), 1.5f, 6},
            {ti(0x3E), t().i64(Double.doubleToLongBits(-2.25)), -2.25, 7},
            {ti(0x6D, 4), t().b(4).i32(Float.floatToIntBits(0.5f)), 0.5f, 6},
            {ti(0x6D, 8), t().b(8).i64(Double.doubleToLongBits(4.5)), 4.5, 7},
            {ti(0x3C), t().i32(1).i32(5), "429496.7301", 21},
            {ti(0x7A), t().i32(-12500), "-1.2500", 21},
            {ti(0x6E, 8), t().b(8).i32(0).i32(125000), "12.5000", 21},
            {ti(0x6E, 4), t().b(4).i32(-1), "-0.0001", 21},
            {ti(0x6A, 5, 9, 2), t().b(5, 1).i32(12345), "123.45", 21},
            {ti(0x6C, 17, 20, 2), t().b(5, 0).i32(12345), new BigDecimal("-123.45"), 8},
            {ti(0xAF, 4, 0, 9, 4, 0xD0, 0, 0), t().u16(2).b(0xE9, 'a'), "\u00e9a  ", 10},
            {ti(0xA7, 10, 0, 0x19, 4, 0xD0, 0, 0), t().u16(1).b(0xE9), "\u0439", 10},
            {ti(0xEF, 4, 0, 9, 4, 0xD0, 0, 0), text("hi"), "hi", 10},
            {ti(0xE7, 20, 0, 9, 4, 0xD0, 0, 0), text("\u0436"), "\u0436", 10},
            {ti(0xAD, 4, 0), t().u16(2).b(1, 2), new byte[] {1, 2, 0, 0}, 2},
            {ti(0xA5, 8, 0), t().u16(1).b(7), new byte[] {7}, 2},
            {ti(0x24, 16), t().b(16).raw(seq(16)), seq(16), 101},
            {ti(0x3D), t().raw(seq(8)), seq(8), 102},
            {ti(0x3A), t().raw(seq(4)), seq(4), 103},
            {ti(0x6F, 4), t().b(4).raw(seq(4)), seq(4), 103},
            {ti(0x28), t().b(3).raw(seq(3)), seq(3), 112},
            {ti(0x29, 7), t().b(5).raw(seq(5)), seq(5), 113},
            {ti(0x2A, 0), t().b(6).raw(seq(6)), seq(6), 114},
            {ti(0x2B, 0), t().b(8).raw(seq(8)), seq(8), 115},
            {VAR, t().i32(6).b(0x38, 0).i32(42), 42, 4}};
        // At version 4 the date and time columns come back as their raw bytes, unlike at version 3
        // below.
        Tds.Reader r = read(Tds.connect(4, result(cells, 1)));
        check(r, cells, 2);
        assertFalse(r.hasLobColumns());
    }

    @Test
    public void nullFormsClearTheValue() throws Exception
    {
        // Row 1 holds values; row 2 holds each type's null form. That is 0xFFFF for 2-byte
        // lengths, a zero length byte for nullable fixed types, and a zero 4-byte total for
        // sql_variant. A null sql_variant then reports type 10, not its base type's 4.
        Object[][] cells = {
            {ti(0xA7, 10, 0, 9, 4, 0xD0, 0, 0), text("a"), t().u16(0xFFFF), null, 10},
            {ti(0xE7, 10, 0, 9, 4, 0xD0, 0, 0), text("a"), t().u16(0xFFFF), null, 10},
            {ti(0xA5, 8, 0), t().u16(1).b(1), t().u16(0xFFFF), null, 2},
            {ti(0x26, 4), t().b(4).i32(1), t().b(0), null, 4},
            {ti(0x68, 1), t().b(1, 1), t().b(0), null, 1},
            {ti(0x6A, 5, 9, 2), t().b(5, 1).i32(1), t().b(0), null, 21},
            {ti(0x24, 16), t().b(16).raw(seq(16)), t().b(0), null, 101},
            {ti(0x6D, 8), t().b(8).i64(0), t().b(0), null, 7},
            {ti(0x6E, 8), t().b(8).i64(0), t().b(0), null, 21},
            {ti(0x6F, 8), t().b(8).i64(0), t().b(0), null, 102},
            {ti(0x28), t().b(3).raw(seq(3)), t().b(0), null, 112},
            {VAR, t().i32(6).b(0x38, 0).i32(1), t().i32(0), null, 10}};
        Tds.Reader r = read(Tds.connect(4, result(cells, 1, 2)));
        // Moving to the last column passes over row 1, so check reads row 2 and shows each null
        // replaces the value left from row 1.
        assertTrue(r.advanceRow(null));
        r.advanceToColumn(cells.length, 0);
        check(r, cells, 3);
    }

    @Test
    public void dateAndTimeArriveAsTextAtTds72() throws Exception
    {
        // At version 3, date and time values arrive as text with a 2-byte byte count, are kept as
        // that text with type codes 207 to 210, and 0xFFFF is null.
        Object[][] cells = {
            {ti(0x28), text("2024-01-02"), t().u16(0xFFFF), "2024-01-02", 207, null, 207},
            {ti(0x29, 3), text("10:11:12.123"), t().u16(0xFFFF), "10:11:12.123", 208, null, 208},
            {ti(0x2A, 0), text("2024-01-02 10:11:12"), t().u16(0xFFFF), "2024-01-02 10:11:12", 209, null, 209},
            {ti(0x2B, 0), text("10:11:12 +01:00"), t().u16(0xFFFF), "10:11:12 +01:00", 210, null, 210}};
        Tds.Reader r = read(Tds.connect(3, result(cells, 1, 2)));
        check(r, cells, 3);
        check(r, cells, 5);
    }

    @Test
    public void sqlVariantReadsItsBaseTypeWithProperties() throws Exception
    {
        // After the total length come base type, property byte count, properties, then the value.
        // In the first entry that is 1 + 1 + 2 (precision 9, scale 2) + 5 (sign and 4 bytes) = 9.
        // The char entry has 7 property bytes: a 5-byte collation and a 2-byte maximum length.
        Object[][] cells = {
            {VAR, t().i32(9).b(0x6A, 2, 9, 2, 1).i32(12345), "123.45", 21},
            {VAR, t().i32(9).b(0x6C, 2, 20, 1, 0).i32(12345), new BigDecimal("-1234.5"), 8},
            {VAR, t().i32(10).b(0xA7, 7, 0x19, 4, 0xD0, 0, 0).u16(10).b(0xE9), "\u0439", 10},
            {VAR, t().i32(10).b(0x3C, 0).i32(0).i32(125000), "12.5000", 21},
            {VAR, t().i32(6).b(0x7A, 0).i32(-5000), "-0.5000", 21}};
        check(read(Tds.connect(4, result(cells, 1))), cells, 2);
    }

    @Test
    public void formatDecimalPlacesPointAndSign() throws Exception
    {
        Tds.Reader r = new Tds.Reader(Tds.connect(4));
        // The magnitude is little-endian and sign 1 is positive. {5} with scale 3 gives 0.005, so
        // leading zeros are added. {0xD2, 4} is 1234, and scale 4 gives 0.1234. 0x3039 = 12345
        // with sign 0 gives -123.45.
        assertEquals("0.005", r.formatDecimal(new byte[] {5}, 1, 1, 3));
        assertEquals("0.1234", r.formatDecimal(new byte[] {(byte) 0xD2, 4}, 2, 1, 4));
        assertEquals("-123.45", r.formatDecimal(new byte[] {0x39, 0x30, 0, 0}, 4, 0, 2));
        // A 16-byte magnitude exceeds a long, so the expectation is built with BigInteger from the
        // bytes reversed to big-endian.
        byte[] m = seq(16);
        byte[] bigEndian = new byte[16];
        for (int i = 0; i < 16; i++) {
            bigEndian[i] = m[15 - i];
        }
        assertEquals(new BigDecimal(new BigInteger(-1, bigEndian), 10).toPlainString(), r.formatDecimal(m, 16, 0, 10));
    }

    @Test
    public void largeValuesArriveAsPlpAndTextPointers() throws Exception
    {
        // Text pointer: length byte 16, then 16 pointer bytes and an 8-byte timestamp, 24 in all,
        // before the value's 4-byte length.
        Tds ptr = t().b(16).raw(seq(24));
        // Row 1 is null everywhere: all-ones PLP length for the max types, a zero pointer length
        // for text, ntext and image. In row 2, PLP values are chunks with 4-byte lengths ending in
        // a zero-length chunk. The nvarchar one has unknown total length (-2) and splits the bytes
        // of 'i' across two chunks, so chunks must be joined before decoding.
        Object[][] cells = {
            {ti(0xA7, 0xFF, 0xFF, 9, 4, 0xD0, 0, 0), t().i64(-1),
                t().i64(3).i32(2).b('a', 'b').i32(1).b(0xE9).i32(0), null, 10, "ab\u00e9", 18},
            {ti(0xE7, 0xFF, 0xFF, 9, 4, 0xD0, 0, 0), t().i64(-1),
                t().i64(-2).i32(3).b('h', 0, 'i').i32(1).b(0).i32(0), null, 10, "hi", 18},
            {ti(0xA5, 0xFF, 0xFF), t().i64(-1), t().i64(3).i32(2).b(1, 2).i32(1).b(3).i32(0), null, 2,
                new byte[] {1, 2, 3}, 14},
            {ti(0xF1, 0), t().i64(-1), t().i64(8).i32(8).text("<a/>").i32(0), null, 10, "<a/>", 18},
            {ti(0x23, 0xFF, 0xFF, 0xFF, 0x7F, 9, 4, 0xD0, 0, 0, 1, 1, 0, 't', 0), t().b(0),
                t().raw(ptr.bytes()).i32(1).b(0xE9), null, 10, "\u00e9", 10},
            {ti(0x63, 0xFF, 0xFF, 0xFF, 0x7F, 9, 4, 0xD0, 0, 0, 2, 1, 0, 's', 0, 1, 0, 'n', 0), t().b(0),
                t().raw(ptr.bytes()).i32(4).text("hi"), null, 10, "hi", 10},
            {ti(0x22, 0xFF, 0xFF, 0xFF, 0x7F, 0), t().b(0), t().raw(ptr.bytes()).i32(2).b(5, 6), null, 2,
                new byte[] {5, 6}, 2}};
        // A one-row int result with status 0x11 (more follows) comes first, so the reader has to
        // move past it to the large-value result.
        TdsConnection c = Tds.connect(4, t().colMetadata(1).column(1, "n", 0x38).b(0xD1).i32(1).done(0x11, 193, 1)
                .raw(result(cells, 1, 2).bytes()));
        Tds.Reader r = read(c);
        assertFalse(r.hasLobColumns());
        // fetchRemainingRows finishes the first result, and readUntilState moves on to the second.
        r.fetchRemainingRows(null);
        r.readUntilState(1, c.warnings);
        // TEXT, NTEXT and IMAGE metadata carry a table name in parts; the two-part name fills
        // schema, then table.
        assertEquals("t", r.getColumn(5).tableName);
        assertEquals("s", r.getColumn(6).schemaName);
        assertEquals("n", r.getColumn(6).tableName);
        check(r, cells, 3);
        check(r, cells, 5);
        assertTrue(r.hasLobColumns());
        // Releasing is expected to clear every column's value, not only the large ones.
        r.releaseLobs();
        for (int i = 1; i <= cells.length; i++) {
            assertNull(r.getColumn(i).value.getValue());
        }
    }

    @Test
    public void xmlDescribedAsBinaryGivesBytesEvenWhenEmpty() throws Exception
    {
        // With xmlDescribeType -4, XML comes back as bytes with type 14. A value of total length 0
        // with only the terminator gives an empty array, not null.
        Object[][] cells = {{ti(0xF1, 0), t().i64(2).i32(2).b('<', 0).i32(0), t().i64(0).i32(0), new byte[] {'<', 0},
            14, new byte[0], 14}};
        TdsConnection c = Tds.connect(4, result(cells, 1, 2));
        Tds.options(c).xmlDescribeType = -4;
        Tds.Reader r = read(c);
        check(r, cells, 3);
        check(r, cells, 5);
    }

    @Test
    public void callerDecodesOneValueIntoAHolder() throws Exception
    {
        // A ROW token, then raw values: INTN length 4 holding 7; PLP NVARCHAR of 4 bytes in one
        // chunk plus the terminator; decimal length 5, sign 1, 12345.
        TdsConnection c = Tds.connect(4, t().b(0xD1).b(4).i32(7).i64(4).i32(4).text("hi").i32(0).b(5, 1)
                .i32(12345).done(0, 0, 0));
        Tds.Reader r = Tds.request(c);
        assertEquals((byte) 0xD1, r.readToken());
        DataValue v = new DataValue(c.baseConnection);
        // Each call consumes one value from where the last one stopped, so the calls must follow
        // the stream's order.
        r.readColumnValue(4, v, (byte) 0x26, null, 4, 0, false, 0, false);
        assertEquals(7, v.getValue());
        StreamValue s = new StreamValue(c.baseConnection);
        r.readLobValueStream(18, s, (byte) 0xE7, null, true);
        assertEquals("hi", s.getValue());
        assertEquals(18, s.getType());
        // Scale 2 turns 12345 into "123.45".
        r.readColumnValue(10, v, (byte) 0x6A, null, 9, 2, false, 0, false);
        assertEquals("123.45", v.getValue());
    }

    @Test
    public void valueObjectFitsTheTdsType() throws Exception
    {
        Tds.Reader r = new Tds.Reader(Tds.connect(4));
        // An 8-byte INTN gets type 5, the same code bigint has in the row test.
        DataValue v = r.getValueObject((byte) 0x26, 8, 0, null);
        assertEquals(5, v.getType());
        // A holder passed in is reused when it fits the new type.
        assertSame(v, r.getValueObject((byte) 0x7F, 0, 0, v));
        // A max-length NVARCHAR needs a StreamValue, so a new object replaces the one passed in.
        DataValue lob = r.getValueObject((byte) 0xE7, 0xFFFF, 0, v);
        assertTrue(lob instanceof StreamValue);
        assertEquals(18, lob.getType());
        assertEquals(8, r.mapToJdbcType((byte) 0x6A, 17, 38));
        assertEquals(21, r.mapToJdbcType((byte) 0x6A, 9, 18));
        assertEquals(18, r.mapToJdbcType((byte) 0xF1, 0, 0));
        // An unknown type still yields a value object here; the error comes only when a value is
        // read.
        assertNotNull(r.getValueObject((byte) 1, 0, 0, null));
    }

    @Test
    public void unknownTypeAndTimeScaleAreRejected() throws Exception
    {
        // Each case is type byte, its one type-info byte, and the expected error. Time with scale
        // 8 is past the 0 to 7 range TDS allows and gives 1001; type 0x01 gives 7005.
        int[][] cases = {{0x01, 0, 7005}, {0x29, 8, 1001}};
        for (int[] k : cases) {
            try {
                read(Tds.connect(4, t().colMetadata(1).column(1, "c", k[0], k[1]).b(0xD1, 0)));
                fail();
            } catch (SQLException e) {
                assertEquals(k[2], e.getErrorCode());
                assertEquals("08006", e.getSQLState());
            }
        }
        try {
            // Called with no request sent and no holder, the unknown type alone is expected to
            // give 7005.
            new Tds.Reader(Tds.connect(4)).readColumnValue(4, null, (byte) 1, null, 0, 0, false, 0, false);
            fail();
        } catch (SQLException e) {
            assertEquals(7005, e.getErrorCode());
        }
    }
}
