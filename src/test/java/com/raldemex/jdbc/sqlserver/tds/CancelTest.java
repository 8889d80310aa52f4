/*
 * Drives TdsTokenReader through cancellation and through sharing one TdsConnection stream between
 * readers, against server replies scripted with the Tds helper. Each test reads part of a result,
 * then cancels, drains, detaches or acquires, and checks the reader's result state and the
 * connection's streamOwner, readerOwner and database. The database turns to "other" only once a
 * reader is past every row of rows(), so that field shows how far a drain went. Several tests end
 * with assertNextCount to show the stream was left at a token boundary.
 */
package com.raldemex.jdbc.sqlserver.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.jdbc.sqlserver.CancelRequest;
import com.raldemex.jdbc.sqlserver.SQLServerImplConnection;
import com.raldemex.jdbc.sqlserver.TdsDataReader;
import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

// Cancelling a request, and owning the connection's stream.
public class CancelTest
{
    @After
    public void stop()
    {
        Tds.closeAll();
    }

    private static Tds rows()
    {
        // Two int columns a and b (type 0x26, width 4), ROWs holding 1,2 and 3,4, a DONE with
        // status 0x11 and count 2, then an ENVCHANGE setting the database to "other" and a last
        // DONE.
        return Tds.tokens().colMetadata(2).column(1, "a", 0x26, 4).column(1, "b", 0x26, 4)
                .b(0xD1, 4).i32(1).b(4).i32(2).b(0xD1, 4).i32(3).b(4).i32(4).done(0x11, 193, 2)
                .envChange(1, "other", "db").done(0, 0, 0);
    }

    private static Tds count()
    {
        // One DONE with status 0x10 and a row count of 5.
        return Tds.tokens().done(0x10, 195, 5);
    }

    private static void assertNextCount(TdsConnection c) throws SQLException
    {
        // Getting 5 from a fresh request shows the earlier reply was read off the stream
        // completely.
        Tds.Reader n = Tds.request(c);
        n.readUntilState(1, c.warnings);
        assertEquals(5, n.getRowsAffected());
    }

    private static Tds.Reader atMetadata(TdsConnection c) throws SQLException
    {
        Tds.Reader r = Tds.request(c);
        r.readUntilState(1, c.warnings);
        return r;
    }

    // A reader that has read column a of the first row.
    private static Tds.Reader partlyRead(TdsConnection c) throws SQLException
    {
        // Column b of the first row stays unread, so the stream stops in the middle of a row.
        Tds.Reader r = atMetadata(c);
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(1, r.advanceToColumn(1, 0).value.getValue());
        return r;
    }

    private static CancelRequest cancel(TdsConnection c, Tds.Reader r) throws SQLException
    {
        // Registers the request, flags the reader, then sends packet type 6, the TDS attention
        // signal, with an empty body.
        CancelRequest request = new CancelRequest(r);
        c.setCancelRequest(request);
        r.cancelRequested = true;
        c.getWriter().send(6, new byte[0]);
        return request;
    }

    // A reader of c that took the stream and read its request to the result set, its rows unread.
    private static TdsTokenReader owner(TdsConnection c) throws Exception
    {
        // o takes the stream before the request goes out, so it is the owner another reader must
        // drain or wait for; the Reader that Tds.request returns is dropped.
        Tds.Reader o = new Tds.Reader(c);
        o.acquire();
        Tds.request(c);
        o.readUntilState(1, c.warnings);
        return o;
    }

