/*
 * Feeds scripted COLMETADATA, TABNAME, COLINFO, ROW, NBCROW, ALTMETADATA and ALTROW tokens to a
 * TdsTokenReader and checks the TdsColumn metadata and values it yields. readUntilState(1) moves
 * to the next result's metadata, advanceRow steps through rows until it returns false at the
 * result's end, and advanceToColumn reads a value by 1-based index.
 */
package com.raldemex.jdbc.sqlserver.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.jdbc.sqlserver.TdsColumn;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

// Result sets, compute rows, and an ALTROW out of turn (7004).
public class ResultSetTest
{
    @After
    public void stop()
    {
        Tds.closeAll();
    }

    private static Object value(Tds.Reader r, int n) throws SQLException
    {
        return r.advanceToColumn(n, 0).value.getValue();
    }

    @Test
    public void resultSetGivesMetadataRowsAndASecondResult() throws Exception
    {
        // Columns id int (flags 0x10), amt decimal with precision 9, scale 2 (flags 0x09), k int4
        // (flags 0x04); TABNAME cat.dbo.t; COLINFO statuses 0, 0x28 with base name "amount", and
        // 0x18. A ROW (7, sign 1 and 1250 so 12.50, 3), an NBCROW whose bitmap 0x02 nulls amt,
        // DONE count 2, then a second result holding 5.
        Tds reply = Tds.tokens().colMetadata(3).column(0x10, "id", 0x26, 4).column(0x09, "amt", 0x6A, 5, 9, 2)
                .column(0x04, "k", 0x38)
                .token(0xA4, Tds.tokens().b(3).usvar("cat").usvar("dbo").usvar("t"))
                .token(0xA5, Tds.tokens().b(1, 1, 0, 2, 1, 0x28).bvar("amount").b(3, 1, 0x18))
                .b(0xD1, 4).i32(7).b(5, 1).i32(1250).i32(3)
                .b(0xD2, 0x02, 4).i32(8).i32(4).done(0x11, 193, 2)
                .colMetadata(1).column(0, "x", 0x38).b(0xD1).i32(5).done(0x10, 193, 1);
        TdsConnection c = Tds.connect(4, reply);
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        TdsColumn id = r.getColumn(1);
        assertEquals("id", id.name);
        assertEquals("id", id.label);
        // Identity flag 0x10 yields "int identity", autoIncrement, not nullable and read-only.
        assertEquals("int identity", id.typeName);
        assertTrue(id.autoIncrement);
        assertEquals(0, id.nullable);
        assertTrue(id.readOnly);
        assertFalse(id.writable);
        assertEquals("cat", id.catalogName);
        assertEquals("dbo", id.schemaName);
        assertEquals("t", id.tableName);
        assertFalse(id.hidden);
        TdsColumn amt = (TdsColumn) r.getColumnMetadata().getColumn(2);
        assertEquals("decimal", amt.typeName);
        assertEquals(3, amt.sqlType);
        assertEquals(9, amt.precision);
        assertEquals(2, amt.scale);
        // Display size 11 for decimal(9,2) is 9 digits plus sign and decimal point; status 0x28
        // marks amt as a key.
        assertEquals(11, amt.displaySize);
        assertEquals(1, amt.nullable);
        assertTrue(amt.writable);
        assertTrue(amt.keyColumn);
        TdsColumn k = r.getColumn(3);
        assertEquals(4, k.sqlType);
        assertTrue(k.writable);
        // Status 0x18 makes k both hidden and key, so the visible column count drops to 2.
        assertTrue(k.hidden);
        assertTrue(k.keyColumn);
        assertEquals(2, r.getColumnMetadata().getColumnCount());
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(7, value(r, 1));
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(8, value(r, 1));
        // The NBCROW bitmap nulls column 2, while hidden column 3 still reads its value 4.
        assertNull(value(r, 2));
        assertEquals(4, value(r, 3));
        assertFalse(r.advanceRow(c.warnings));
        r.readUntilState(1, c.warnings);
        assertEquals("x", r.getColumn(1).name);
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(5, value(r, 1));
        assertFalse(r.advanceRow(c.warnings));
    }

