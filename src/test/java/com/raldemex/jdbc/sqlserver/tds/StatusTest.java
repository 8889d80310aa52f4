package com.raldemex.jdbc.sqlserver.tds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.jdbc.sqlserver.SQLServerImplConnection;
import com.raldemex.jdbc.sqlserver.TdsWriter;
import com.raldemex.jdbc.sqlserverbase.WarningHandler;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

// Update counts and statuses, server messages, environment changes, and the 7003 and 1001 errors.
public class StatusTest
{
    /**
     * Token bytes for DONEPROC and DONEINPROC (plain DONE is 0xFD, which Tds.done writes by
     * default), and the DONE command number these tests treat as an update.
     */
    private static final int PROC = 0xFE, INPROC = 0xFF, UPDATE = 197;

    /**
     * Transaction descriptor used by the begin and commit ENVCHANGE tokens and looked for in later
     * request headers; its eight distinct bytes make a wrong offset or byte order show.
     */
    private static final long XACT = 0x1122334455667788L;

    @After
    public void stop()
    {
        // This also empties Tds.servers, which allHeadersTransaction indexes from 0 and so depends
        // on.
        Tds.closeAll();
    }

    private static Tds t()
    {
        return Tds.tokens();
    }

    // One result set of one int column, one row, and its SELECT count.
    private static Tds rows(Tds tds)
    {
        // Column: user type 0, flags 0, type 0x26 (INTN) of length 4; ROW (0xD1) then carries the
        // length byte 4 and the value 7, and DONE status 0x10 marks its count 1 as valid.
        return tds.colMetadata(1).column(0, "id", 0x26, 4).b(0xD1, 4).i32(7).done(0x10, 193, 1);
    }

    private static Tds.Reader read(TdsConnection c, int state) throws SQLException
    {
        Tds.Reader r = Tds.request(c);
        r.readUntilState(state, c.warnings);
        return r;
    }

    private static SQLException error(TdsConnection c)
    {
        try {
            // State 1 is the end of the reply, reached by the final DONE; every caller expects the
            // read to fail before that.
            read(c, 1);
        } catch (SQLException e) {
            return e;
        }
        throw new AssertionError("no SQLException");
    }

    private static long allHeadersTransaction(int request)
    {
        // The recorded message starts with its packet type byte, then ALL_HEADERS: 4 bytes total
        // length, 4 bytes header length, 2 bytes header type. The 8-byte transaction descriptor
        // therefore starts at 1 + 4 + 4 + 2 = 11 and is little-endian.
        return ByteBuffer.wrap(Tds.servers.get(0).received.get(request), 11, 8).order(ByteOrder.LITTLE_ENDIAN)
                .getLong();
    }

    @Test
    public void readResultTokensGivesTheUpdateCount() throws Exception
    {
        TdsConnection c = Tds.connect(4, t().done(0x10, UPDATE, 3));
        int[] results = new int[1];
        // false means no further result follows here; the count comes back through the one-element
        // array.
        assertFalse(Tds.request(c).readResultTokens(results, c.warnings));
        assertEquals(3, results[0]);
    }

    @Test
    public void readResultTokensStatusResultSetAndProcedureRules() throws Exception
    {
        TdsConnection c = Tds.connect(4, t().b(0x79).i32(5).done(0, 0, 0),
                rows(t().done(0x10, UPDATE, 2)).done(0, 0, 0),
                t().done(0, 0, 0),
                t().done(INPROC, 0x11, UPDATE, 4).done(PROC, 0x10, UPDATE, 9),
                t().done(PROC, 0x100, 0, 0).done(0x10, UPDATE, 9),
                t().done(PROC, 0, 0, 0).done(0x10, UPDATE, 9), t().done(0x10, UPDATE, 1));
        int[] results = new int[1];
        // RETURNSTATUS 5 is not a count, so the result stays 0.
        assertFalse(Tds.request(c).readResultTokens(results, c.warnings));
        assertEquals(0, results[0]);
        try {
            // A result set met while reading counts is expected to fail with 6053 and to leave -1
            // in the array.
            Tds.request(c).readResultTokens(results, c.warnings);
            fail();
        } catch (SQLException e) {
            assertEquals(6053, e.getErrorCode());
            assertEquals(-1, results[0]);
        }
        // Replies 3 to 6. A bare final DONE gives -1. A counted DONEINPROC gives its 4 ahead of
        // the DONEPROC's 9. DONEPROC with status 0x100 or 0 gives -1 despite the DONE count 9
        // after it. true goes with each -1, and r keeps the last reader for the readToken check.
        int[] expected = {-1, 4, -1, -1};
        Tds.Reader r = null;
        for (int count : expected) {
            r = Tds.request(c);
            assertEquals(count == -1, r.readResultTokens(results, c.warnings));
            assertEquals(count, results[0]);
        }
        assertEquals(0, r.readToken());
        r = Tds.request(c);
        // With a cancel flagged, even a plain counted DONE is expected to end in error 6078.
        r.cancelRequested = true;
        try {
            r.readResultTokens(results, c.warnings);
            fail();
        } catch (SQLException e) {
            assertEquals(6078, e.getErrorCode());
        }
    }