    @Test(timeout = 10000)
    public void cancelThrows6078OnceAndDrainReadsToTheAttentionAck() throws Exception
    {
        // Replies in order: rows(), the attention acknowledgement (a DONE with status 0x20), then
        // count() for assertNextCount.
        TdsConnection c = Tds.connect(4, rows(), Tds.tokens().done(0x20, 0, 0), count());
        Tds.Reader r = partlyRead(c);
        CancelRequest request = cancel(c, r);
        try {
            r.advanceRow(c.warnings);
            fail();
        } catch (SQLException e) {
            assertEquals(6078, e.getErrorCode());
            assertEquals("HY008", e.getSQLState());
        }
        // The error comes only once: the next advanceRow skips the unread column b and lands on
        // row two, whose column a is 3.
        assertTrue(r.advanceRow(c.warnings));
        assertEquals(3, r.advanceToColumn(1, 0).value.getValue());
        // drain reads the rest of the rows, the ENVCHANGE and the acknowledgement, then clears the
        // cancel request so awaitCompletion returns.
        r.drain();
        assertEquals("other", c.database);
        assertNull(c.getCancelRequest());
        request.awaitCompletion();
        assertEquals(1, r.getResultState());
        assertNextCount(c);
    }

    @Test(timeout = 10000)
    public void acquireWaitsUntilTheAttentionAnswerIsRead() throws Exception
    {
        CountDownLatch acquired = new CountDownLatch(1);
        ConnectionProperties props = Tds.props(Tds.serve(count(), Tds.tokens().done(0x20, 0, 0), count()));
        // The thread that clears the cancel request is held there until the waiting reader has gone on.
        TdsConnection c = new TdsConnection("127.0.0.1", props.get("portNumber"), "secret", null, null, 0, 4096, 2,
                null, props, null, null, new BaseConnection(new SQLServerImplConnection(props))) {
            public void setCancelRequest(CancelRequest request)
            {
                super.setCancelRequest(request);
                try {
                    if (request == null) {
                        acquired.await(2, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        Tds.Reader r = atMetadata(c);
        cancel(c, r);
        Tds.Reader w = new Tds.Reader(c);
        FutureTask<Void> acquire = new FutureTask<>(() -> {
            w.acquire();
            acquired.countDown();
            return null;
        });
        Thread waiting = new Thread(acquire);
        waiting.start();
        // Spins until w is parked in WAITING, so drain runs only once the second reader is blocked
        // in acquire.
        while (waiting.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // drain clears the cancel request; the override then holds this thread for up to two
        // seconds until w's acquire has returned.
        r.drain();
        acquire.get();
        assertNull(c.getCancelRequest());
        assertNextCount(c);
    }

    @Test
    public void acquireDrainsASharedOwnerAndTakesTheStream() throws Exception
    {
        TdsConnection c = Tds.connect(4, rows());
        TdsTokenReader o = owner(c);
        Tds.Reader r = new Tds.Reader(c);
        // r drains o to state 1 and past the ENVCHANGE, then records the connection's reader as
        // streamOwner and itself as readerOwner.
        r.acquire();
        assertEquals(1, o.getResultState());
        assertEquals("other", c.database);
        assertSame(c.getReader(), c.streamOwner);
        assertSame(r, c.readerOwner);
    }

    @Test
    public void ownerIsWaitedForWhereSharingIsNotAllowed() throws Exception
    {
        // TDS version, autoCommit, transactionId, streamSharing, inGlobalTransaction, owner cancelled, drained
        int[][] cases = {{2, 1, 0, 1, 0, 0, 0}, {4, 1, 7, 0, 0, 0, 0}, {4, 0, 0, 1, 0, 0, 1},
            {4, 0, 0, 1, 1, 0, 0}, {4, 1, 0, 0, 0, 1, 0}};
        // Only the third case (TDS 4, autoCommit off, no transaction, sharing on, no global
        // transaction, owner not cancelled) expects a drain; the others differ in one or more
        // fields and expect acquire to wait for the detach.
        for (int[] k : cases) {
            TdsConnection c = Tds.connect(4, rows());
            TdsTokenReader o = owner(c);
            c.setTdsVersion(k[0]);
            c.autoCommit = k[1] == 1;
            c.transactionId = k[2];
            c.streamSharing = k[3] == 1;
            c.baseConnection.inGlobalTransaction = k[4] == 1;
            o.cancelled = k[5] == 1;
            Thread release = new Thread(() -> {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
                o.detach();
            });
            release.start();
            long start = System.nanoTime();
            new Tds.Reader(c).acquire();
            long millis = (System.nanoTime() - start) / 1000000;
            release.join();
            // A drained owner ends in state 1, an undrained one in state 2; 300 ms tells a wait
            // for the 400 ms detach from an immediate drain.
            assertEquals(k[6] == 1 ? 1 : 2, o.getResultState());
            assertEquals(k[6] == 0, millis >= 300);
        }
        // With no thread to detach the owner, acquire under TDS version 2 throws 6091.
        TdsConnection c = Tds.connect(4, rows());
        owner(c);
        c.setTdsVersion(2);
        try {
            new Tds.Reader(c).acquire();
            fail();
        } catch (SQLException e) {
            assertEquals(6091, e.getErrorCode());
        }
    }

    @Test
    public void drainOnAcquireReadsTheReadersOwnLeftoversFirst() throws Exception
    {
        TdsConnection c = Tds.connect(4, rows(), count());
        Tds.Reader r = partlyRead(c);
        // r itself left part of a row unread, so its own acquire drains that row and the rest,
        // reaching the ENVCHANGE.
        Tds.options(c).drainOnAcquire = true;
        r.acquire();
        assertEquals("other", c.database);
        assertSame(r, c.readerOwner);
        assertNextCount(c);
        // Without the option the leftovers stay unread and the database stays null.
        TdsConnection off = Tds.connect(4, rows());
        partlyRead(off).acquire();
        assertNull(off.database);
    }

    @Test
    public void drainOnAcquireRightAfterTheMetadataReadsTheUnreadRows() throws Exception
    {
        TdsConnection c = Tds.connect(4, rows());
        Tds.Reader r = atMetadata(c);
        Tds.options(c).drainOnAcquire = true;
        r.acquire();
        assertEquals("other", c.database);
    }

    @Test
    public void detachClearsOnlyTheOwnerFieldsThatPointAtThisReader() throws Exception
    {
        TdsConnection c = Tds.connect(4, rows(), count(), count());
        Tds.Reader r = Tds.request(c);
        Tds.Reader other = new Tds.Reader(c);
        // The stream owner is the connection's reader and the reader owner is another reader, so
        // detach clears only streamOwner.
        c.streamOwner = c.getReader();
        c.readerOwner = other;
        r.detach();
        assertNull(c.streamOwner);
        assertSame(other, c.readerOwner);
        assertNextCount(c);
        TdsDataReader elsewhere = new TdsDataReader(InputStream.nullInputStream(), c.defaultCodec, 0);
        // Roles swapped: a separate data reader owns the stream and r is readerOwner, so only
        // readerOwner is cleared.
        c.streamOwner = elsewhere;
        c.readerOwner = r;
        r.detach();
        assertSame(elsewhere, c.streamOwner);
        assertNull(c.readerOwner);
        assertNextCount(c);
    }

    @Test
    public void drainFinishesAPartlyReadRowAndDropsTheRest() throws Exception
    {
        TdsConnection c = Tds.connect(4, rows(), count());
        Tds.Reader r = partlyRead(c);
        // Both owner fields point at this reader's side, so drain must clear both after finishing
        // column b and skipping row two.
        c.streamOwner = c.getReader();
        c.readerOwner = r;
        r.drain();
        assertEquals(1, r.getResultState());
        assertNull(c.streamOwner);
        assertNull(c.readerOwner);
        assertNextCount(c);
    }

    @Test
    public void drainRightAfterTheMetadataReadsTheUnreadRows() throws Exception
    {
        TdsConnection c = Tds.connect(4, rows(), count());
        Tds.Reader r = atMetadata(c);
        r.drain();
        assertEquals(1, r.getResultState());
        assertNextCount(c);
    }
}