    @Test
    public void fixedWidthNumericColumnsReportPrecisionAndDisplaySize() throws Exception
    {
        // Type byte plus optional width: int4, smallint, bigint, tinyint, bit, intn 1/2/4/8, bitn,
        // floatn 4/8, real, float.
        int[][] types = {{0x38}, {0x34}, {0x7F}, {0x30}, {0x32}, {0x26, 1}, {0x26, 2}, {0x26, 4}, {0x26, 8},
                {0x68, 1}, {0x6D, 4}, {0x6D, 8}, {0x3B}, {0x3E}};
        // Pairs {precision, display size}: signed integers add one for the sign, tinyint and bit
        // do not; 4-byte floats give 7 and 14, 8-byte floats 15 and 24.
        int[][] sizes = {{10, 11}, {5, 6}, {19, 20}, {3, 3}, {1, 1}, {3, 3}, {5, 6}, {10, 11}, {19, 20}, {1, 1},
                {7, 14}, {15, 24}, {7, 14}, {15, 24}};
        Tds reply = Tds.tokens().colMetadata(types.length);
        for (int[] type : types) {
            reply.column(1, "c", type);
        }
        TdsConnection c = Tds.connect(4, reply.done(0x10, 193, 0));
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        for (int i = 0; i < sizes.length; i++) {
            assertEquals("column " + (i + 1), sizes[i][0], r.getColumn(i + 1).precision);
            assertEquals("column " + (i + 1), sizes[i][1], r.getColumn(i + 1).displaySize);
        }
    }

    @Test
    public void nbcRowNullBitsSpanBytesAndAPlainRowClearsThem() throws Exception
    {
        Tds reply = Tds.tokens().colMetadata(10);
        for (int i = 0; i < 10; i++) {
            reply.column(1, "c" + i, 0x26, 4);
        }
        // A two-byte bitmap for ten columns: 0x01 nulls column 1 and 0x02 in the second byte nulls
        // column 10, so only columns 2 to 9 send values 1 to 8.
        reply.b(0xD2, 0x01, 0x02);
        for (int i = 1; i < 9; i++) {
            reply.b(4).i32(i);
        }
        // A plain ROW with all ten values; columns 1 and 10 reading 100 and 109 shows the earlier
        // null bits did not carry over.
        reply.b(0xD1);
        for (int i = 0; i < 10; i++) {
            reply.b(4).i32(100 + i);
        }
        TdsConnection c = Tds.connect(4, reply);
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        assertTrue(r.advanceRow(c.warnings));
        assertNull(value(r, 1));
        assertEquals(1, value(r, 2));
        assertEquals(8, value(r, 9));
        assertNull(value(r, 10));
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(100, value(r, 1));
        assertEquals(109, value(r, 10));
        assertFalse(r.advanceRow(c.warnings));
    }

    @Test
    public void tds71MetadataTokensAndAnEmptyColMetadata() throws Exception
    {
        Tds reply = Tds.tokens().colMetadata(3);
        col71(reply, 1, "a", 0x26, 4);
        col71(reply, 0, "b", 0x38);
        // Column c is text: flags 1, type 0x23, max length 100, five-byte collation and table name
        // "tx" before its name. Then ORDER, TABNAME "s.t" and "t2", COLINFO putting a in table 2,
        // b in 1, c in 0, a ROW ending in a zero-length text, a COLMETADATA with count 0xFFFF and
        // one more ROW.
        reply.u16(0).u16(1).b(0x23).i32(100).b(0x09, 0x04, 0xD0, 0, 0).usvar("tx").bvar("c")
                .token(0xA9, Tds.tokens().u16(1))
                .token(0xA4, Tds.tokens().usvar("s.t").usvar("t2"))
                .token(0xA5, Tds.tokens().b(1, 2, 0, 2, 1, 0, 3, 0, 0))
                .b(0xD1, 4).i32(1).i32(2).b(0)
                .colMetadata(0xFFFF).b(0xD1, 4).i32(3).i32(4).b(0);
        TdsConnection c = Tds.connect(2, reply);
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        assertEquals("a", r.getColumn(1).name);
        // a takes "t2" from COLINFO table 2, while b, in table 1, gets an empty table name.
        assertEquals("t2", r.getColumn(1).tableName);
        assertEquals("", r.getColumn(2).tableName);
        assertEquals("int", r.getColumn(2).typeName);
        assertEquals("text", r.getColumn(3).typeName);
        // c, in table 0, keeps the table name carried in its own metadata.
        assertEquals("tx", r.getColumn(3).tableName);
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(2, value(r, 2));
        assertFalse(r.advanceRow(c.warnings));
        // The 0xFFFF count brings no new columns: the result keeps a, b and c for the next row.
        r.readUntilState(1, c.warnings);
        assertEquals("c", r.getColumn(3).name);
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(3, value(r, 1));
        assertEquals(4, value(r, 2));
        assertFalse(r.advanceRow(c.warnings));
    }