    @Test
    public void doneCountsByStateCommandAndVersion() throws Exception
    {
        // Status 0x11 sets both more-follows and count-valid, so both procedure counts are
        // counted, followed by a final DONE.
        Tds counts = t().done(INPROC, 0x11, UPDATE, 2).done(PROC, 0x11, UPDATE, 3).done(0, 0, 0);
        TdsConnection c = Tds.connect(4, counts, counts, t().done(0x10, 193, 5).done(0, 0, 0),
                t().done(0x01, 198, 6).done(0, 0, 0));
        // Even with target state 1, the read stops at state 3 on the counted DONEINPROC, leaving
        // 2. The next call stops at the DONEPROC's 3, and the final DONE gives state 1 and -1.
        Tds.Reader r = read(c, 1);
        assertEquals(3, r.getResultState());
        assertEquals(2, r.getRowsAffected());
        r.readUntilState(1, c.warnings);
        assertEquals(3, r.getRowsAffected());
        r.readUntilState(1, c.warnings);
        assertEquals(1, r.getResultState());
        assertEquals(-1, r.getRowsAffected());
        // Target state 5 passes over the DONEINPROC and stops at the DONEPROC, so the first count
        // seen is 3.
        r = read(c, 5);
        assertEquals(3, r.getResultState());
        assertEquals(3, r.getRowsAffected());
        // A count under command 193 is not expected to count as rows affected. Command 198 with
        // status 0x01 and no 0x10 still gives 6.
        r = read(c, 1);
        assertEquals(1, r.getResultState());
        assertEquals(-1, r.getRowsAffected());
        assertEquals(6, read(c, 1).getRowsAffected());

        // At version 2 the INFO body ends in a 2-byte line number and each DONE count is 4 bytes.
        // A length misread by the reader would shift every later token.
        Tds info = t().token(0xAB, t().i32(50000).b(1, 0).usvar("hi").bvar("s").bvar("").u16(1));
        c = Tds.connect(2, info.b(0xFD).u16(0x10).u16(UPDATE).i32(7).b(0xFD).u16(0x10).u16(UPDATE).i32(8));
        // Target state 5 runs on to the second DONE, giving 8, and the INFO becomes the
        // connection's first warning.
        assertEquals(8, read(c, 5).getRowsAffected());
        assertEquals(50000, c.warnings.getWarnings().getErrorCode());
    }

    @Test
    public void readRowsUntilDoneAndDrainIfPendingReadToTheEnd() throws Exception
    {
        TdsConnection c = Tds.connect(4, rows(rows(t())).done(0, 0, 0),
                t().done(0x10, UPDATE, 1).done(0x10, UPDATE, 2));
        // Two result sets in one reply: reading stops at the first with state 2, and
        // readRowsUntilDone is expected to carry on to the end, state 1.
        Tds.Reader r = read(c, 1);
        assertEquals(2, r.getResultState());
        r.readRowsUntilDone(c.warnings);
        assertEquals(1, r.getResultState());
        r = Tds.request(c);
        // On a fresh reader nothing is pending, so this is expected to consume nothing and leave
        // the first count 1 to read; the second call drains the rest.
        r.drainIfPending(c.warnings);
        r.readUntilState(1, c.warnings);
        assertEquals(1, r.getRowsAffected());
        r.drainIfPending(c.warnings);
        assertEquals(1, r.getResultState());
    }

    @Test
    public void serverErrorBecomesTheSqlException() throws Exception
    {
        // DONE status 2 flags the error. The single ERROR token becomes the exception, with its
        // number, text and a mapped SQLSTATE, and nothing is chained.
        TdsConnection c = Tds.connect(4, t().message(0xAA, 208, 16, "Invalid object name 'x'.").done(2, 193, 0));
        SQLException e = error(c);
        assertEquals(208, e.getErrorCode());
        assertEquals("Invalid object name 'x'.", e.getMessage());
        assertEquals("42S02", e.getSQLState());
        assertNull(e.getNextException());
    }

    @Test
    public void messagesChainWarnOrSetFlags() throws Exception
    {
        Tds context = t().message(0xAB, 5701, 0, "a").message(0xAB, 5703, 0, "b").message(0xAB, 50000, 0, "c")
                .done(0, 0, 0);
        TdsConnection c = Tds.connect(4, context, context, context,
                t().message(0xAA, 207, 16, "x").message(0xAA, 102, 15, "y").message(0xAB, 50000, 0, "z")
                        .done(2, 0, 0),
                t().message(0xAB, 4506, 10, "w").done(0, 0, 0),
                t().message(0xAA, 8525, 16, "v").done(2, 0, 0),
                t().done(2, UPDATE, 0));
        SQLServerImplConnection options = Tds.options(c);
        // First warning per run. With nothing ignored, 5701 comes first. Ignoring context changes
        // drops both 5701 and 5703, so 50000 leads. Reporting them as well brings 5701 back.
        int[] first = {5701, 50000, 5701};
        for (int i = 0; i < 3; i++) {
            options.ignoreContextChangeWarnings = i > 0;
            options.reportContextChangeWarnings = i > 1;
            WarningHandler w = new WarningHandler();
            Tds.request(c).readUntilState(1, w);
            assertEquals(first[i], w.getWarnings().getErrorCode());
        }
        // ERROR 207, ERROR 102 and INFO 50000 before an error DONE end up in one exception chain
        // in token order, the INFO included.
        SQLException e = error(c);
        assertEquals(207, e.getErrorCode());
        assertEquals("42S22", e.getSQLState());
        assertEquals(102, e.getNextException().getErrorCode());
        assertEquals("z", e.getNextException().getNextException().getMessage());
        // An INFO numbered 4506 with severity 10 is still expected to raise; only the 8525 error
        // sets distributedTransactionEnded.
        assertEquals(4506, error(c).getErrorCode());
        assertFalse(options.distributedTransactionEnded);
        assertEquals(8525, error(c).getErrorCode());
        assertTrue(options.distributedTransactionEnded);
        // A DONE with the error bit but no ERROR token gives 7007 with 08006.
        e = error(c);
        assertEquals(7007, e.getErrorCode());
        assertEquals("08006", e.getSQLState());
    }

    @Test
    public void envChangeSetsTheDatabase() throws Exception
    {
        TdsConnection c = Tds.connect(4, t().envChange(1, "sales", "db").done(0, 0, 0));
        read(c, 1);
        assertEquals("sales", c.database);
    }