    private static void col71(Tds t, int flags, String name, int... typeInfo)
    {
        // Column layout used here: two-byte user type, two-byte flags, type info, then a
        // one-byte-length name.
        t.u16(0).u16(flags).b(typeInfo).bvar(name);
    }

    // COLMETADATA (g, v), ALTMETADATA id 1 by g with sum(v), ROW, ROW, ALTROW, ROW.
    private static Tds computeReply()
    {
        // ALTMETADATA 0x88: one compute set with id 1, grouped by column 1 (g), operator 0x4D over
        // column 2 (v), described as an unnamed int. Rows (1,10) and (1,20), an ALTROW for id 1
        // holding 30, row (2,5), DONE count 3.
        return Tds.tokens().colMetadata(2).column(1, "g", 0x26, 4).column(1, "v", 0x26, 4)
                .b(0x88).u16(1).u16(1).b(1).u16(1).b(0x4D).u16(2).column(1, "", 0x26, 4)
                .b(0xD1, 4).i32(1).b(4).i32(10).b(0xD1, 4).i32(1).b(4).i32(20)
                .b(0xD3).u16(1).b(4).i32(30)
                .b(0xD1, 4).i32(2).b(4).i32(5).done(0x10, 193, 3);
    }

    @Test
    public void computeRowsComeBetweenTheRegularRows() throws Exception
    {
        TdsConnection c = Tds.connect(4, computeReply());
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        assertEquals(2, r.getColumnMetadata().getColumnCount());
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(10, value(r, 2));
        assertTrue(r.advanceRow(c.warnings));
        assertFalse(r.advanceRow(c.warnings));
        r.readUntilState(1, c.warnings);
        // Operator 0x4D over v gives the label "Sum(v)"; after the compute row the regular columns
        // return.
        assertEquals("Sum(v)", r.getColumn(1).label);
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(30, value(r, 1));
        assertFalse(r.advanceRow(c.warnings));
        r.readUntilState(1, c.warnings);
        assertEquals("g", r.getColumn(1).label);
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(2, value(r, 1));
        assertEquals(5, value(r, 2));
        assertFalse(r.advanceRow(c.warnings));
    }

    @Test
    public void odbcAggregateNamesGiveTheOperatorAlone() throws Exception
    {
        TdsConnection c = Tds.connect(4, computeReply());
        // With this option the same compute column is labelled with the bare lowercase operator,
        // "sum".
        Tds.options(c).odbcAggregateNames = true;
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        while (r.advanceRow(c.warnings)) {
        }
        r.readUntilState(1, c.warnings);
        assertEquals("sum", r.getColumn(1).label);
    }

    @Test
    public void altRowOutOfTurnGives7004() throws Exception
    {
        // No ALTMETADATA precedes the ALTROW, so the second readUntilState meets an ALTROW with no
        // compute set and fails with 7004 and 08006.
        TdsConnection c = Tds.connect(4, Tds.tokens().colMetadata(1).column(1, "g", 0x26, 4)
                .b(0xD3).u16(1).b(4).i32(30).done(0x10, 193, 1));
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        try {
            r.readUntilState(1, c.warnings);
            fail();
        } catch (SQLException e) {
            assertEquals(7004, e.getErrorCode());
            assertEquals("08006", e.getSQLState());
        }
    }
}