    @Test
    public void envChangesCharsetCollationPacketSizeAndTransactions() throws Exception
    {
        // Reply 1 holds, in order: collation (type 7) with 5-byte new and old values, charset
        // (type 3), a second collation, packet size (type 4), and begin transaction (type 8) with
        // an 8-byte new value and an empty old one. Reply 2 commits (type 9) with an empty new and
        // 8-byte old value.
        TdsConnection c = Tds.connect(4,
                t().token(0xE3, t().b(7, 5, 0x19, 4, 0, 0, 0, 5, 9, 4, 0, 0, 0)).done(0x10, UPDATE, 1)
                        .envChange(3, "iso_1", "cp850").done(0x10, UPDATE, 1)
                        .token(0xE3, t().b(7, 5, 0x19, 4, 0, 0, 52, 0)).envChange(4, "8192", "4096")
                        .token(0xE3, t().b(8, 8).i64(XACT).b(0)).done(0, 0, 0),
                t().token(0xE3, t().b(9, 0, 8).i64(XACT)).done(0, 0, 0),
                t().done(0, 0, 0));
        // The counted DONEs between the changes stop each readUntilState call, so the connection
        // can be checked after each change.
        Tds.Reader r = read(c, 1);
        assertEquals("windows-1251", c.legacyCodec.charset.name());
        r.readUntilState(1, c.warnings);
        assertEquals("windows-1252", c.legacyCodec.charset.name());
        // The second collation is stored whole, yet the charset set by iso_1 stays windows-1252.
        r.readUntilState(1, c.warnings);
        assertArrayEquals(new byte[] {0x19, 4, 0, 0, 52}, c.collation);
        assertEquals("windows-1252", c.legacyCodec.charset.name());
        // packetSize is private to TdsWriter, so reflection shows whether the change reached the
        // writer.
        Field size = TdsWriter.class.getDeclaredField("packetSize");
        size.setAccessible(true);
        assertEquals(8192, size.getInt(c.getWriter()));
        assertEquals(XACT, c.transactionId);
        // The request after the begin carries XACT in ALL_HEADERS. The commit in its reply clears
        // transactionId, so the third request carries 0.
        read(c, 1);
        assertEquals(XACT, allHeadersTransaction(1));
        assertEquals(0, c.transactionId);
        read(c, 1);
        assertEquals(0, allHeadersTransaction(2));
    }

    @Test
    public void otherEnvChangesArePassedOverWhole() throws Exception
    {
        // Each kind must be skipped by its own length, including types with 4-byte or byte-string
        // values and a 128-character database name taking 256 bytes of text.
        Tds[] others = {t().envChange(2, "us_english", ""), t().token(0xE3, t().b(13).bvar("partner").b(0)),
            t().token(0xE3, t().b(16, 3, 1, 2, 3, 0)), t().token(0xE3, t().b(18, 0, 0)),
            t().token(0xE3, t().b(15).i32(3).b(1, 2, 3, 0)), t().envChange(19, "inst1", ""),
            t().envChange(1, "d".repeat(128), "db")};
        for (Tds other : others) {
            other.done(0x10, UPDATE, 4);
        }
        TdsConnection c = Tds.connect(4, others);
        // Collects the type of every reply whose trailing count 4 came out wrong, so a failure
        // names the token kinds misread.
        String misread = "";
        for (int type : new int[] {2, 13, 16, 18, 15, 19, 1}) {
            misread += read(c, 1).getRowsAffected() == 4 ? "" : " " + type;
        }
        assertEquals("", misread);
        assertEquals("d".repeat(128), c.database);
    }

    @Test
    public void unknownTokenOrTabnameOutOfPlaceGives7003() throws Exception
    {
        // 0x22 is not a token byte, and TABNAME (0xA4) is out of place before any metadata; both
        // are expected to end with 7003 and 08006.
        TdsConnection c = Tds.connect(4, t().b(0x22).done(0, 0, 0), t().b(0xA4).u16(0).done(0, 0, 0));
        for (int i = 0; i < 2; i++) {
            SQLException e = error(c);
            assertEquals(7003, e.getErrorCode());
            assertEquals("08006", e.getSQLState());
        }
    }

    @Test
    public void streamEndingInsideMetadataOrARowGives1001() throws Exception
    {
        // Nine columns need a 2-byte NBCROW null bitmap, (9 + 7) / 8 = 2, but the row sent below
        // has one bitmap byte and no values.
        Tds row = t().colMetadata(9);
        for (int i = 0; i < 9; i++) {
            row.column(0, "c" + i, 0x26, 4);
        }
        // Reply 1 ends right after the metadata with no DONE, which fails the first read with
        // 1001.
        TdsConnection c = Tds.connect(4, t().colMetadata(1).column(0, "id", 0x26, 4), row.b(0xD2, 0));
        assertEquals(1001, error(c).getErrorCode());
        // Reading up to the result set still succeeds; the short row fails only when advanceRow
        // decodes it.
        Tds.Reader r = read(c, 1);
        try {
            r.advanceRow(c.warnings);
            fail();
        } catch (SQLException e) {
            assertEquals(1001, e.getErrorCode());
        }
    }
}
