/*
 * Parses the token stream of a TDS response for one statement. readToken pulls token bytes from
 * tdsReader, and dispatchToken routes each one to a parser: metadata, rows, ERROR and INFO
 * messages, ENVCHANGE, the DONE variants or the return status. The state field decides whether a
 * token is consumed, pushed back for a later caller, or used to stop the loop. COLMETADATA and
 * ALTMETADATA build TdsColumn arrays with typed value holders, kept per key so that ALTROW rows
 * can switch to compute columns and plain rows switch back; advanceRow and advanceToColumn then
 * move forward through a row one column at a time. Server errors are chained into pendingError and
 * thrown when a read loop ends, DONE tokens fill rowsAffected and resultState, and acquire, drain
 * and detach pass ownership of the shared stream through the connection's streamOwner and
 * readerOwner fields.
 */
package com.raldemex.jdbc.sqlserver.tds;

import com.raldemex.jdbc.sqlserver.BigIntColumn;
import com.raldemex.jdbc.sqlserver.BigIntNColumn;
import com.raldemex.jdbc.sqlserver.BinaryColumn;
import com.raldemex.jdbc.sqlserver.BitColumn;
import com.raldemex.jdbc.sqlserver.BitNColumn;
import com.raldemex.jdbc.sqlserver.CancelRequest;
import com.raldemex.jdbc.sqlserver.CharColumn;
import com.raldemex.jdbc.sqlserver.ColumnReader;
import com.raldemex.jdbc.sqlserver.DateColumn;
import com.raldemex.jdbc.sqlserver.DateTime2Column;
import com.raldemex.jdbc.sqlserver.DateTimeColumn;
import com.raldemex.jdbc.sqlserver.DateTimeNColumn;
import com.raldemex.jdbc.sqlserver.DateTimeOffsetColumn;
import com.raldemex.jdbc.sqlserver.DecimalColumn;
import com.raldemex.jdbc.sqlserver.FloatColumn;
import com.raldemex.jdbc.sqlserver.FloatNColumn;
import com.raldemex.jdbc.sqlserver.ImageColumn;
import com.raldemex.jdbc.sqlserver.IntColumn;
import com.raldemex.jdbc.sqlserver.IntNColumn;
import com.raldemex.jdbc.sqlserver.LobColumnValue;
import com.raldemex.jdbc.sqlserver.MoneyColumn;
import com.raldemex.jdbc.sqlserver.MoneyNColumn;
import com.raldemex.jdbc.sqlserver.NCharColumn;
import com.raldemex.jdbc.sqlserver.NTextColumn;
import com.raldemex.jdbc.sqlserver.NVarcharColumn;
import com.raldemex.jdbc.sqlserver.NVarcharMaxColumn;
import com.raldemex.jdbc.sqlserver.RealColumn;
import com.raldemex.jdbc.sqlserver.RealNColumn;
import com.raldemex.jdbc.sqlserver.SQLServerImplConnection;
import com.raldemex.jdbc.sqlserver.SmallDateTimeColumn;
import com.raldemex.jdbc.sqlserver.SmallDateTimeNColumn;
import com.raldemex.jdbc.sqlserver.SmallIntColumn;
import com.raldemex.jdbc.sqlserver.SmallIntNColumn;
import com.raldemex.jdbc.sqlserver.SmallMoneyColumn;
import com.raldemex.jdbc.sqlserver.SmallMoneyNColumn;
import com.raldemex.jdbc.sqlserver.SqlVariantColumn;
import com.raldemex.jdbc.sqlserver.TdsColumn;
import com.raldemex.jdbc.sqlserver.TdsDataReader;
import com.raldemex.jdbc.sqlserver.TdsWriter;
import com.raldemex.jdbc.sqlserver.TextColumn;
import com.raldemex.jdbc.sqlserver.TimeColumn;
import com.raldemex.jdbc.sqlserver.TinyIntColumn;
import com.raldemex.jdbc.sqlserver.TinyIntNColumn;
import com.raldemex.jdbc.sqlserver.UniqueIdentifierColumn;
import com.raldemex.jdbc.sqlserver.VarBinaryColumn;
import com.raldemex.jdbc.sqlserver.VarBinaryMaxColumn;
import com.raldemex.jdbc.sqlserver.VarcharColumn;
import com.raldemex.jdbc.sqlserver.VarcharMaxColumn;
import com.raldemex.jdbc.sqlserverbase.BaseImplConnection;
import com.raldemex.jdbc.sqlserverbase.ColumnMetadata;
import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;
import com.raldemex.jdbc.sqlserverbase.DataValue;
import com.raldemex.jdbc.sqlserverbase.ExceptionFactory;
import com.raldemex.jdbc.sqlserverbase.ResultMetadata;
import com.raldemex.jdbc.sqlserverbase.StreamValue;
import com.raldemex.jdbc.sqlserverbase.ValueScope;
import com.raldemex.jdbc.sqlserverbase.WarningHandler;
import com.raldemex.sqlserverutil.CharsetCodec;
import com.raldemex.sqlserverutil.Checks;
import com.raldemex.sqlserverutil.GrowableBuffer;
import com.raldemex.sqlserverutil.HexUtil;
import com.raldemex.sqlserverutil.ObjectList;
import com.raldemex.sqlserverutil.ScaledDecimal;
import com.raldemex.sqlserverutil.UtilException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * All parse position lives in instance fields: the current token, the selected metadata, the
 * column index in the row and the pending error. Every public read method therefore continues from
 * where the previous call stopped. Subclasses supply handleResult.
 */
public abstract class TdsTokenReader
{
    private static String footprint = "$Revision: #6 $";

    // What the token loop is currently doing (1..5).
    protected int state;

    // State saved while remaining rows are fetched.
    int savedState = 0;

    // The active connection.
    public TdsConnection connection;

    public boolean hasResults;

    public TdsProtocolHelper protocolHelper;

    protected int mode;

    // The current state of the result set.
    protected int resultState;

    // Number of rows read in the current result.
    protected int rowRepeat;

    // Number of rows affected, if known.
    protected int rowsAffected;

    // The last status value returned.
    public int returnStatus;

    // True if a RETURNSTATUS token has been read.
    public boolean hasReturnStatus;

    // Metadata for the current result set.
    protected ResultMetadata columnMetadata;

    // Result set metadata objects, keyed by ID.
    protected Hashtable metadataByKey;

    // Columns of the current result set.
    public TdsColumn[] columns;

    // Column arrays, keyed by ID.
    protected Hashtable columnsByKey;

    // State used for row and altrow management.
    private int pendingState;

    /**
     * pendingState takes four values. STATE_IDLE holds while plain rows are read. STATE_AWAIT_ROW
     * is set after advanceRow has pushed back an ALTROW it cannot read yet. STATE_ROW_READY is set
     * once beginAltRow has selected the compute metadata. STATE_ROW_PARTIAL is set after an ALTROW
     * row has been handed out. advanceRow and beginAltRow are the only code that moves between
     * them.
     */
    private static int STATE_IDLE = 0;

    private static int STATE_AWAIT_ROW = 1;

    private static int STATE_ROW_READY = 2;

    private static int STATE_ROW_PARTIAL = 3;

    // Index of the next column to be processed.
    public int columnIndex;

    // A stashed exception, thrown when the reader dries up.
    protected SQLException pendingError;

    /**
     * Replaced, together with tdsWriter, when a routing ENVCHANGE makes connect open a new
     * connection; the connection field keeps pointing at the original object.
     */
    public TdsDataReader tdsReader;

    public TdsWriter tdsWriter;

    // Have we run out of rows in the current result set?
    private boolean rowsDone;

    // Table names read from TABNAME tokens.
    protected ObjectList tableNameList;

    // Cached number of LOB columns.
    private int lobColumnCount = -1;

    // Character buffer used by formatDecimal.
    private char[] decimalChars;

    // Working words used by formatDecimal.
    private int[] decimalWords;

    /**
     * One bit per column, filled from an NBCROW token by advanceRow. Bit (i & 7) of byte i >> 3
     * marks column i (0-based) as null, so a set bit means the column has no bytes on the wire and
     * is neither read nor skipped.
     */
    public byte[] nullBitmap;

    // Number of null bitmap bytes to receive.
    private int nullBitmapLength;

    /**
     * True only while the current row came from NBCROW. advanceToColumn and skipRemainingColumns
     * consult nullBitmap only when it is set, and advanceRow zeroes the bitmap and clears this
     * flag before reading the next token.
     */
    public boolean hasNullBitmap;

    // Pre-allocated buffers for less overhead.
    private byte[] scratchBytes1;

    private byte[] scratchBytes2;

    private byte[] scratchBytes3;

    private byte[] scratchBytes4;

    private byte[] scratchBytes5;

    private byte[] scratchBytes6;

    private byte[] scratchBytes7;

    private byte[] scratchBytes8;

    private byte[] scratchBytes9;

    private byte[] scratchBytes10;

    private byte[] scratchBytes11;

    private byte[] scratchBytes12;

    private byte[] scratchBytes13;

    private byte[] scratchBytes14;

    private byte[] scratchBytes15;

    private byte[] scratchBytes16;

    // The last TDS token read.
    public byte currentToken = 0;

    // True once a COLMETADATA token with columns has been read.
    public boolean hasMetadata = false;

    // ALTMETADATA tokens get their own key, regular metadata uses zero.
    static final Integer defaultKey = Integer.valueOf(0);

    /**
     * Read by acquire on the reader that currently owns the stream. When that reader is marked
     * cancelled, acquire requests the owner's lock instead of draining its pending results.
     */
    public boolean cancelled = false;

    // The ERROR and INFO tokens.
    private byte[] errorInfoTokens = {-86, -85};

    // True if cancellation has been requested but not actioned.
    public boolean cancelRequested;

    /**
     * Starts with no result (resultState 0), no known row count (rowsAffected -1), empty metadata
     * maps and the idle row state. columns stays null until a COLMETADATA token is parsed, so
     * methods that index columns need a parsed result first.
     */
    public TdsTokenReader(TdsConnection connection, TdsDataReader reader, TdsWriter writer, int mode)
    {
        this.connection = connection;
        tdsReader = reader;
        tdsWriter = writer;
        this.mode = mode;
        resultState = 0;
        rowsAffected = -1;
        rowRepeat = 0;
        metadataByKey = new Hashtable<>();
        columnsByKey = new Hashtable<>();
        pendingState = STATE_IDLE;
        pendingError = null;
        columnIndex = 0;
        rowsDone = false;
        tableNameList = new ObjectList();
    }

    // Release any LOB values in the current columns.
    public void releaseLobs() throws SQLException
    {
        // A count of 0 is only known after hasLobColumns has counted. While the count is still -1
        // for a fresh column set, the loop runs and checks every column.
        if (lobColumnCount == 0 || columns == null) {
            return;
        }
        for (int i = 0; i < columns.length; i++) {
            TdsColumn column = columns[i];
            // readColMetadata sets lob only on columns whose holder is a LOB holder; every other
            // column is passed over.
            if (column.lob != null) {
                column.lob.release();
            }
        }
    }

    // Does this result have LOB columns?
    public boolean hasLobColumns()
    {
        // The count is made once per column set and cached. columns must be non-null.
        if (lobColumnCount == -1) {
            lobColumnCount = 0;
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].lob != null) {
                    lobColumnCount++;
                }
            }
        }
        if (lobColumnCount > 0) {
            return true;
        }
        return false;
    }

    // Reads tokens to the end of the stream; results[0] receives the update count.
    public boolean readResultTokens(int[] results, WarningHandler handler)
        throws SQLException
    {
        // results[0] starts at -1 and takes the first row count that appears, or 0 from a
        // RETURNSTATUS when no count was seen; a later count never overwrites an earlier one.
        // State 1 makes readDone store the count of a counting DONE, and makes dispatchToken parse
        // COLMETADATA in place.
        results[0] = -1;
        pendingError = null;
        rowsAffected = -1;
        state = 1;
        while (true) {
            // A failed read, including a cancel raised by readToken, reaches the caller.
            byte token = readToken();
            if (token == 0) {
                break;
            }
            // For DONEPROC and DONEINPROC the two status bytes are peeked (read, then pushed back)
            // so that dispatchToken still sees the complete token. Example: status 0x0010 has no
            // bit above 0x7f and is nonzero, so the token falls through to the general dispatch
            // below and the loop goes on.
            if (token == -1 || token == -2) {
                try {
                    int status = tdsReader.readUnsignedShort();
                    tdsReader.unreadShort(status);
                    // Any status bit above 0x7f ends the loop right after the token is dispatched.
                    // Status 0 also ends it, and additionally finishes the message.
                    if ((status & ~0x7f) != 0) {
                        dispatchToken(token, handler);
                        break;
                    }
                    if (status == 0) {
                        dispatchToken(token, handler);
                        tdsReader.finishMessage();
                        break;
                    }
                } catch (UtilException e) {
                    throw connection.exceptions.wrap(e);
                }
            }
            // Every other token, and a DONEPROC or DONEINPROC whose status lies between 1 and
            // 0x7f, is handled here. dispatchToken's return value is ignored, so only token 0 or
            // the two breaks above end the loop.
            dispatchToken(token, handler);
            // RETURNSTATUS sets results[0] to 0 only if no count has been taken yet, and skips the
            // row-count copy below for this round.
            if (token == 121) {
                if (results[0] == -1) {
                    results[0] = 0;
                }
                continue;
            }
            // A result set here is drained, and error 6053 is stashed, after any error already
            // stashed, so the caller gets it once the stream ends. Later ERROR tokens chain onto it.
            if (token == -127) {
                // read to the end of the following rows
                fetchRemainingRows(handler);
                pendingError = connection.exceptions.chain(pendingError, 1, 6053);
                continue;
            }
            // rowsAffected is reset to -1 before the loop, and only readDone changes it, so the
            // copy happens on the first DONE that carried a count. Example: a DONE with count 5
            // makes results[0] 5, and a later DONE with count 7 leaves it at 5.
            if (results[0] == -1 && rowsAffected != -1) {
                results[0] = rowsAffected;
            }
        }
        // A stashed error wins over any count. results[0] is reset to -1 before the throw, so a
        // caller catching the exception sees no count.
        if (pendingError != null) {
            results[0] = -1;
            throw pendingError;
        }
        // True when neither a count nor a RETURNSTATUS was seen; false otherwise.
        if (results[0] == -1) {
            return true;
        }
        return false;
    }

    // Return the column metadata associated with this result set
    public final ResultMetadata getColumnMetadata()
    {
        return columnMetadata;
    }

    // Return the resultState for this result
    public int getResultState()
    {
        return resultState;
    }

    // Return the rowsAffected for this result
    public final int getRowsAffected()
    {
        return rowsAffected;
    }

    // Detach this reader from its TDS stream, if it currently owns the
    // stream's lock.
    public final void detach()
    {
        // finishMessage comes first. If it fails, the method returns quietly and leaves ownership
        // unchanged, so a reader whose stream could not be finished stays the owner.
        try {
            tdsReader.finishMessage();
        } catch (UtilException e) {
            return;
        }
        // Each owner field is cleared only if it still points at this reader or its stream.
        // Detaching a reader that no longer owns the connection therefore leaves the current owner
        // alone.
        if (connection.streamOwner == tdsReader) {
            connection.streamOwner = null;
        }
        if (connection.readerOwner == this) {
            connection.readerOwner = null;
        }
    }

    /**
     * index is 1-based, as in advanceToColumn: index 1 returns columns[0].
     */
    public final TdsColumn getColumn(int index)
    {
        return columns[index - 1];
    }

    // Name of a TDS type
    final String getTypeName(byte type)
    {
        // Supplies the message parameter of errors 7005. Bytes not listed come out as "Unknown:
        // 0x" followed by their hex form.
        switch (type) {
        case 31:
            return "VOID";
        case 37:
            return "VARBINARY";
        case 39:
            return "VARCHAR";
        case 45:
            return "BINARY";
        case 47:
            return "CHAR";
        case 58:
            return "SMALLDATETIME";
        case 59:
            return "SMALLFLOAT";
        case 60:
            return "MONEY";
        case 98:
            return "SQLVARIANT";
        case 122:
            return "SMALLMONEY";
        default:
            return "Unknown: 0x" + HexUtil.toHex(type);
        }
    }

    // Name of a TDS token
    final String getTokenName(byte token)
    {
        // Supplies the parameters of errors 7003 and 7004. The cases are the token codes that
        // dispatchToken and readMetadataTokens switch on, written as signed Java bytes (for
        // example -127 for COLMETADATA).
        switch (token) {
        case -92:
            return "TABNAME";
        case -91:
            return "COLINFO";
        case -87:
            return "ORDER";
        case -86:
            return "ERROR";
        case -85:
            return "INFO";
        case -84:
            return "RETURNVALUE";
        case -83:
            return "LOGINACK";
        case -47:
            return "ROW";
        case -46:
            return "NBCROW";
        case -45:
            return "ALTROW";
        case -29:
            return "ENVCHANGE";
        case -19:
            return "SSPI";
        case -3:
            return "DONE";
        case -2:
            return "DONEPROC";
        case -1:
            return "DONEINPROC";
        case 96:
            return "DEBUG_CMD";
        case 120:
            return "OFFSET";
        case 121:
            return "RETURNSTATUS";
        case -127:
            return "COLMETADATA";
        case -120:
            return "ALTMETADATA";
        default:
            return "Unknown token: 0x" + HexUtil.toHex(token);
        }
    }

    // Drain remaining data from this stream.
    public void drain() throws SQLException
    {
        try {
            // If a ROW or NBCROW was only partly read, its remaining column bytes must be consumed
            // first; otherwise the next nextToken would take column data as a token byte.
            // columnIndex + 1 <= columns.length means at least one column is still unread.
            if (rowRepeat > 0 && (currentToken == -47 || currentToken == -46) && columns != null
                && columnIndex + 1 <= columns.length) {
                skipRemainingColumns();
            }
            tdsReader.beginDrain();
            while (true) {
                byte token = tdsReader.nextToken();
                // End of the token stream: the message is finished, and while a cancel request is
                // pending, nextMessage moves on and the loop repeats. readDone clears the request
                // when it meets a DONE with status bit 0x20, which ends this waiting.
                if (token == 0) {
                    tdsReader.finishMessage();
                    if (connection.getCancelRequest() != null) {
                        tdsReader.nextMessage();
                        continue;
                    }
                } else {
                    // State 3 makes dispatchToken skip TABNAME, COLINFO and ORDER bodies and read
                    // any rows itself. No handler is passed, so INFO bodies are skipped without
                    // adding warnings. Without a pending cancel request, finishMessage follows the
                    // first dispatched token and the loop ends.
                    state = 3;
                    dispatchToken(token, null);
                    if (connection.getCancelRequest() != null) {
                        continue;
                    }
                    tdsReader.finishMessage();
                }
                break;
            }
            // The reader ends in resultState 1, and the connection is left with no owner whether
            // or not this reader owned it.
            resultState = 1;
            connection.streamOwner = null;
            connection.readerOwner = null;
            return;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Take ownership of the TDS stream of this connection.
    protected void acquire() throws SQLException
    {
        try {
            // A pending cancel must complete before the stream is used. If the cancel targets this
            // reader, its cancelRequested flag is cleared first so that a later readToken does not
            // raise the cancel error for it.
            CancelRequest request = connection.getCancelRequest();
            if (request != null) {
                if (request.reader == this) {
                    cancelRequested = false;
                }
                request.awaitCompletion();
            }
            // Another reader owns the stream. The owner's pending results are read to their end
            // when all of these hold: getTdsVersion() is above 2, either autocommit with
            // transaction id 0 or stream sharing outside a global transaction applies, and the
            // owner is not cancelled. Otherwise the owning stream's lock is requested, and a
            // failure or a refusal gives error 6091.
            if (connection.streamOwner != null && connection.readerOwner != this) {
                if (connection.getTdsVersion() > 2
                        && (connection.autoCommit && connection.transactionId == 0L
                                || !connection.baseConnection.inGlobalTransaction && connection.streamSharing)
                        && !connection.readerOwner.cancelled) {
                    // another reader holds the stream: read its pending results first
                    connection.readerOwner.drainIfPending(connection.warnings);
                } else {
                    boolean locked;
                    try {
                        locked = connection.streamOwner.acquireLock();
                    } catch (Exception e) {
                        throw connection.exceptions.chain(connection.exceptions.wrap(e), 1, 6091);
                    }
                    if (!locked) {
                        throw connection.exceptions.create(6091);
                    }
                }
            }
            try {
                // With drainOnAcquire set, and the stream free or already this reader's, any
                // unread part of the current row is skipped and the rest of this reader's own
                // results is read in state 3. Errors from this draining are dropped, so acquiring
                // still succeeds.
                if (connection.getTdsVersion() > 2
                        && ((SQLServerImplConnection) connection.baseConnection.implConnection).drainOnAcquire
                        && (connection.streamOwner == null || connection.streamOwner == tdsReader)) {
                    if (rowRepeat > 0 && (currentToken == -47 || currentToken == -46) && columns != null
                            && columnIndex + 1 <= columns.length) {
                        skipRemainingColumns();
                    }
                    readUntilState(3, connection.warnings);
                }
            } catch (SQLException e) {
                // suppress exception
            }
            // The current message is finished before ownership passes to this reader and its
            // tdsReader.
            tdsReader.finishMessage();
            connection.streamOwner = tdsReader;
            connection.readerOwner = this;
            return;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Read an ERROR token
    final void readError() throws SQLException
    {
        try {
            // Fields are read in this order: a 2-byte length that is not used, the 4-byte code,
            // and two single bytes. Then come the message, with a 2-byte count of two-byte
            // characters, and two strings with 1-byte character counts. A trailing number of 4
            // bytes follows when getTdsVersion() is above 2, or 2 bytes otherwise.
            tdsReader.readUnsignedShort();
            int code = tdsReader.readInt();
            tdsReader.readUnsignedByte();
            tdsReader.readUnsignedByte();
            String msg = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
            tdsReader.readString(tdsReader.readUnsignedByte() << 1);
            tdsReader.readString(tdsReader.readUnsignedByte() << 1);
            if (connection.getTdsVersion() > 2) {
                tdsReader.readInt();
            } else {
                tdsReader.readUnsignedShort();
            }
            // Code 8525 additionally flags on the connection that the distributed transaction has
            // ended, before the error is chained.
            if (code == 8525) {
                ((SQLServerImplConnection) connection.baseConnection.implConnection).distributedTransactionEnded = true;
            }
            String[] param = {msg};
            // Errors are not thrown here. Each one is chained onto pendingError with its message
            // as parameter, a SQL state derived from the code, and the code itself, and the read
            // loops throw the chain later. Two ERROR tokens in one response reach the caller as
            // one chained exception.
            pendingError = connection.exceptions.chain(pendingError, 1, 6001, param,
                    SQLServerImplConnection.sqlStateFor(code), code);
            return;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Process an INFO token.
    final boolean readInfo(WarningHandler handler) throws SQLException
    {
        boolean continueProcessing = true;
        try {
            int length = tdsReader.readUnsignedShort();
            // In state 2, an INFO for which peekTokenIn, given length + 4, matches one of
            // CONTINUATION_TOKENS is put back: the length first, then the token byte. Returning
            // false stops the loop, leaving the message to whoever reads the following tokens.
            if (state == 2 && tdsReader.peekTokenIn(length + 4, TdsConstants.CONTINUATION_TOKENS)) {
                tdsReader.unreadShort(length);
                tdsReader.unreadByte((byte) -85);
                return false;
            }
            // With no handler the body is skipped by its length and the method returns true.
            if (handler == null) {
                tdsReader.skip(length);
            } else {
                int code = tdsReader.readInt();
                byte msgState = tdsReader.readByte();
                byte severity = tdsReader.readByte();
                String msg = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                tdsReader.readString(tdsReader.readUnsignedByte() << 1);
                tdsReader.readString(tdsReader.readUnsignedByte() << 1);
                if (connection.getTdsVersion() > 2) {
                    tdsReader.readUnsignedInt();
                } else {
                    tdsReader.readUnsignedShort();
                }
                String[] param = {msg};
                // While no error is stashed, INFO codes become warnings. Once pendingError is set,
                // or for code 4506 at any time, they are chained onto the error instead. Codes
                // 5701 and 5703 are dropped only when ignoreContextChangeWarnings is set and
                // reportContextChangeWarnings is not: code 5701 with ignore true and report false
                // adds nothing.
                if (pendingError == null && code != 4506) {
                    if (code != 5701 && code != 5703
                            || !((SQLServerImplConnection) connection.baseConnection.implConnection).ignoreContextChangeWarnings
                            || ((SQLServerImplConnection) connection.baseConnection.implConnection).reportContextChangeWarnings) {
                        handler.addWarning(6001, param, SQLServerImplConnection.sqlStateFor(code), code);
                    }
                } else {
                    pendingError = connection.exceptions.chain(pendingError, 1, 6001, param,
                            SQLServerImplConnection.sqlStateFor(code), code);
                }
                // The code, state and severity read above go to shouldContinue, whose answer
                // becomes the return value; the base class always continues.
                continueProcessing = shouldContinue(code, msgState, severity);
            }
            return continueProcessing;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Return true to continue processing the stream after a message.
    protected boolean shouldContinue(int code, byte msgState, byte severity)
    {
        return true;
    }

    // ENVCHANGE token.
    final void readEnvChange(WarningHandler handler)
        throws UtilException, SQLException
    {
        // len is the token length minus the type byte, that is, the size of the new and old
        // values. Only type 15 uses it; the other types read their fields one by one.
        int len = tdsReader.readUnsignedShort() - 1;
        byte changeType = tdsReader.readByte();
        // Types 8 and 11 skip every branch below and are handled at the end of the method; types
        // 9, 10, 12 and 17 reach the block just before it.
        if (changeType != 8 && changeType != 11) {
            if (changeType != 9 && changeType != 10 && changeType != 12 && changeType != 17) {
                // Type 18 carries two bytes that are read and ignored.
                if (changeType == 18) {
                    tdsReader.readByte();
                    tdsReader.readByte();
                    return;
                }
                if (changeType != 16 && changeType != 19) {
                    // Type 13: a string with a 1-byte character count and one further byte are
                    // read and discarded.
                    if (changeType == 13) {
                        short newLen = tdsReader.readUnsignedByte();
                        tdsReader.readString(newLen << 1);
                        tdsReader.readByte();
                        return;
                    }
                    if (changeType == 15) {
                        // len already leaves out the type byte: the new and old values remain.
                        tdsReader.skip(len);
                        return;
                    }
                    if (changeType == 20) {
                        // routing to another server
                        tdsReader.readUnsignedShort();
                        tdsReader.skip(1);
                        int port = tdsReader.readUnsignedShort();
                        short nameLen = tdsReader.readShort();
                        String serverName = tdsReader.readString(nameLen << 1);
                        // The current message is finished and the old connection closed before the
                        // new one is opened. A failure to close is wrapped and thrown, so no new
                        // connection is attempted.
                        tdsReader.finishMessage();
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            throw connection.exceptions.wrap(e);
                        }
                        String[] param = {serverName, Integer.toString(port)};
                        try {
                            // connect replaces tdsReader and tdsWriter with the new connection's.
                            // Warning 7019, carrying the server and port, then goes to the
                            // warnings of the connection field, which still refers to the original
                            // object. A failed connect is chained under error 7030 with SQL state
                            // 08001.
                            connect(connection, serverName, port, handler);
                            connection.warnings.addWarning(7019, param);
                            return;
                        } catch (SQLException e) {
                            throw connection.exceptions.chain(e, 0, 7030, param, "08001");
                        }
                    }
                    // All remaining types (1, 3, 4 and 7 among them) have a new value with a
                    // 1-byte length, then an old value with a 1-byte length. For type 7 both
                    // lengths count bytes; for the others they count two-byte characters.
                    short newLen = tdsReader.readUnsignedByte();
                    String value;
                    if (changeType == 7) {
                        byte[] newCollation = new byte[newLen];
                        tdsReader.readBytes(newCollation, 0, newLen);
                        // The new collation bytes are stored and applied. A failure to apply is
                        // put into pendingError, replacing anything already stashed, instead of
                        // being thrown.
                        connection.setCollation(newCollation);
                        try {
                            connection.applyCollation(newCollation);
                        } catch (SQLException e) {
                            pendingError = e;
                        }
                        value = "";
                    } else if (changeType == 3) {
                        value = tdsReader.readString(newLen << 1);
                        // A charset named iso_1, in any case, is passed on as Cp1252. A failure in
                        // setCharset is stashed in pendingError, as in the collation case.
                        if (value.equalsIgnoreCase("iso_1")) {
                            value = "Cp1252";
                        }
                        try {
                            connection.setCharset(value);
                        } catch (SQLException e) {
                            pendingError = e;
                        }
                    } else {
                        value = tdsReader.readString(newLen << 1);
                    }
                    // skip the old value
                    short oldLen = tdsReader.readUnsignedByte();
                    if (changeType == 7) {
                        tdsReader.skip(oldLen);
                    } else {
                        tdsReader.skip(oldLen << 1);
                    }
                    // Only type 1 (database name) and type 4 (packet size) update the connection
                    // here. Values of the other types are read and dropped.
                    if (changeType != 1 && changeType != 2) {
                        if (changeType == 4) {
                            // The packet size arrives as decimal text. Text that is not a number
                            // makes Integer.parseInt throw NumberFormatException.
                            connection.setPacketSize(Integer.parseInt(value));
                        }
                    } else if (changeType == 1) {
                        connection.setDatabase(value);
                    }
                    return;
                }
                short newLen = tdsReader.readUnsignedByte();
                // Type 16's length is a byte count; type 19's counts characters of 2 bytes.
                tdsReader.readString(changeType == 19 ? newLen << 1 : newLen);
                // One trailing byte follows the value and is ignored.
                tdsReader.readByte();
                return;
            }
            // transaction ended
            tdsReader.readByte();
            // The transaction id is reset to 0 on both the connection and the writer. The
            // remaining bytes, a single byte and then an 8-byte value, are read past.
            connection.transactionId = 0L;
            tdsWriter.setTransactionId(0L);
            tdsReader.readByte();
            tdsReader.readLong();
            return;
        }
        // transaction started
        tdsReader.readByte();
        // The 8-byte value becomes the transaction id on the connection and the writer. The byte
        // before it and the byte after it are read and dropped.
        connection.transactionId = tdsReader.readLong();
        tdsWriter.setTransactionId(connection.transactionId);
        tdsReader.skip(1);
    }

    // Open a new connection to the given server and port with the settings of source.
    public void connect(TdsConnection source, String serverName, int portNumber, WarningHandler handler)
        throws SQLException
    {
        // Opens a new connection for a routing change. serverName and portNumber are written into
        // the source connection's properties object before the new connection is built.
        ConnectionProperties props = source.baseConnection.implConnection.properties;
        props.set("serverName", serverName);
        props.set("portNumber", Integer.toString(portNumber));
        // replyBufferSize stays 0 when the property is absent or not a number.
        String s = props.get("replyBufferSize");
        int replyBufferSize = 0;
        if (s != null) {
            try {
                replyBufferSize = Integer.parseInt(s);
            } catch (Exception e) {
                // keep default
            }
        }
        int defaultPacketSize = 32767;
        String packetSizeValue = props.get("packetSize");
        int packetSize = defaultPacketSize;
        if (packetSizeValue != null) {
            try {
                int parsed = Integer.parseInt(packetSizeValue);
                // The parsed packetSize property works like this: 0 stays 0, and 1 to 63 are
                // multiplied by 512 through << 9 (8 gives 4096, 63 gives 32256). -1, anything
                // above 63, or text that is not a number leaves 32767.
                if (parsed != -1 && parsed <= 63) {
                    if (parsed == 0) {
                        // take the packet size from the server
                        packetSize = 0;
                    } else {
                        packetSize = parsed << 9;
                    }
                } else {
                    packetSize = defaultPacketSize;
                }
            } catch (Exception e) {
                // keep default
            }
        }
        // The new connection reuses the old one's properties object, which now holds the new
        // server and port, along with its login timeout, its network and security settings, and
        // its base connection.
        int loginTimeout = source.baseConnection.getLoginTimeout();
        TdsConnection c = new TdsConnection(props.get("serverName"), props.get("portNumber"),
                new String(props.getPassword()), props.get("authenticationMethod"),
                props.get("encryptionMethod"), replyBufferSize, packetSize, loginTimeout,
                props.get("codePageOverride"), props,
                source.baseConnection.implConnection.networkSettings,
                source.baseConnection.implConnection.securitySettings,
                source.baseConnection);
        // From here on this reader reads and writes through the new connection's streams. The
        // login runs on them with the databaseName, applicationName, programID, netAddress and
        // wsid properties.
        tdsWriter = c.getWriter();
        tdsReader = c.getReader();
        new TdsLogin(c, tdsReader, tdsWriter, handler, c.getLoginSettings(), props.get("databaseName"),
                props.get("applicationName"), props.get("programID"), props.get("netAddress"),
                props.get("wsid"), props).login(null);
    }

    // Process a DONE, DONEPROC or DONEINPROC token.
    final boolean readDone(byte token) throws SQLException
    {
        try {
            // A DONE body is a 2-byte status, a 2-byte command and a row count: 8 bytes when
            // getTdsVersion() is above 2, else 4. Every branch reads or pushes back the count, so
            // the stream stays aligned. Branches are tried in order: bit 0x20 wins over bit 2, and
            // bit 2 (with no stashed error) wins over bit 0x10.
            int status = tdsReader.readUnsignedShort();
            int command = tdsReader.readUnsignedShort();
            boolean continueProcessing;
            if ((status & 0x20) != 0) {
                if (connection.getTdsVersion() > 2) {
                    tdsReader.readLong();
                } else {
                    tdsReader.readInt();
                }
                // attention acknowledged and its DONE read whole: let the canceller know we're done
                connection.setCancelRequest(null);
                continueProcessing = true;
            } else if ((status & 2) != 0 && pendingError == null) {
                if (connection.getCancelRequest() == null) {
                    String[] param = {Integer.toString(command)};
                    pendingError = connection.exceptions.chain(pendingError, 1, 7007, param, "08006");
                }
                if (connection.getTdsVersion() > 2) {
                    tdsReader.readLong();
                } else {
                    tdsReader.readInt();
                }
                continueProcessing = true;
            } else if ((status & 0x10) != 0 && command != 193) {
                if (state == 2) {
                    tdsReader.unreadShort(command);
                    tdsReader.unreadShort(status);
                    tdsReader.unreadByte(token);
                    continueProcessing = false;
                } else if (state == 1) {
                    resultState = 3;
                    if (connection.getTdsVersion() > 2) {
                        // The cast keeps only the low 32 bits of the 8-byte count.
                        rowsAffected = (int) tdsReader.readLong();
                    } else {
                        rowsAffected = tdsReader.readInt();
                    }
                    continueProcessing = false;
                } else if (state == 5) {
                    resultState = 3;
                    if (connection.getTdsVersion() > 2) {
                        rowsAffected = (int) tdsReader.readLong();
                    } else {
                        rowsAffected = tdsReader.readInt();
                    }
                    continueProcessing = true;
                } else {
                    if (connection.getTdsVersion() > 2) {
                        tdsReader.readLong();
                    } else {
                        tdsReader.readInt();
                    }
                    continueProcessing = true;
                }
            } else if (command == 193) {
                if (connection.getTdsVersion() > 2) {
                    tdsReader.readLong();
                } else {
                    tdsReader.readInt();
                }
                if (state == 1 && resultState == 2) {
                    continueProcessing = false;
                } else {
                    continueProcessing = true;
                }
            } else if (command != 198 && command != 216 && command != 199 && command != 222
                    && command != 223 && command != 253) {
                if (connection.getTdsVersion() > 2) {
                    tdsReader.readLong();
                } else {
                    tdsReader.readInt();
                }
                continueProcessing = true;
            } else if (state == 2) {
                tdsReader.unreadShort(command);
                tdsReader.unreadShort(status);
                tdsReader.unreadByte(token);
                continueProcessing = false;
            } else if (state == 1) {
                resultState = 3;
                if (connection.getTdsVersion() > 2) {
                    rowsAffected = (int) tdsReader.readLong();
                } else {
                    rowsAffected = tdsReader.readInt();
                }
                continueProcessing = false;
            } else if (state == 5) {
                resultState = 3;
                if (connection.getTdsVersion() > 2) {
                    rowsAffected = (int) tdsReader.readLong();
                } else {
                    rowsAffected = tdsReader.readInt();
                }
                continueProcessing = true;
            } else {
                if (connection.getTdsVersion() > 2) {
                    tdsReader.readLong();
                } else {
                    tdsReader.readInt();
                }
                continueProcessing = true;
            }
            return continueProcessing;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Read a column value into a DataValue, or a StreamValue if isStream is set.
    public final void readColumnValue(int jdbcType, Object value, byte type, CharsetCodec codec, int maxLength,
            int scale, boolean lengthKnown, int knownLength, boolean isStream)
        throws SQLException
    {
        try {
            // len starts as knownLength and is replaced by a length read from the wire only when
            // lengthKnown is false; the sql_variant case below passes lengthKnown true together
            // with the length it derived. Each case stores its result through StreamValue or
            // DataValue, depending on isStream.
            int len = knownLength;
            switch (type) {
            case -91:
            case -83: {
                // For binary types, a 2-byte length of 0xFFFF, seen as (short) -1, means null. A
                // length supplied by the caller is never treated as null.
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedShort();
                }
                if (!lengthKnown && (short) len == -1) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(2);
                        break;
                    }
                    ((DataValue) value).setNullOfType(2);
                    break;
                }
                // A negative length, or a fixed binary value longer than its declared width,
                // raises error 1001 through UtilException, which the catch below wraps.
                if (len < 0 || (type == -83 && len > maxLength)) {
                    throw new UtilException(1001, true);
                }
                byte[] binaryValue;
                if (type == -83) {
                    // fixed binary is zero padded to its full width
                    binaryValue = new byte[maxLength];
                    tdsReader.readBytes(binaryValue, 0, len);
                    // The loop zeroes the tail from the end backwards. Example: maxLength 8 and
                    // len 5 give remaining 3, 2 and 1, which clear indexes 7, 6 and 5.
                    for (long remaining = binaryValue.length - len; remaining > 0L; remaining -= 1L) {
                        binaryValue[(int) (len + remaining) - 1] = 0;
                    }
                } else {
                    binaryValue = new byte[len];
                    tdsReader.readBytes(binaryValue, 0, len);
                }
                if (isStream) {
                    ((StreamValue) value).setBytes(binaryValue);
                    break;
                }
                ((DataValue) value).setBytes(binaryValue);
                break;
            }
            case -89:
            case -81: {
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedShort();
                }
                if (!lengthKnown && (short) len == -1) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(10);
                        break;
                    }
                    ((DataValue) value).setNullOfType(10);
                    break;
                }
                // The column's codec is swapped in only for this read. Afterwards the reader gets
                // the connection's default codec, not whatever it held before.
                tdsReader.codec = codec;
                String stringValue = tdsReader.readString(len);
                tdsReader.codec = connection.defaultCodec;
                // Both values are byte lengths read from the stream, so padding is counted in
                // those units: maxLength 10 and a 6-byte value get 4 spaces.
                if (type == -81 && maxLength > len) {
                    // fixed char is blank padded
                    int fillLen = maxLength - len;
                    StringBuilder sb = new StringBuilder(fillLen);
                    for (; fillLen > 0; fillLen--) {
                        sb.append(' ');
                    }
                    stringValue = stringValue.concat(sb.toString());
                }
                if (isStream) {
                    ((StreamValue) value).setString(stringValue);
                    break;
                }
                ((DataValue) value).setString(stringValue);
                break;
            }
            case -25:
            case -17:
                // nvarchar and nchar values are decoded with whatever codec tdsReader currently
                // holds, and are not padded.
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedShort();
                }
                if (!lengthKnown && (short) len == -1) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(10);
                        break;
                    }
                    ((DataValue) value).setNullOfType(10);
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setString(tdsReader.readString(len));
                    break;
                }
                ((DataValue) value).setString(tdsReader.readString(len));
                break;
            case 36:
                // uniqueidentifier has a 1-byte length, 0 meaning null; any other length is read
                // as raw bytes.
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedByte();
                }
                if (len != 0) {
                    byte[] bytes = new byte[len];
                    tdsReader.readBytes(bytes, 0, len);
                    if (isStream) {
                        ((StreamValue) value).setBytesOfType(bytes, 101);
                        break;
                    }
                    ((DataValue) value).setBytesOfType(bytes, 101);
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setNullOfType(101);
                    break;
                }
                ((DataValue) value).setNullOfType(101);
                break;
            case 38:
                // This integer case always reads its own 1-byte length, ignoring lengthKnown. The
                // length picks the width: 1 is unsigned, then 2, 4 or 8 bytes. Any other length,
                // including 0, stores null.
                switch (tdsReader.readUnsignedByte()) {
                case 1:
                    if (isStream) {
                        ((StreamValue) value).setInt(tdsReader.readUnsignedByte());
                        break;
                    }
                    ((DataValue) value).setInt(tdsReader.readUnsignedByte());
                    break;
                case 2:
                    if (isStream) {
                        ((StreamValue) value).setInt(tdsReader.readShort());
                        break;
                    }
                    ((DataValue) value).setInt(tdsReader.readShort());
                    break;
                case 4:
                    if (isStream) {
                        ((StreamValue) value).setInt(tdsReader.readInt());
                        break;
                    }
                    ((DataValue) value).setInt(tdsReader.readInt());
                    break;
                case 8:
                    if (isStream) {
                        ((StreamValue) value).setLong(tdsReader.readLong());
                        break;
                    }
                    ((DataValue) value).setLong(tdsReader.readLong());
                    break;
                default:
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(4);
                        break;
                    }
                    ((DataValue) value).setNull();
                    break;
                }
                break;
            case 40: {
                // When getTdsVersion() is above 3, date values arrive as raw bytes behind a 1-byte
                // length, with 0 as null. Otherwise they arrive as text behind a 2-byte length,
                // with 0xFFFF as null, and are stored as a temporal string.
                if (connection.getTdsVersion() > 3) {
                    if (!lengthKnown) {
                        len = tdsReader.readUnsignedByte();
                    }
                    if (len != 0) {
                        byte[] bytes = new byte[len];
                        tdsReader.readBytes(bytes, 0, len);
                        if (isStream) {
                            ((StreamValue) value).setTemporalBytes(bytes, len, 0, false, 112);
                            break;
                        }
                        ((DataValue) value).setTemporalBytes(bytes, len, 0, false, 112);
                        break;
                    }
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(112);
                        break;
                    }
                    ((DataValue) value).setNullOfType(112);
                    break;
                }
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedShort();
                }
                if (!lengthKnown && (short) len == -1) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(207);
                        break;
                    }
                    ((DataValue) value).setNullOfType(207);
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setTemporalString(tdsReader.readString(len), false, 207);
                    break;
                }
                ((DataValue) value).setTemporalString(tdsReader.readString(len), false, 207);
                break;
            }
            case 41: {
                // time has the same two layouts. The flag given to the holder is the inverse of
                // mapTimeToTime, and the column scale goes with the binary form.
                if (connection.getTdsVersion() > 3) {
                    if (!lengthKnown) {
                        len = tdsReader.readUnsignedByte();
                    }
                    if (len != 0) {
                        byte[] bytes = new byte[len];
                        tdsReader.readBytes(bytes, 0, len);
                        if (isStream) {
                            ((StreamValue) value).setTemporalBytes(bytes, len, scale,
                                    !((SQLServerImplConnection) connection.baseConnection.implConnection).mapTimeToTime, 113);
                            break;
                        }
                        ((DataValue) value).setTemporalBytes(bytes, len, scale,
                                !((SQLServerImplConnection) connection.baseConnection.implConnection).mapTimeToTime, 113);
                        break;
                    }
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(113);
                        break;
                    }
                    ((DataValue) value).setNullOfType(113);
                    break;
                }
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedShort();
                }
                if (!lengthKnown && (short) len == -1) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(208);
                        break;
                    }
                    ((DataValue) value).setNullOfType(208);
                    break;
                }
                String s = tdsReader.readString(len);
                if (isStream) {
                    ((StreamValue) value).setTemporalString(s,
                            !((SQLServerImplConnection) connection.baseConnection.implConnection).mapTimeToTime, 208);
                    break;
                }
                ((DataValue) value).setTemporalString(s,
                        !((SQLServerImplConnection) connection.baseConnection.implConnection).mapTimeToTime, 208);
                break;
            }
            case 42: {
                // datetime2 has the same layouts and always passes true as the flag.
                if (connection.getTdsVersion() > 3) {
                    if (!lengthKnown) {
                        len = tdsReader.readUnsignedByte();
                    }
                    if (len != 0) {
                        byte[] bytes = new byte[len];
                        tdsReader.readBytes(bytes, 0, len);
                        if (isStream) {
                            ((StreamValue) value).setTemporalBytes(bytes, len, scale, true, 114);
                            break;
                        }
                        ((DataValue) value).setTemporalBytes(bytes, len, scale, true, 114);
                        break;
                    }
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(114);
                        break;
                    }
                    ((DataValue) value).setNullOfType(114);
                    break;
                }
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedShort();
                }
                if (!lengthKnown && (short) len == -1) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(209);
                        break;
                    }
                    ((DataValue) value).setNullOfType(209);
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setTemporalString(tdsReader.readString(len), true, 209);
                    break;
                }
                ((DataValue) value).setTemporalString(tdsReader.readString(len), true, 209);
                break;
            }
            case 43: {
                // datetimeoffset has the same layouts and passes mapDateTimeOffsetToTimestamp as
                // the flag.
                if (connection.getTdsVersion() > 3) {
                    if (!lengthKnown) {
                        len = tdsReader.readUnsignedByte();
                    }
                    if (len != 0) {
                        byte[] bytes = new byte[len];
                        tdsReader.readBytes(bytes, 0, len);
                        if (isStream) {
                            ((StreamValue) value).setTemporalBytes(bytes, len, scale,
                                    ((SQLServerImplConnection) connection.baseConnection.implConnection).mapDateTimeOffsetToTimestamp, 115);
                            break;
                        }
                        ((DataValue) value).setTemporalBytes(bytes, len, scale,
                                ((SQLServerImplConnection) connection.baseConnection.implConnection).mapDateTimeOffsetToTimestamp, 115);
                        break;
                    }
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(115);
                        break;
                    }
                    ((DataValue) value).setNullOfType(115);
                    break;
                }
                if (!lengthKnown) {
                    len = tdsReader.readUnsignedShort();
                }
                if (!lengthKnown && (short) len == -1) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(210);
                        break;
                    }
                    ((DataValue) value).setNullOfType(210);
                    break;
                }
                String s = tdsReader.readString(len);
                if (isStream) {
                    ((StreamValue) value).setTemporalString(s,
                            ((SQLServerImplConnection) connection.baseConnection.implConnection).mapDateTimeOffsetToTimestamp, 210);
                    break;
                }
                ((DataValue) value).setTemporalString(s,
                        ((SQLServerImplConnection) connection.baseConnection.implConnection).mapDateTimeOffsetToTimestamp, 210);
                break;
            }
            // The fixed-width types below have no length prefix: tinyint is one unsigned byte, bit
            // one signed byte, smallint 2 bytes and int 4 bytes.
            case 48:
                if (isStream) {
                    ((StreamValue) value).setInt(tdsReader.readUnsignedByte());
                    break;
                }
                ((DataValue) value).setInt(tdsReader.readUnsignedByte());
                break;
            case 50:
                if (isStream) {
                    ((StreamValue) value).setByte(tdsReader.readByte());
                    break;
                }
                ((DataValue) value).setByte(tdsReader.readByte());
                break;
            case 52:
                if (isStream) {
                    ((StreamValue) value).setInt(tdsReader.readShort());
                    break;
                }
                ((DataValue) value).setInt(tdsReader.readShort());
                break;
            case 56:
                if (isStream) {
                    ((StreamValue) value).setInt(tdsReader.readInt());
                    break;
                }
                ((DataValue) value).setInt(tdsReader.readInt());
                break;
            // smalldatetime here, and datetime in case 61, keep their 4 or 8 raw bytes, and the
            // value holder receives them with a type code.
            case 58: {
                byte[] bytes = new byte[4];
                tdsReader.readBytes(bytes, 0, 4);
                if (isStream) {
                    ((StreamValue) value).setBytesOfType(bytes, 103);
                    break;
                }
                ((DataValue) value).setBytesOfType(bytes, 103);
                break;
            }
            // real arrives as a 4-byte float; float, in case 62, as an 8-byte double.
            case 59:
                if (isStream) {
                    ((StreamValue) value).setFloat(tdsReader.readFloat());
                    break;
                }
                ((DataValue) value).setFloat(tdsReader.readFloat());
                break;
            case 60:
                // money is sent as two ints, high part first
                if (isStream) {
                    ((StreamValue) value).setDecimal(new ScaledDecimal(tdsReader.readInt(), tdsReader.readInt(), scale));
                    break;
                }
                ((DataValue) value).setDecimal(new ScaledDecimal(tdsReader.readInt(), tdsReader.readInt(), scale));
                break;
            case 61: {
                byte[] bytes = new byte[8];
                tdsReader.readBytes(bytes, 0, 8);
                if (isStream) {
                    ((StreamValue) value).setBytesOfType(bytes, 102);
                    break;
                }
                ((DataValue) value).setBytesOfType(bytes, 102);
                break;
            }
            case 62:
                if (isStream) {
                    ((StreamValue) value).setDouble(tdsReader.readDouble());
                    break;
                }
                ((DataValue) value).setDouble(tdsReader.readDouble());
                break;
            case 98: {
                // The 4-byte length covers the base type byte, the property count byte, the
                // properties and the data. 0 means null and is stored through DataValue.
                int lenOfDataAndType = tdsReader.readInt();
                if (lenOfDataAndType == 0) {
                    ((DataValue) value).setNullOfType(10);
                    break;
                }
                // This size-5 scratch array is the same one readColMetadata uses for column
                // collations, so its contents hold only until the next size-5 request.
                byte[] buffer = getScratchBytes(5);
                CharsetCodec variantCodec = null;
                int variantMaxLength = 0;
                short variantScale = 0;
                byte baseType = tdsReader.readByte();
                short propByteCount = tdsReader.readUnsignedByte();
                // read the properties of the base type
                switch (baseType) {
                case -91:
                case -83:
                case 37:
                case 45:
                    // Binary base types carry a 2-byte maximum length as their property.
                    variantMaxLength = tdsReader.readUnsignedShort();
                    break;
                case -89:
                case -81:
                case -25:
                case -17:
                case 39:
                case 47:
                    // collation selects the codec
                    tdsReader.readBytes(buffer, 0, 5);
                    variantCodec = connection.codecFor(connection.collationFromBytes(buffer));
                    // The 2-byte maximum length that follows the collation is read and dropped.
                    tdsReader.readUnsignedShort();
                    break;
                case -15:
                case 34:
                case 35:
                case 38:
                case 55:
                case 63:
                case 98:
                case 99:
                case 104:
                case 109:
                case 110:
                case 111:
                    // These base types are rejected inside a sql_variant: Checks.check is called
                    // with false.
                    Checks.check("Unexpected sql_variant type.", false);
                    break;
                case 36:
                case 40:
                case 48:
                case 50:
                case 52:
                case 56:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 122:
                case 127:
                    Checks.check("Unexpected sql_variant property", propByteCount == 0);
                    // money and smallmoney are sent as the value times 10^4
                    if (baseType == 60 || baseType == 122) {
                        variantScale = 4;
                    }
                    break;
                case 41:
                case 42:
                case 43:
                    // time, datetime2 and datetimeoffset carry a 1-byte scale.
                    variantScale = tdsReader.readUnsignedByte();
                    break;
                case 106:
                case 108:
                    // decimal and numeric carry precision, then scale. The precision goes into
                    // variantMaxLength, so in the nested call the decimal branch's maxLength > 18
                    // test compares the precision.
                    variantMaxLength = tdsReader.readUnsignedByte();
                    variantScale = tdsReader.readUnsignedByte();
                    break;
                default:
                    break;
                }
                // The nested call reads the base value with lengthKnown true and whatever length
                // remains after the 2 header bytes and the properties. Example: an nvarchar base
                // with 7 property bytes (5 collation, 2 max length) and a total of 19 leaves 19 -
                // (2 + 7) = 10 data bytes. Since isStream is false, the nested call stores through
                // DataValue.
                readColumnValue(jdbcType, value, baseType, variantCodec, variantMaxLength, variantScale, true,
                        lenOfDataAndType - (2 + propByteCount), false);
                break;
            }
            case 104:
                // bitn: a nonzero length byte is followed by the value byte; 0 means null.
                if (tdsReader.readByte() != 0) {
                    if (isStream) {
                        ((StreamValue) value).setByte(tdsReader.readByte());
                        break;
                    }
                    ((DataValue) value).setByte(tdsReader.readByte());
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setNullOfType(1);
                    break;
                }
                ((DataValue) value).setNullOfType(1);
                break;
            case 106:
            case 108: {
                if (!lengthKnown) {
                    // decimal and numeric have a 1-byte length that includes the sign byte; when
                    // the length is read here, 0 means null. A sign byte of 0 marks a negative
                    // value.
                    len = tdsReader.readUnsignedByte();
                }
                if (!lengthKnown && len == 0) {
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(8);
                        break;
                    }
                    ((DataValue) value).setNull();
                    break;
                }
                short sign = tdsReader.readUnsignedByte();
                // With the sign byte removed, len is the length of the magnitude.
                len--;
                // the magnitude of a decimal is at most 16 bytes, its scale at most 38
                if (len < 1 || len > 16 || (jdbcType == 10 && scale > 38)) {
                    throw new UtilException(1001, true);
                }
                // The scratch array has exactly len bytes. This matters for BigInteger below,
                // which takes the whole array as the magnitude.
                byte[] bytes = getScratchBytes(len);
                tdsReader.readBytes(bytes, 0, len);
                // When the value is wanted as text, the digits are formatted straight from the
                // little-endian bytes.
                if (jdbcType == 10) {
                    ((DataValue) value).setString(formatDecimal(bytes, len, sign, scale));
                    break;
                }
                if (maxLength > 18) {
                    // reverse the little-endian magnitude
                    int half = len / 2 - 1;
                    int last = len - 1;
                    for (int i = half; i >= 0; i--) {
                        byte t = bytes[last - i];
                        bytes[last - i] = bytes[i];
                        bytes[i] = t;
                    }
                    // BigInteger takes a big-endian magnitude and a separate sign: sign byte 0
                    // gives -1, anything else +1. BigDecimal then applies the scale.
                    BigInteger bigint = new BigInteger(sign == 0 ? -1 : 1, bytes);
                    if (isStream) {
                        ((StreamValue) value).setBigDecimal(new BigDecimal(bigint, scale));
                        break;
                    }
                    ((DataValue) value).setBigDecimal(new BigDecimal(bigint, scale));
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setDecimal(new ScaledDecimal(bytes, sign == 0 ? -1 : 1, scale));
                    break;
                }
                // When the DataValue already holds a ScaledDecimal, it is updated in place instead
                // of being replaced.
                Object current = ((DataValue) value).getValue();
                if (current instanceof ScaledDecimal) {
                    ((ScaledDecimal) current).set(bytes, sign == 0 ? -1 : 1, scale);
                    break;
                }
                ((DataValue) value).setDecimal(new ScaledDecimal(bytes, sign == 0 ? -1 : 1, scale));
                break;
            }
            case 109: {
                // floatn: length 4 is a real, 8 a float, and anything else, 0 included, is null.
                short floatLen = tdsReader.readUnsignedByte();
                if (floatLen == 4) {
                    if (isStream) {
                        ((StreamValue) value).setFloat(tdsReader.readFloat());
                        break;
                    }
                    ((DataValue) value).setFloat(tdsReader.readFloat());
                    break;
                }
                if (floatLen == 8) {
                    if (isStream) {
                        ((StreamValue) value).setDouble(tdsReader.readDouble());
                        break;
                    }
                    ((DataValue) value).setDouble(tdsReader.readDouble());
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setNullOfType(7);
                    break;
                }
                ((DataValue) value).setNull();
                break;
            }
            case 110: {
                // moneyn: length 8 is read as two ints, high part first, like money. Any other
                // nonzero length (4 for smallmoney) is read as raw bytes for ScaledDecimal, and 0
                // is null.
                short moneyLen = tdsReader.readUnsignedByte();
                if (moneyLen != 0) {
                    if (moneyLen == 8) {
                        if (isStream) {
                            ((StreamValue) value).setDecimal(new ScaledDecimal(tdsReader.readInt(), tdsReader.readInt(), scale));
                            break;
                        }
                        ((DataValue) value).setDecimal(new ScaledDecimal(tdsReader.readInt(), tdsReader.readInt(), scale));
                        break;
                    }
                    // The scratch array is exactly moneyLen bytes long.
                    byte[] bytes = getScratchBytes(moneyLen);
                    tdsReader.readBytes(bytes, 0, moneyLen);
                    if (isStream) {
                        ((StreamValue) value).setDecimal(new ScaledDecimal(bytes, scale));
                        break;
                    }
                    ((DataValue) value).setDecimal(new ScaledDecimal(bytes, scale));
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setNullOfType(21);
                    break;
                }
                ((DataValue) value).setNullOfType(21);
                break;
            }
            case 111: {
                // datetimen: length 4 is stored like smalldatetime, any other nonzero length like
                // datetime, and 0 is null.
                short dateLen = tdsReader.readUnsignedByte();
                if (dateLen != 0) {
                    byte[] bytes = new byte[dateLen];
                    tdsReader.readBytes(bytes, 0, dateLen);
                    if (dateLen == 4) {
                        if (isStream) {
                            ((StreamValue) value).setBytesOfType(bytes, 103);
                            break;
                        }
                        ((DataValue) value).setBytesOfType(bytes, 103);
                        break;
                    }
                    if (isStream) {
                        ((StreamValue) value).setBytesOfType(bytes, 102);
                        break;
                    }
                    ((DataValue) value).setBytesOfType(bytes, 102);
                    break;
                }
                if (isStream) {
                    ((StreamValue) value).setNullOfType(102);
                    break;
                }
                ((DataValue) value).setNull();
                break;
            }
            // smallmoney is 4 raw bytes, with the scale passed in by the caller.
            case 122: {
                byte[] bytes = getScratchBytes(4);
                tdsReader.readBytes(bytes, 0, 4);
                if (isStream) {
                    ((StreamValue) value).setDecimal(new ScaledDecimal(bytes, scale));
                    break;
                }
                ((DataValue) value).setDecimal(new ScaledDecimal(bytes, scale));
                break;
            }
            // bigint is an 8-byte long with no length prefix.
            case 127:
                if (isStream) {
                    ((StreamValue) value).setLong(tdsReader.readLong());
                    break;
                }
                ((DataValue) value).setLong(tdsReader.readLong());
                break;
            // Any type byte not handled above raises error 7005 with SQL state 08006, naming the
            // type through getTypeName.
            default: {
                String[] param = {getTypeName(type)};
                throw connection.exceptions.create(7005, param, "08006");
            }
            }
            return;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Map a TDS type to the value type used to hold it; -1 if unknown.
    final int mapToJdbcType(byte type, int maxLength, int precision)
    {
        // Only returns a holder type code; no bytes are read. Variable types with maxLength 65535
        // map to a different code than bounded ones. The temporal types depend on getTdsVersion()
        // being above 3, as in readColumnValue, and unknown bytes give -1.
        int jdbcType = -1;
        switch (type) {
        case -91:
        case -83:
            if (maxLength == 65535) {
                jdbcType = 14;
                break;
            }
            jdbcType = 2;
            break;
        case -89:
        case -81:
        case -25:
        case -17:
            if (maxLength == 65535) {
                jdbcType = 18;
                break;
            }
            jdbcType = 10;
            break;
        case -15:
            // xml has no fixed code: it follows xmlDescribeType, and values other than -4, -1 and
            // 2009 give -1.
            switch (((SQLServerImplConnection) connection.baseConnection.implConnection).xmlDescribeType) {
            case -4:
                jdbcType = 14;
                return jdbcType;
            case -1:
            case 2009:
                jdbcType = 18;
                return jdbcType;
            default:
                return jdbcType;
            }
        case 34:
            jdbcType = 14;
            break;
        case 35:
        case 99:
            jdbcType = 18;
            break;
        case 36:
            jdbcType = 101;
            break;
        case 38:
            // An 8-byte integer gets the same code as bigint (127); every other length gets the
            // int code.
            if (maxLength == 8) {
                jdbcType = 5;
                break;
            }
            jdbcType = 4;
            break;
        case 40:
            if (connection.getTdsVersion() > 3) {
                jdbcType = 112;
                break;
            }
            jdbcType = 207;
            break;
        case 41:
            if (connection.getTdsVersion() > 3) {
                jdbcType = 113;
                break;
            }
            jdbcType = 208;
            break;
        case 42:
            if (connection.getTdsVersion() > 3) {
                jdbcType = 114;
                break;
            }
            jdbcType = 209;
            break;
        case 43:
            if (connection.getTdsVersion() > 3) {
                jdbcType = 115;
                break;
            }
            jdbcType = 210;
            break;
        case 48:
        case 52:
        case 56:
            jdbcType = 4;
            break;
        case 50:
        case 104:
            jdbcType = 1;
            break;
        case 58:
            jdbcType = 103;
            break;
        case 59:
            jdbcType = 6;
            break;
        case 60:
        case 110:
        case 122:
            jdbcType = 21;
            break;
        case 61:
            jdbcType = 102;
            break;
        case 62:
            jdbcType = 7;
            break;
        case 106:
        case 108:
            // decimal and numeric with precision above 18 get their own code; up to 18 they share
            // the code of the money types. Example: precision 10 gives 21, precision 20 gives 8.
            if (precision > 18) {
                jdbcType = 8;
                break;
            }
            jdbcType = 21;
            break;
        case 109:
            if (maxLength == 4) {
                jdbcType = 6;
                break;
            }
            jdbcType = 7;
            break;
        case 111:
            if (maxLength == 4) {
                jdbcType = 103;
                break;
            }
            jdbcType = 102;
            break;
        case 127:
            jdbcType = 5;
            break;
        default:
            break;
        }
        return jdbcType;
    }

    // Return a value holder able to receive the given TDS type, reusing value if it fits.
    protected DataValue getValueObject(byte tdsTypeId, int maxLength, int precision, DataValue value)
    {
        // A holder whose getType matches the mapped code is returned unchanged, so one object per
        // column can be reused across rows. A mismatched or null holder gets a fresh one from
        // createValue with ValueScope.DEFAULT, and an unknown type with no holder gets
        // DataValue.createDefault.
        int jdbcType = mapToJdbcType(tdsTypeId, maxLength, precision);
        if (value == null && jdbcType == -1) {
            return DataValue.createDefault(connection.baseConnection);
        }
        if (value != null && value.getType() == jdbcType) {
            return value;
        }
        return connection.baseConnection.implConnection.createValue(jdbcType, ValueScope.DEFAULT);
    }

    // Skip a token body preceded by a two byte length
    final void skipBytes()
        throws UtilException, SQLException
    {
        int len = tdsReader.readUnsignedShort();
        tdsReader.skip(len);
    }

    // Parse a COLMETADATA or ALTMETADATA token.
    final void readColMetadata(byte token)
        throws UtilException, SQLException
    {
        // The result-set fields are reset before the count is read. Even a count of 65535, which
        // returns at once, therefore leaves resultState 2 and rowsDone false, while columns and
        // metadata stay as they were.
        rowsDone = false;
        resultState = 2;
        rowRepeat = 0;
        int columnCount = tdsReader.readUnsignedShort();
        if (columnCount == 65535) {
            return;
        }
        // hasMetadata is set only when a real column list follows, and nothing here clears it
        // again.
        hasMetadata = true;
        boolean byCompute = token == -120;
        Integer key;
        // ALTMETADATA carries a 2-byte id that becomes its key, then a 1-byte count of by-columns
        // whose 2-byte entries are read and dropped.
        if (byCompute) {
            key = Integer.valueOf(tdsReader.readUnsignedShort());
            short byColumnCount = tdsReader.readUnsignedByte();
            for (int i = 0; i < byColumnCount; i++) {
                tdsReader.readUnsignedShort();
            }
        } else {
            key = defaultKey;
        }
        // The new metadata and column array are registered under the key before the columns are
        // parsed. lobColumnCount is reset so that hasLobColumns counts again.
        columnMetadata = new ResultMetadata();
        metadataByKey.put(key, columnMetadata);
        columns = new TdsColumn[columnCount];
        lobColumnCount = -1;
        columnMetadata.setColumns(columns);
        columnsByKey.put(key, columns);
        BaseImplConnection impl = connection.baseConnection.implConnection;
        for (int index = 0; index < columnCount; index++) {
            short precision = 0;
            short scale = 0;
            int maxLength = 0;
            short computeOp = 0;
            int baseColumn = 0;
            TdsColumn column = new TdsColumn(connection.baseConnection);
            if (byCompute) {
                // Each compute column starts with the aggregate operation byte and a 2-byte column
                // number; both feed the made-up label below.
                computeOp = tdsReader.readUnsignedByte();
                baseColumn = tdsReader.readUnsignedShort();
            }
            int userType;
            // userType is 4 bytes when getTdsVersion() is above 2, else 2. Its only use is to pick
            // the names timestamp (80, for binary) and sysname (256, for nvarchar).
            if (connection.getTdsVersion() > 2) {
                userType = tdsReader.readInt();
            } else {
                userType = tdsReader.readUnsignedShort();
            }
            int flags = tdsReader.readUnsignedShort();
            column.flags = flags;
            byte tdsType = tdsReader.readByte();
            column.tdsType = tdsType;
            // The width of the max-length field depends on the type. It is 2 bytes for varbinary,
            // varchar, binary, char, nvarchar and nchar, and 4 bytes for image, text and ntext. It
            // is 1 byte for uniqueidentifier, the variable integer, bit, float, money and datetime
            // types, decimal and numeric, and 4 bytes less 9 for sql_variant. Other types keep
            // maxLength 0.
            switch (tdsType) {
            case -91:
            case -89:
            case -83:
            case -81:
            case -25:
            case -17:
                maxLength = tdsReader.readUnsignedShort();
                break;
            case 34:
            case 35:
            case 99:
                maxLength = (int) tdsReader.readUnsignedInt();
                break;
            case 36:
            case 38:
            case 104:
            case 106:
            case 108:
            case 109:
            case 110:
            case 111:
                maxLength = tdsReader.readUnsignedByte();
                break;
            case 98:
                maxLength = (int) tdsReader.readUnsignedInt() - 9;
                break;
            default:
                break;
            }
            // time, datetime2 and datetimeoffset carry only a scale. Their maxLength is derived
            // from it through PRECISION_LENGTHS, with 3 more bytes for datetime2 and 3 + 2 more
            // for datetimeoffset.
            if (tdsType == 41) {
                scale = tdsReader.readUnsignedByte();
                maxLength = precisionLength(scale);
            } else if (tdsType == 42) {
                scale = tdsReader.readUnsignedByte();
                maxLength = precisionLength(scale) + 3;
            } else if (tdsType == 43) {
                scale = tdsReader.readUnsignedByte();
                maxLength = precisionLength(scale) + 3 + 2;
            }
            column.maxLength = maxLength;
            if (tdsType == 106 || tdsType == 108) {
                precision = tdsReader.readUnsignedByte();
                scale = tdsReader.readUnsignedByte();
            }
            if (connection.getTdsVersion() >= 2) {
                // collation selects the codec of character columns
                byte[] collation = getScratchBytes(5);
                // Single-byte character types take a codec from their 5 collation bytes and use it
                // as both codec and dataCodec. Unicode character types read and drop the collation
                // and decode with the connection's default codec, leaving codec unset.
                switch (tdsType) {
                case -89:
                case -81:
                case 35:
                    tdsReader.readBytes(collation, 0, 5);
                    column.codec = connection.codecFor(connection.collationFromBytes(collation));
                    column.dataCodec = column.codec;
                    break;
                case -25:
                case -17:
                case 99:
                    tdsReader.readBytes(collation, 0, 5);
                    column.dataCodec = connection.defaultCodec;
                    break;
                default:
                    break;
                }
            } else if (tdsType == -81 || tdsType == -89 || tdsType == 35) {
                column.codec = connection.legacyCodec;
                column.dataCodec = connection.legacyCodec;
            }
            if (tdsType == 35 || tdsType == 99 || tdsType == 34) {
                // table name of text, ntext and image columns
                if (connection.getTdsVersion() > 2) {
                    // When getTdsVersion() is above 2, a part count precedes the names, each with
                    // a 2-byte character count. With 4 parts the first is read and dropped; any
                    // other count reads nothing more.
                    byte parts = tdsReader.readByte();
                    if (parts == 1) {
                        column.tableName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                    } else if (parts == 2) {
                        column.schemaName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                        column.tableName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                    } else if (parts == 3) {
                        column.catalogName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                        column.schemaName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                        column.tableName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                    } else if (parts == 4) {
                        tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                        column.catalogName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                        column.schemaName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                        column.tableName = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                    }
                } else {
                    String tname = tdsReader.readString(tdsReader.readUnsignedShort() << 1);
                    // A name containing '.' is not split into parts, and the table name stays
                    // unset.
                    if (tname.indexOf('.') == -1) {
                        column.tableName = tname;
                    }
                }
            }
            // The byte after an xml type is read for every xml column. Only the value 1 means that
            // three schema strings follow.
            if (tdsType == -15 && tdsReader.readByte() == 1) {
                // skip the XML schema information
                tdsReader.readString(tdsReader.readUnsignedByte() << 1);
                tdsReader.readString(tdsReader.readUnsignedByte() << 1);
                tdsReader.readString(tdsReader.readUnsignedShort() << 1);
            }
            // The label has a 1-byte count of two-byte characters, and name starts out as the same
            // string.
            column.label = tdsReader.readString(tdsReader.readUnsignedByte() << 1);
            // aggregate columns have no name in the metadata, so make one up
            if (column.label.length() == 0 && byCompute) {
                // getAggregateName looks up the regular set under defaultKey, so it depends on a
                // COLMETADATA parsed earlier.
                column.label = getAggregateName(computeOp, baseColumn);
            }
            column.name = column.label;
            // The max forms below rewrite column.tdsType: varbinary becomes 34, varchar 35 and
            // nvarchar 99, which are the codes this switch uses for image, text and ntext. Later
            // code that reads tdsType treats them like those LOB types.
            switch (column.tdsType) {
            case -91:
                // maxLength 65535 marks varbinary(max): display size and precision are unbounded,
                // and the LOB holder is stored in both value and lob.
                if (maxLength == 65535) {
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.signed = false;
                    column.searchable = 1;
                    column.setSqlType(-4);
                    column.typeName = "varbinary(max)";
                    column.isLob = true;
                    column.tdsType = 34;
                    column.value = new VarBinaryMaxColumn(impl.valueContext, 78);
                    column.typeId = 78;
                    column.lob = (LobColumnValue) column.value;
                    break;
                }
                column.precision = maxLength;
                // Display size is twice the byte length: maxLength 16 gives 32.
                column.displaySize = column.precision << 1;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(-3);
                column.typeName = "varbinary";
                column.value = new VarBinaryColumn(impl.valueContext, maxLength);
                column.typeId = 164;
                break;
            case -89:
                if (maxLength == 65535) {
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.signed = false;
                    column.searchable = 4;
                    column.setSqlType(-1);
                    column.typeId = 18;
                    column.typeName = "varchar(max)";
                    column.isLob = true;
                    column.tdsType = 35;
                    column.value = new VarcharMaxColumn(impl.valueContext, column.codec);
                    column.typeId = 76;
                    column.lob = (LobColumnValue) column.value;
                    break;
                }
                column.displaySize = maxLength;
                column.precision = maxLength;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(12);
                column.typeName = "varchar";
                column.value = new VarcharColumn(impl.valueContext, maxLength, column.codec);
                column.typeId = 53;
                break;
            case -83:
                column.precision = maxLength;
                column.displaySize = column.precision << 1;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(-2);
                if (userType == 80) {
                    column.typeName = "timestamp";
                } else {
                    column.typeName = "binary";
                }
                column.value = new BinaryColumn(impl.valueContext, maxLength);
                column.typeId = 163;
                break;
            case -81:
                column.displaySize = maxLength;
                column.precision = maxLength;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(1);
                column.typeName = "char";
                column.value = new CharColumn(impl.valueContext, maxLength, column.codec);
                column.typeId = 54;
                break;
            case -25:
                // nvarchar(max) uses 1073741823 as display size and precision. As in the other
                // Unicode cases, useCharForUnicode selects the non-Unicode SQL type code.
                if (maxLength == 65535) {
                    column.displaySize = 1073741823;
                    column.precision = 1073741823;
                    column.signed = false;
                    column.searchable = 4;
                    if (connection.baseConnection.useCharForUnicode()) {
                        column.setSqlType(-1);
                    } else {
                        column.setSqlType(-16);
                    }
                    column.typeName = "nvarchar(max)";
                    column.isLob = true;
                    column.tdsType = 99;
                    column.value = new NVarcharMaxColumn(impl.valueContext, 77);
                    column.typeId = 77;
                    column.lob = (LobColumnValue) column.value;
                    break;
                }
                // the length is in bytes, two per character
                column.displaySize = maxLength / 2;
                column.precision = maxLength / 2;
                column.searchable = 4;
                column.signed = false;
                if (connection.baseConnection.useCharForUnicode()) {
                    column.setSqlType(12);
                } else {
                    column.setSqlType(-9);
                }
                if (userType == 256) {
                    column.typeName = "sysname";
                } else {
                    column.typeName = "nvarchar";
                }
                // The holder is sized in characters, through precision: maxLength 100 gives 50.
                column.value = new NVarcharColumn(impl.valueContext, column.precision);
                column.typeId = 69;
                break;
            case -17:
                column.displaySize = maxLength / 2;
                column.precision = maxLength / 2;
                column.searchable = 4;
                column.signed = false;
                if (connection.baseConnection.useCharForUnicode()) {
                    column.setSqlType(1);
                } else {
                    column.setSqlType(-15);
                }
                column.typeName = "nchar";
                column.value = new NCharColumn(impl.valueContext, column.precision);
                column.typeId = 70;
                break;
            case -15: {
                // The SQL type, type id and holder of xml all follow xmlDescribeType. The column
                // is always marked as a LOB, with the holder also stored in lob.
                short xmlType = ((SQLServerImplConnection) connection.baseConnection.implConnection).xmlDescribeType;
                column.signed = false;
                column.searchable = 1;
                column.typeName = "xml";
                column.setSqlType(xmlType);
                switch (xmlType) {
                case -4:
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.typeId = 79;
                    column.value = new VarBinaryMaxColumn(impl.valueContext, 79);
                    break;
                case -1:
                    column.displaySize = 1073741823;
                    column.precision = 1073741823;
                    column.typeId = 80;
                    column.value = new NVarcharMaxColumn(impl.valueContext, 80);
                    break;
                case 2009:
                    column.displaySize = Integer.MAX_VALUE;
                    column.precision = Integer.MAX_VALUE;
                    column.typeId = 81;
                    column.value = new NVarcharMaxColumn(impl.valueContext, 81);
                    break;
                default:
                    break;
                }
                column.lob = (LobColumnValue) column.value;
                column.isLob = true;
                break;
            }
            case 34:
                column.displaySize = maxLength;
                column.precision = maxLength;
                column.signed = false;
                column.searchable = 1;
                column.setSqlType(-4);
                column.typeName = "image";
                column.typeId = 75;
                column.value = new ImageColumn(impl.valueContext);
                column.lob = (LobColumnValue) column.value;
                break;
            case 35:
                column.displaySize = maxLength;
                column.precision = maxLength;
                column.signed = false;
                column.searchable = 4;
                column.setSqlType(-1);
                column.typeName = "text";
                column.typeId = 73;
                column.value = new TextColumn(impl.valueContext, column.codec);
                column.lob = (LobColumnValue) column.value;
                break;
            case 36:
                column.displaySize = 36;
                column.precision = 36;
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(1);
                column.typeName = "uniqueidentifier";
                column.typeId = 151;
                column.value = new UniqueIdentifierColumn(impl.valueContext);
                break;
            case 38:
                column.searchable = 4;
                // maxLength picks the integer width; a length other than 1, 2, 4 or 8 fails
                // Checks.check.
                if (maxLength == 1) {
                    column.typeName = "tinyint";
                    column.setSqlType(-6);
                    column.displaySize = 3;
                    column.signed = false;
                    column.typeId = 56;
                    column.value = new TinyIntNColumn(impl.valueContext);
                    break;
                }
                if (maxLength == 2) {
                    column.typeName = "smallint";
                    column.setSqlType(5);
                    column.typeId = 58;
                    column.value = new SmallIntNColumn(impl.valueContext);
                    break;
                }
                if (maxLength == 4) {
                    column.typeName = "int";
                    column.setSqlType(4);
                    column.typeId = 52;
                    column.value = new IntNColumn(impl.valueContext);
                    break;
                }
                if (maxLength == 8) {
                    column.typeName = "bigint";
                    column.setSqlType(-5);
                    column.typeId = 60;
                    column.value = new BigIntNColumn(impl.valueContext);
                    break;
                }
                Checks.check("Unexpected integer length returned", false);
                break;
            case 40:
                column.searchable = 4;
                column.signed = false;
                column.typeName = "date";
                column.setSqlType(91);
                column.displaySize = 10;
                column.precision = 10;
                column.scale = 0;
                column.typeId = 162;
                column.value = new DateColumn(impl.valueContext);
                break;
            case 41:
                column.typeName = "time";
                column.searchable = 4;
                column.signed = false;
                if (((SQLServerImplConnection) connection.baseConnection.implConnection).mapTimeToTime) {
                    column.sqlType = 92;
                } else {
                    column.sqlType = 93;
                }
                // Display size is 8, plus scale + 1 when scale is above 0: scale 7 gives 16, scale
                // 0 gives 8. Precision is set equal to it.
                column.displaySize = 8 + (scale > 0 ? scale + 1 : 0);
                column.precision = column.displaySize;
                column.scale = scale;
                if (((SQLServerImplConnection) connection.baseConnection.implConnection).mapTimeToTime) {
                    column.typeId = 160;
                } else {
                    column.typeId = 161;
                }
                column.value = new TimeColumn(impl.valueContext, column.typeId, column.scale,
                        column.maxLength);
                break;
            case 42:
                column.typeName = "datetime2";
                column.searchable = 4;
                column.signed = false;
                column.sqlType = 93;
                // datetime2 has 19 as its base: scale 3 gives 23, scale 7 gives 27.
                column.displaySize = 19 + (scale > 0 ? scale + 1 : 0);
                column.precision = column.displaySize;
                column.scale = scale;
                column.typeId = 166;
                column.value = new DateTime2Column(impl.valueContext, scale, maxLength);
                break;
            case 43:
                column.typeName = "datetimeoffset";
                column.searchable = 4;
                column.signed = false;
                if (((SQLServerImplConnection) connection.baseConnection.implConnection).mapDateTimeOffsetToTimestamp) {
                    column.sqlType = 93;
                } else if (connection.baseConnection.useCharForUnicode()) {
                    column.setSqlType(12);
                } else {
                    column.setSqlType(-9);
                }
                // datetimeoffset has 26 as its base: scale 7 gives 34. Its SQL type and type id
                // depend on mapDateTimeOffsetToTimestamp first, then on useCharForUnicode.
                column.displaySize = 26 + (scale > 0 ? scale + 1 : 0);
                column.precision = column.displaySize;
                column.scale = scale;
                column.typeId = ((SQLServerImplConnection) connection.baseConnection.implConnection).mapDateTimeOffsetToTimestamp ? 167 : 168;
                column.value = new DateTimeOffsetColumn(impl.valueContext, column.typeId, scale, maxLength);
                break;
            case 48:
                column.searchable = 4;
                column.setSqlType(-6);
                column.displaySize = 3;
                column.signed = false;
                column.typeName = "tinyint";
                column.typeId = 55;
                column.value = new TinyIntColumn(impl.valueContext);
                break;
            case 50:
            case 104:
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(-7);
                column.typeName = "bit";
                if (column.tdsType == 104) {
                    column.typeId = 72;
                    column.value = new BitNColumn(impl.valueContext);
                    break;
                }
                column.typeId = 71;
                column.value = new BitColumn(impl.valueContext);
                break;
            case 52:
                column.searchable = 4;
                column.setSqlType(5);
                column.typeName = "smallint";
                column.typeId = 57;
                column.value = new SmallIntColumn(impl.valueContext);
                break;
            case 56:
                column.searchable = 4;
                column.setSqlType(4);
                column.typeName = "int";
                column.typeId = 51;
                column.value = new IntColumn(impl.valueContext);
                break;
            case 58:
                column.searchable = 4;
                column.signed = false;
                column.typeName = "smalldatetime";
                column.setSqlType(93);
                column.displaySize = 16;
                column.precision = 16;
                column.scale = 3;
                column.typeId = 153;
                column.value = new SmallDateTimeColumn(impl.valueContext);
                break;
            case 59:
                column.searchable = 4;
                column.typeName = "real";
                column.setSqlType(7);
                column.typeId = 61;
                column.value = new RealColumn(impl.valueContext);
                break;
            case 60:
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setSqlType(3);
                column.typeName = "money";
                column.displaySize = 21;
                column.precision = 19;
                column.typeId = 67;
                column.value = new MoneyColumn(impl.valueContext);
                break;
            case 61:
                column.searchable = 4;
                column.signed = false;
                column.typeName = "datetime";
                column.setSqlType(93);
                column.displaySize = 23;
                column.precision = 23;
                column.scale = 3;
                column.typeId = 152;
                column.value = new DateTimeColumn(impl.valueContext);
                break;
            case 62:
                column.searchable = 4;
                column.typeName = "float";
                column.setSqlType(6);
                column.typeId = 63;
                column.value = new FloatColumn(impl.valueContext);
                break;
            case 98:
                column.displaySize = maxLength;
                column.precision = 0;
                column.signed = false;
                column.searchable = 4;
                column.setSqlType(12);
                column.typeName = "sql_variant";
                column.typeId = 169;
                column.value = new SqlVariantColumn(impl.valueContext);
                break;
            case 99:
                column.displaySize = maxLength / 2;
                column.precision = maxLength / 2;
                column.signed = false;
                column.searchable = 4;
                if (connection.baseConnection.useCharForUnicode()) {
                    column.setSqlType(-1);
                } else {
                    column.setSqlType(-16);
                }
                column.typeName = "ntext";
                column.typeId = 74;
                column.value = new NTextColumn(impl.valueContext);
                column.lob = (LobColumnValue) column.value;
                break;
            case 106:
            case 108:
                column.precision = precision;
                // room for sign and decimal point
                column.displaySize = column.precision + 2;
                column.scale = scale;
                // When every digit is fractional, one more place is added. Precision 5 and scale 5
                // give 8, room for "-0.12345"; precision 10 and scale 2 give 12.
                if (column.precision == column.scale) {
                    column.displaySize++;
                }
                column.searchable = 4;
                if (column.tdsType == 108) {
                    column.setSqlType(2);
                    column.typeName = "numeric";
                } else {
                    column.setSqlType(3);
                    column.typeName = "decimal";
                }
                column.typeId = 159;
                column.value = new DecimalColumn(impl.valueContext, column.maxLength,
                        column.precision, column.scale);
                break;
            case 109:
                column.searchable = 4;
                if (maxLength == 4) {
                    column.typeName = "real";
                    column.setSqlType(7);
                    column.typeId = 62;
                    column.value = new RealNColumn(impl.valueContext);
                    break;
                }
                if (maxLength == 8) {
                    column.typeName = "float";
                    column.setSqlType(6);
                    column.typeId = 64;
                    column.value = new FloatNColumn(impl.valueContext);
                }
                break;
            case 110:
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setSqlType(3);
                if (maxLength == 4) {
                    column.typeName = "smallmoney";
                    column.displaySize = 12;
                    column.precision = 10;
                    column.typeId = 66;
                    column.value = new SmallMoneyNColumn(impl.valueContext);
                    break;
                }
                if (maxLength == 8) {
                    column.typeName = "money";
                    column.displaySize = 21;
                    column.precision = 19;
                    column.typeId = 68;
                    column.value = new MoneyNColumn(impl.valueContext);
                }
                break;
            case 111:
                column.searchable = 4;
                column.signed = false;
                column.setSqlType(93);
                if (maxLength == 4) {
                    column.typeName = "smalldatetime";
                    column.displaySize = 16;
                    column.precision = 16;
                    column.scale = 0;
                    column.typeId = 165;
                    column.value = new SmallDateTimeNColumn(impl.valueContext);
                    break;
                }
                if (maxLength == 8) {
                    column.typeName = "datetime";
                    column.displaySize = 23;
                    column.precision = 23;
                    column.scale = 3;
                    column.typeId = 158;
                    column.value = new DateTimeNColumn(impl.valueContext);
                }
                break;
            case 122:
                column.scale = 4;
                column.currency = true;
                column.searchable = 4;
                column.setSqlType(3);
                column.typeName = "smallmoney";
                column.displaySize = 12;
                column.precision = 10;
                column.typeId = 65;
                column.value = new SmallMoneyColumn(impl.valueContext);
                break;
            case 127:
                column.searchable = 4;
                column.setSqlType(-5);
                column.typeName = "bigint";
                column.typeId = 59;
                column.value = new BigIntColumn(impl.valueContext);
                break;
            default: {
                String[] param = {getTypeName(column.tdsType)};
                throw connection.exceptions.create(7005, param, "08006");
            }
            }
            // Every holder built above is also its column's reader; advanceToColumn and
            // skipRemainingColumns call it through this field.
            column.reader = (ColumnReader) column.value;
            if ((flags & 1) == 0) {
                // NOT NULL
                column.nullable = 0;
            } else {
                column.nullable = 1;
            }
            // Flag bit 0x10 marks an identity column and appends " identity" to the type name, as
            // in "int identity".
            if ((flags & 0x10) == 0) {
                column.autoIncrement = false;
            } else {
                column.autoIncrement = true;
                column.typeName = column.typeName + " identity";
            }
            if ((flags & 2) == 0) {
                column.caseSensitive = false;
            } else {
                column.caseSensitive = true;
            }
            column.definitelyWritable = false;
            // Flag bits 0x0c decide updatability: 0 is read only, 4 or 8 is writable, and both
            // bits set fails Checks.check. definitelyWritable stays false in every case.
            switch (flags & 0xc) {
            case 0:
                column.readOnly = true;
                column.writable = false;
                break;
            case 4:
                column.readOnly = false;
                column.writable = true;
                break;
            case 8:
                column.readOnly = false;
                column.writable = true;
                break;
            default:
                Checks.check("Unexpected read flags", false);
                break;
            }
            columnMetadata.addColumn(column);
            columns[index] = column;
        }
        // After ALTMETADATA the regular set is selected again, so ordinary rows keep using it.
        // After COLMETADATA, the ORDER, TABNAME, COLINFO and ALTMETADATA tokens that follow are
        // read first, because they fill in this column set, and only then is this key selected.
        if (byCompute) {
            selectMetadata(defaultKey);
        } else {
            readMetadataTokens();
            selectMetadata(key);
        }
        // The null bitmap is sized for the selected column set, one bit per column rounded up: 9
        // columns need 2 bytes.
        nullBitmapLength = (columns.length + 7) / 8;
        nullBitmap = new byte[nullBitmapLength];
        hasNullBitmap = false;
    }

    // Length of a time value with the given fractional seconds scale.
    private final int precisionLength(short scale) throws UtilException
    {
        // A scale outside the table raises error 1001 through UtilException instead of an array
        // index error.
        if (scale < 0 || scale >= TdsConstants.PRECISION_LENGTHS.length) {
            throw new UtilException(1001, true);
        }
        return TdsConstants.PRECISION_LENGTHS[scale];
    }

    // Read a TABNAME token into tableNameList.
    final void readTableNames() throws UtilException, SQLException
    {
        // len is the token body size, and each entry's bytes are subtracted until it reaches 0.
        // Example when getTdsVersion() is above 2: a one-part name "t1" takes a part count byte, a
        // 2-byte count and 4 name bytes, so len drops by 7.
        int len = tdsReader.readUnsignedShort();
        while (len > 0) {
            int consumed = 0;
            TableName tableInfo = new TableName();
            if (connection.getTdsVersion() > 2) {
                byte parts = tdsReader.readByte();
                // A part count other than 1 to 3 reads no names and reduces len by just the count
                // byte.
                if (parts == 1) {
                    int tableLen = tdsReader.readUnsignedShort() << 1;
                    tableInfo.tableName = tdsReader.readString(tableLen);
                    consumed += 2 + tableLen;
                } else if (parts == 2) {
                    int schemaLen = tdsReader.readUnsignedShort() << 1;
                    tableInfo.schemaName = tdsReader.readString(schemaLen);
                    consumed += 2 + schemaLen;
                    int tableLen = tdsReader.readUnsignedShort() << 1;
                    tableInfo.tableName = tdsReader.readString(tableLen);
                    consumed += 2 + tableLen;
                } else if (parts == 3) {
                    int catalogLen = tdsReader.readUnsignedShort() << 1;
                    tableInfo.catalogName = tdsReader.readString(catalogLen);
                    consumed += 2 + catalogLen;
                    int schemaLen = tdsReader.readUnsignedShort() << 1;
                    tableInfo.schemaName = tdsReader.readString(schemaLen);
                    consumed += 2 + schemaLen;
                    int tableLen = tdsReader.readUnsignedShort() << 1;
                    tableInfo.tableName = tdsReader.readString(tableLen);
                    consumed += 2 + tableLen;
                }
                // Entries are appended in stream order, and COLINFO refers to them by 1-based
                // position.
                tableNameList.add(tableInfo);
                // the part count byte is included
                len -= consumed + 1;
                continue;
            }
            // only one table part
            int tableLen = tdsReader.readUnsignedShort() << 1;
            // A zero-length name reads nothing. A name containing '.' is dropped, leaving the
            // entry's empty default. Each entry uses up 2 + tableLen bytes of len.
            if (tableLen > 0) {
                String tname = tdsReader.readString(tableLen);
                if (tname.indexOf('.') == -1) {
                    tableInfo.tableName = tname;
                }
            }
            tableNameList.add(tableInfo);
            len -= tableLen + 2;
        }
    }

    // Read a COLINFO token and apply the table references to the columns.
    final void readColInfo()
        throws UtilException, SQLException
    {
        // The token length is read and ignored. Exactly one entry per column of the current set is
        // read: a column number byte (dropped), a 1-based table reference, and a flags byte.
        tdsReader.readUnsignedShort();
        for (int i = 1; i <= columns.length; i++) {
            tdsReader.readUnsignedByte();
            ColumnMetadata column = columns[i - 1];
            short tableRef = tdsReader.readUnsignedByte();
            // Reference 0, or one beyond the TABNAME entries read, leaves the column's table names
            // as they were. Otherwise all three parts are copied, empty strings included.
            if (tableRef != 0 && tableRef <= tableNameList.size()) {
                TableName tab = (TableName) tableNameList.get(tableRef - 1);
                column.catalogName = tab.catalogName;
                column.schemaName = tab.schemaName;
                column.tableName = tab.tableName;
            }
            short tabFlags = tdsReader.readUnsignedByte();
            if ((tabFlags & 0x10) != 0) {
                column.hidden = true;
            }
            if ((tabFlags & 8) != 0) {
                column.keyColumn = true;
            }
            if ((tabFlags & 0x20) != 0) {
                // skip the base column name
                tdsReader.readString(tdsReader.readUnsignedByte() << 1);
            }
        }
        columnMetadata.refresh();
    }

    // Start to read an ALTROW.
    final void beginAltRow()
        throws UtilException, SQLException
    {
        // Reached after advanceRow has met this ALTROW and set STATE_AWAIT_ROW. The 2-byte id
        // selects that compute set's metadata. The id and the token are then pushed back in
        // reverse order, so that advanceRow reads the token again, consumes the id and returns the
        // row.
        if (pendingState == STATE_AWAIT_ROW) {
            int key = tdsReader.readUnsignedShort();
            selectMetadata(key);
            resultState = 2;
            tdsReader.unreadShort(key);
            tdsReader.unreadByte((byte) -45);
            pendingState = STATE_ROW_READY;
            return;
        }
        // An ALTROW in any other row state is a protocol error 7004.
        String[] param = {getTokenName((byte) -45)};
        throw connection.exceptions.create(7004, param, "08006");
    }

    // We are at the start of a ROW/NBCROW; push it back for advanceRow.
    final void beginRow(byte token)
        throws UtilException, SQLException
    {
        // Rows after ALTROW rows go back to the regular metadata.
        selectMetadata(defaultKey);
        // The row token is pushed back, not consumed; the caller's next advanceRow reads it and
        // starts the row.
        rowsDone = false;
        resultState = 2;
        rowRepeat = 0;
        tdsReader.unreadByte(token);
        pendingState = STATE_IDLE;
    }

    // Switch to a new metadata set.
    private final void selectMetadata(Integer key)
    {
        // Both lookups use the same key, so an unknown key leaves columns and columnMetadata null.
        // An int id from beginAltRow is boxed into an Integer that matches the keys put by
        // readColMetadata.
        columnMetadata = (ResultMetadata) metadataByKey.get(key);
        columns = (TdsColumn[]) columnsByKey.get(key);
        lobColumnCount = -1;
    }

    // Read row data up to and including the given column and return that column.
    public final TdsColumn advanceToColumn(int n, int fetchFlags) throws SQLException
    {
        // n is 1-based, and reading only moves forward: columns from columnIndex up to n - 1 are
        // read in order, so asking for column 3 when none is read yet reads columns 1, 2 and 3. If
        // column n was already passed, nothing is read and columns[n - 1] is returned with the
        // value it holds.
        TdsColumn cursor = null;
        if (hasNullBitmap) {
            while (n > columnIndex) {
                cursor = columns[columnIndex];
                byte nullBits = nullBitmap[columnIndex >> 3];
                // Example: columnIndex 10 looks at byte 1 (10 >> 3) with mask 4 (1 << 2). A set
                // bit sets the holder to null without reading any bytes.
                if (nullBits != 0 && (nullBits & 1 << (columnIndex & 7)) != 0) {
                    cursor.value.setNull();
                } else {
                    cursor.reader.read(this);
                }
                columnIndex++;
            }
        } else {
            while (n > columnIndex) {
                cursor = columns[columnIndex];
                cursor.reader.read(this);
                columnIndex++;
            }
        }
        if (cursor == null) {
            cursor = columns[n - 1];
        }
        return cursor;
    }

    // Skip row data for the remaining columns in the row
    public final void skipRemainingColumns()
        throws SQLException
    {
        // Null columns from an NBCROW have no bytes and are passed over. Every other remaining
        // column's reader skips its bytes, leaving columnIndex equal to the column count.
        int ncol = columns.length;
        if (hasNullBitmap) {
            while (ncol > columnIndex) {
                byte nullBits = nullBitmap[columnIndex >> 3];
                if (nullBits == 0 || (nullBits & 1 << (columnIndex & 7)) == 0) {
                    columns[columnIndex].reader.skip(this);
                }
                columnIndex++;
            }
        } else {
            while (ncol > columnIndex) {
                columns[columnIndex].reader.skip(this);
                columnIndex++;
            }
        }
    }

    // Advance to the next row in a row stream.
    public boolean advanceRow(WarningHandler handler)
        throws SQLException
    {
        try {
            // Unread columns of the previous row are skipped first, so the next byte read is a
            // token.
            if (rowRepeat > 0 && columnIndex + 1 <= columns.length) {
                skipRemainingColumns();
            }
            if (hasNullBitmap) {
                for (int i = 0; i < nullBitmapLength; i++) {
                    nullBitmap[i] = 0;
                }
                hasNullBitmap = false;
            }
            byte token = readToken();
            // The end of the token stream ends the rows.
            if (token == 0) {
                rowsDone = true;
                return false;
            }
            // A ROW that follows ALTROW rows ends the current row set. It is pushed back so
            // dispatchToken's beginRow can switch back to the regular metadata.
            if (token == -47 || token == -46) {
                if (pendingState != STATE_IDLE) {
                    pendingState = STATE_ROW_PARTIAL;
                    tdsReader.unreadByte(token);
                    rowsDone = true;
                    rowRepeat = 0;
                    return false;
                }
                // A plain row in the idle state: columnIndex restarts at 0, and advanceToColumn
                // reads the values later. For NBCROW the null bitmap comes first.
                columnIndex = 0;
                rowRepeat++;
                rowsDone = false;
                if (token == -46) {
                    tdsReader.readBytes(nullBitmap, 0, nullBitmapLength);
                    hasNullBitmap = true;
                }
                return true;
            }
            if (token == -45) {
                // Second sight of an ALTROW, after beginAltRow has selected its metadata: the id
                // is consumed and the row is returned in STATE_ROW_PARTIAL.
                if (pendingState == STATE_ROW_READY) {
                    pendingState = STATE_ROW_PARTIAL;
                    tdsReader.readUnsignedShort();
                    columnIndex = 0;
                    rowRepeat++;
                    rowsDone = false;
                    return true;
                }
                // First sight of an ALTROW: it is pushed back and the rows end, so that
                // dispatchToken can run beginAltRow and switch metadata before the row is read.
                pendingState = STATE_AWAIT_ROW;
                tdsReader.unreadByte(token);
                rowsDone = true;
                rowRepeat = 0;
                return false;
            }
            // Any other token ends the rows. It is pushed back, and the trailing tokens of this
            // result are read in state 2, which stops before a new result's metadata or a counted
            // DONE.
            pendingState = STATE_IDLE;
            tdsReader.unreadByte(token);
            readUntilState(2, handler);
            rowsDone = true;
            return false;
        } catch (UtilException e) {
            // rowsDone is set even on failure, so a later fetchRemainingRows does not try to read
            // rows of this result again.
            rowsDone = true;
            throw connection.exceptions.wrap(e);
        }
    }

    // Process a token.  Returns true if we should continue processing,
    // false if not.
    protected boolean dispatchToken(byte token, WarningHandler handler)
        throws SQLException
    {
        boolean result = true;
        try {
            switch (token) {
            // Metadata tokens are handled by state. State 2 pushes the token back and stops. State
            // 1 parses it and continues only if the next token is ERROR or INFO. State 4 parses
            // and continues, and states 3 and 5 parse and then read all rows.
            case -127:
            case -120:
                if (state == 2) {
                    tdsReader.unreadByte(token);
                    result = false;
                    break;
                }
                if (state == 1) {
                    readColMetadata(token);
                    result = tdsReader.peekTokenIn(1, errorInfoTokens);
                    break;
                }
                if (state == 4) {
                    readColMetadata(token);
                    result = true;
                    break;
                }
                if (state != 5 && state != 3) {
                    break;
                }
                readColMetadata(token);
                fetchRemainingRows(handler);
                result = true;
                break;
            case -92:
            case -91:
            case -87: {
                // TABNAME, COLINFO and ORDER are normally consumed by readMetadataTokens right
                // after metadata. Here they are skipped by length in state 3 and raise error 7003
                // in any other state.
                if (state == 3) {
                    int length = tdsReader.readUnsignedShort();
                    tdsReader.skip(length);
                    result = true;
                    break;
                }
                String[] param = {getTokenName(token)};
                throw connection.exceptions.create(7003, param, "08006");
            }
            case -86:
                // An ERROR never stops processing; it is only stashed.
                readError();
                result = true;
                break;
            case -85:
                result = readInfo(handler);
                break;
            case -84:
                // RETURNVALUE: when getTdsVersion() is above 2 only a 2-byte field is read;
                // otherwise the body is skipped by its 2-byte length.
                if (connection.getTdsVersion() > 2) {
                    tdsReader.readUnsignedShort();
                } else {
                    int length = tdsReader.readUnsignedShort();
                    tdsReader.skip(length);
                }
                result = true;
                break;
            case -47:
            case -46:
                // beginRow pushes the row token back. Outside states 3 and 5 processing stops
                // so the caller can read the rows through advanceRow.
                beginRow(token);
                if (state != 3 && state != 5) {
                    result = false;
                    break;
                }
                fetchRemainingRows(handler);
                result = true;
                break;
            case -45:
                // ALTROW mirrors ROW: beginAltRow prepares the compute metadata, and outside
                // states 3 and 5 the caller reads the row.
                beginAltRow();
                if (state != 3 && state != 5) {
                    result = false;
                    break;
                }
                fetchRemainingRows(handler);
                result = true;
                break;
            case -29:
                // ENVCHANGE never stops processing; result stays true.
                readEnvChange(handler);
                break;
            case -3:
            case -2:
            case -1:
                result = readDone(token);
                break;
            case 121:
                // RETURNSTATUS is a 4-byte value, and the latest one read is kept.
                returnStatus = tdsReader.readInt();
                hasReturnStatus = true;
                result = true;
                break;
            default: {
                String[] param = {getTokenName(token)};
                throw connection.exceptions.create(7003, param, "08006");
            }
            }
            return result;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Read tokens until the stream runs out or a token stops processing.
    public void readUntilState(int newState, WarningHandler handler) throws SQLException
    {
        // State 2 keeps the current count, result state and stashed error, since it continues an
        // open result. Every other state starts a fresh round with them reset.
        state = newState;
        try {
            if (newState != 2) {
                resultState = 0;
                rowsAffected = -1;
                pendingError = null;
            }
            boolean more = true;
            while (more) {
                byte token = readToken();
                if (token == 0) {
                    // At the end of the stream resultState becomes 1, or 3 when rows were being
                    // fetched from state 5 (savedState 5); a count already recorded in state 5
                    // keeps its 3. The stream is then released through detach.
                    if (newState != 5 || resultState != 3) {
                        if (savedState == 5) {
                            resultState = 3;
                        } else {
                            resultState = 1;
                        }
                    }
                    more = false;
                    detach();
                    continue;
                }
                // The loop stops as soon as a token handler returns false, leaving any pushed-back
                // token for the next call.
                more = dispatchToken(token, handler);
            }
        } finally {
            // A stashed error is thrown from finally, so it also replaces any exception already
            // propagating out of the loop.
            if (pendingError != null) {
                throw pendingError;
            }
        }
    }

    // Fetch all remaining rows of the current result set.
    public void fetchRemainingRows(WarningHandler handler)
        throws SQLException
    {
        // Runs only when a result set is open and its rows are not yet exhausted. The state is
        // saved because advanceRow may call readUntilState(2), which overwrites it.
        // cancelRequested is cleared so that readToken does not raise the cancel error while the
        // rows are drained.
        if (resultState == 2 && !rowsDone) {
            savedState = state;
            cancelRequested = false;
            while (advanceRow(handler)) {
            }
            // savedState goes back to 0, so later end-of-stream handling in readUntilState no
            // longer sees the saved state.
            state = savedState;
            savedState = 0;
            rowsDone = false;
        }
    }

    // Name of an aggregate column: "op(column)", or the short ODBC form.
    private final String getAggregateName(int operation, int baseKey)
    {
        // With odbcAggregateNames, the short lowercase name is returned without a column.
        // Otherwise the label combines describeAggregate with the label of the column that
        // getColumn(baseKey) returns from the regular set. Example: operation 77 on a column
        // labelled price gives "Sum(price)", or "sum" with ODBC names.
        if (((SQLServerImplConnection) connection.baseConnection.implConnection).odbcAggregateNames) {
            switch (operation) {
            case 48:
                return "stdev";
            case 49:
                return "stdevp";
            case 50:
                return "var";
            case 51:
                return "varp";
            case 75:
                return "cnt";
            case 77:
                return "sum";
            case 79:
                return "avg";
            case 81:
                return "min";
            case 82:
                return "max";
            default:
                return "Unknow Operation";
            }
        }
        String operationName = describeAggregate(operation);
        String columnName = ((ResultMetadata) metadataByKey.get(defaultKey)).getColumn(baseKey).label;
        return operationName + "(" + columnName + ")";
    }

    // Name of an aggregate operation.
    private final String describeAggregate(int operation)
    {
        // Takes the same operation codes as the short list in getAggregateName; any other code
        // gives the fallback text.
        switch (operation) {
        case 48:
            return "StDev";
        case 49:
            return "StDevP";
        case 50:
            return "Var";
        case 51:
            return "VarP";
        case 75:
            return "Count";
        case 77:
            return "Sum";
        case 79:
            return "Avg";
        case 81:
            return "Min";
        case 82:
            return "Max";
        default:
            return "Unknow Operation";
        }
    }

    // Perform additional post-completion work; does nothing by default.
    public void onFinish(WarningHandler handler)
        throws SQLException
    {
    }

    // Read the metadata tokens following COLMETADATA until the first other token.
    private final void readMetadataTokens()
        throws UtilException, SQLException
    {
        // The table list is cleared so that COLINFO references count from this result's TABNAME
        // entries only.
        tableNameList.clear();
        while (true) {
            byte token = readToken();
            // An end of stream before any non-metadata token raises error 1001.
            if (token == 0) {
                throw new UtilException(1001, true);
            }
            // An ALTMETADATA parsed here reselects the regular set when it finishes, so the
            // caller's following selectMetadata still finds its own key.
            if (token == -120) {
                readColMetadata(token);
                continue;
            }
            if (token == -87) {
                skipBytes();
                continue;
            }
            if (token == -92) {
                readTableNames();
                continue;
            }
            // The first token that is not ALTMETADATA, ORDER, TABNAME or COLINFO is pushed back
            // for the caller and ends the loop. COLINFO is applied below to the current columns.
            if (token != -91) {
                tdsReader.unreadByte(token);
                return;
            }
            readColInfo();
        }
    }

    /**
     * Implemented by subclasses; dispatchResult is its only caller here.
     */
    protected abstract void handleResult(CancelRequest request)
        throws SQLException;

    /**
     * Forwards to handleResult; the handler argument is not passed on.
     */
    public void dispatchResult(CancelRequest request, WarningHandler handler) throws SQLException
    {
        handleResult(request);
    }

    // Return a cached buffer for sizes 1 to 16, a new one otherwise.
    private final byte[] getScratchBytes(int byteSize)
    {
        // Arrays of length 1 to 16 are created once per reader and returned again on every request
        // of that size, so a caller must be done with one before asking for the same size again.
        // Larger sizes always get a new array. Callers such as the BigInteger path use the whole
        // array, so the exact length matters.
        switch (byteSize) {
        case 1:
            if (scratchBytes1 == null) {
                scratchBytes1 = new byte[1];
            }
            return scratchBytes1;
        case 2:
            if (scratchBytes2 == null) {
                scratchBytes2 = new byte[2];
            }
            return scratchBytes2;
        case 3:
            if (scratchBytes3 == null) {
                scratchBytes3 = new byte[3];
            }
            return scratchBytes3;
        case 4:
            if (scratchBytes4 == null) {
                scratchBytes4 = new byte[4];
            }
            return scratchBytes4;
        case 5:
            if (scratchBytes5 == null) {
                scratchBytes5 = new byte[5];
            }
            return scratchBytes5;
        case 6:
            if (scratchBytes6 == null) {
                scratchBytes6 = new byte[6];
            }
            return scratchBytes6;
        case 7:
            if (scratchBytes7 == null) {
                scratchBytes7 = new byte[7];
            }
            return scratchBytes7;
        case 8:
            if (scratchBytes8 == null) {
                scratchBytes8 = new byte[8];
            }
            return scratchBytes8;
        case 9:
            if (scratchBytes9 == null) {
                scratchBytes9 = new byte[9];
            }
            return scratchBytes9;
        case 10:
            if (scratchBytes10 == null) {
                scratchBytes10 = new byte[10];
            }
            return scratchBytes10;
        case 11:
            if (scratchBytes11 == null) {
                scratchBytes11 = new byte[11];
            }
            return scratchBytes11;
        case 12:
            if (scratchBytes12 == null) {
                scratchBytes12 = new byte[12];
            }
            return scratchBytes12;
        case 13:
            if (scratchBytes13 == null) {
                scratchBytes13 = new byte[13];
            }
            return scratchBytes13;
        case 14:
            if (scratchBytes14 == null) {
                scratchBytes14 = new byte[14];
            }
            return scratchBytes14;
        case 15:
            if (scratchBytes15 == null) {
                scratchBytes15 = new byte[15];
            }
            return scratchBytes15;
        case 16:
            if (scratchBytes16 == null) {
                scratchBytes16 = new byte[16];
            }
            return scratchBytes16;
        default:
            return new byte[byteSize];
        }
    }

    /**
     * Formats an unsigned little-endian magnitude as a decimal string with the
     * given scale. A sign of 0 marks a negative value.
     */
    public String formatDecimal(byte[] bytes, int currentLength, int sign, int scale)
    {
        // Formats the magnitude by repeated division by 100, writing two digits per pass from the
        // right end of decimalChars. The number is split into 24 bit words so that a remainder
        // below 100, shifted left 24 and added to a word, stays below 2^31. The worst case is (99
        // << 24) + 0xFFFFFF, about 1.68e9, which fits in an int. Sixteen magnitude bytes need six
        // such words, the size of decimalWords. Example: bytes {0x39, 0x30} with scale 2 form one word,
        // 12345. The passes emit "45", then ".", then "23", then "01", and the leading '0' is
        // trimmed to give "123.45".
        int position = 41;
        int wordCount = 0;
        int digitCount = 0;
        // The loop below stops at index 0, so at least one byte is always kept.
        int last = currentLength - 1;
        // drop leading zero bytes
        while (last != 0 && bytes[last] == 0) {
            last--;
            currentLength--;
        }
        int idx = 0;
        // The char and word buffers are allocated on first use and reused by later calls on this
        // reader.
        if (decimalChars == null) {
            decimalChars = new char[42];
        }
        if (decimalWords == null) {
            decimalWords = new int[6];
        }
        // pack the bytes into 24 bit words
        for (; currentLength > 2; currentLength -= 3) {
            decimalWords[wordCount] = bytes[idx++] & 0xff | (bytes[idx++] & 0xff) << 8 | (bytes[idx++] & 0xff) << 16;
            wordCount++;
        }
        if (currentLength == 2) {
            decimalWords[wordCount] = bytes[idx++] & 0xff | (bytes[idx] & 0xff) << 8;
        } else if (currentLength == 1) {
            decimalWords[wordCount] = bytes[idx] & 0xff;
        } else {
            // When the length is a multiple of 3, the loop has already stepped wordCount past the
            // last word, so it is moved back. Either way wordCount ends as the index of the
            // highest word.
            wordCount--;
        }
        int digitIndexMax = wordCount;
        // divide by 100 repeatedly, emitting two digits per pass
        do {
            int currentDigit = 0;
            // Long division by 100 from the highest word down: each word is combined with the
            // previous remainder times 2^24, and the final remainder, 0 to 99, gives the next two
            // digits.
            for (int i = digitIndexMax; i >= 0; i--) {
                int value = decimalWords[i] + (currentDigit << 24);
                int quotient = value / 100;
                currentDigit = value - quotient * 100;
                decimalWords[i] = quotient;
            }
            // Once the top word reaches zero it drops out of later passes; the loop ends when no
            // word is left.
            if (decimalWords[digitIndexMax] == 0) {
                digitIndexMax--;
            }
            digitCount++;
            decimalChars[position--] = DataValue.DIGIT_ONES[currentDigit];
            // The point goes in right after the scale-th digit from the right. It is checked after
            // each of the two digits, so an odd scale works too: 12345 with scale 3 yields
            // "12.345".
            if (digitCount == scale) {
                decimalChars[position--] = '.';
            }
            digitCount++;
            decimalChars[position--] = DataValue.DIGIT_TENS[currentDigit];
            if (digitCount == scale) {
                decimalChars[position--] = '.';
            }
        } while (digitIndexMax >= 0);
        // Fewer digits than the scale are padded with zeros and given a "0." prefix: 5 with scale
        // 3 gives "0.005". When the digits exactly fill the scale, only the leading '0' is added:
        // 12 with scale 2 gives "0.12". Otherwise a single leading '0' left by the two-digit
        // passes is trimmed, unless it stands before the point.
        if (scale > digitCount) {
            while (scale > digitCount) {
                digitCount++;
                decimalChars[position--] = '0';
            }
            decimalChars[position--] = '.';
            decimalChars[position--] = '0';
        } else if (scale == digitCount) {
            decimalChars[position--] = '0';
        } else if (decimalChars[position + 1] == '0' && decimalChars[position + 2] != '.') {
            position++;
        }
        // A sign of 0 prefixes '-', matching the sign byte that readColumnValue passes in.
        if (sign == 0) {
            decimalChars[position--] = '-';
        }
        // The text runs from position + 1 to index 41, the right end where writing began.
        return new String(decimalChars, position + 1, 41 - position);
    }

    /**
     * Read the next token and return its type.
     *
     * @return The token type.
     * @throws SQLException
     *             If there's a problem with the stream or a cancel was requested.
     */
    public final byte readToken()
        throws SQLException
    {
        CancelRequest request = connection.getCancelRequest();
        if (request != null) {
            request.setActive(false);
        }
        // cancelRequested raises error 6078 with SQL state HY008 once. The flag is cleared before
        // the throw, so the following read proceeds normally.
        if (cancelRequested) {
            cancelRequested = false;
            throw connection.exceptions.create(6078, "HY008");
        }
        try {
            // currentToken keeps the last token, so that drain and acquire can tell whether a ROW
            // or NBCROW was being read.
            currentToken = tdsReader.nextToken();
            return currentToken;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Read through to the end of all results.
    public void readRowsUntilDone(WarningHandler handler) throws SQLException
    {
        // Each round reads any open rows, then reads tokens in state 1, which stop at a counted
        // DONE or the next result's metadata. Rounds go on until readUntilState reaches the end of
        // the stream and sets resultState 1.
        while (resultState != 1) {
            fetchRemainingRows(handler);
            readUntilState(1, handler);
        }
    }

    // Read through to the end of all results, if a result is pending.
    public void drainIfPending(WarningHandler handler) throws SQLException
    {
        // Does nothing unless a result set is open (2) or a count was just recorded (3); a reader
        // at 0 or already at 1 is left alone.
        if (resultState == 2 || resultState == 3) {
            while (resultState != 1) {
                fetchRemainingRows(handler);
                readUntilState(1, handler);
            }
        }
    }

    // Read a whole PLP (max length) value into the target.
    public final void readLobValueStream(int jdbcType, Object value, byte type, CharsetCodec codec, boolean isStream)
        throws SQLException
    {
        try {
            // An 8-byte total length of -1 means null. The null's holder type follows the value's
            // type, and xml uses the binary null unless xmlDescribeType is -1 or 2009.
            long tdsLength = tdsReader.readLong();
            if (tdsLength == -1L) {
                switch (type) {
                case -91:
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(2);
                        break;
                    }
                    ((DataValue) value).setNullOfType(2);
                    break;
                case -89:
                case -25:
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(10);
                        break;
                    }
                    ((DataValue) value).setNullOfType(10);
                    break;
                case -15: {
                    short xmlTypeEncoding = ((SQLServerImplConnection) connection.baseConnection.implConnection).xmlDescribeType;
                    if (xmlTypeEncoding != -1 && xmlTypeEncoding != 2009) {
                        if (isStream) {
                            ((StreamValue) value).setNullOfType(2);
                            break;
                        }
                        ((DataValue) value).setNullOfType(2);
                        break;
                    }
                    if (isStream) {
                        ((StreamValue) value).setNullOfType(10);
                        break;
                    }
                    ((DataValue) value).setNullOfType(10);
                    break;
                }
                default:
                    break;
                }
            } else {
                int chunkSize;
                // chunkSize only sets the starting size of the buffer that readLobData creates.
                if (connection.lobBufferSize > 0) {
                    chunkSize = connection.lobBufferSize;
                } else {
                    chunkSize = 2048;
                }
                long[] len = new long[1];
                GrowableBuffer lobData = null;
                // Everything except varbinary, and xml described as -4, is decoded in one
                // readLobData call over the whole length, with the total narrowed to int.
                if (type != -91 && (type != -15
                        || ((SQLServerImplConnection) connection.baseConnection.implConnection).xmlDescribeType != -4)) {
                    // character data is decoded as a whole
                    CharsetCodec chunkCodec = null;
                    // varchar is decoded with the column's codec while tdsReader is switched to
                    // the default codec; nvarchar and xml use tdsReader's current codec.
                    switch (type) {
                    case -89:
                        chunkCodec = codec;
                        tdsReader.codec = connection.defaultCodec;
                        break;
                    case -25:
                    case -15:
                        chunkCodec = tdsReader.codec;
                        break;
                    default:
                        break;
                    }
                    lobData = readLobData(chunkSize, tdsReader, (int) tdsLength, chunkCodec, true, len, true,
                            lobData, connection.exceptions);
                } else {
                    // binary data is read chunk by chunk until a zero length chunk
                    boolean firstChunk = true;
                    int chunkLength = tdsReader.readInt();
                    // A first chunk length of 0 still calls readLobData once, so an empty value
                    // gets an empty buffer instead of a null lobData.
                    if (chunkLength == 0) {
                        lobData = readLobData(chunkSize, tdsReader, chunkLength, null, firstChunk, len, false,
                                lobData, connection.exceptions);
                    }
                    // Later chunks are appended: after the first chunk firstChunk is false, so
                    // readLobData keeps the running length in len[0] instead of restarting at 0.
                    for (; chunkLength != 0; chunkLength = tdsReader.readInt()) {
                        lobData = readLobData(chunkSize, tdsReader, chunkLength, null, firstChunk, len, false,
                                lobData, connection.exceptions);
                        firstChunk = false;
                    }
                }
                // The collected bytes reach the holder as binary data for varbinary, and for xml
                // not described as -1 or 2009; everything else gets character data.
                switch (type) {
                case -91:
                    if (isStream) {
                        ((StreamValue) value).setBinaryData(lobData.getData());
                        break;
                    }
                    ((DataValue) value).setBinaryData(lobData.getData());
                    break;
                case -89:
                case -25:
                    if (isStream) {
                        ((StreamValue) value).setCharacterData(lobData.getData());
                        break;
                    }
                    ((DataValue) value).setCharacterData(lobData.getData());
                    break;
                case -15: {
                    short xmlTypeEncoding = ((SQLServerImplConnection) connection.baseConnection.implConnection).xmlDescribeType;
                    if (xmlTypeEncoding != -1 && xmlTypeEncoding != 2009) {
                        if (isStream) {
                            ((StreamValue) value).setBinaryData(lobData.getData());
                            break;
                        }
                        ((DataValue) value).setBinaryData(lobData.getData());
                        break;
                    }
                    if (isStream) {
                        ((StreamValue) value).setCharacterData(lobData.getData());
                        break;
                    }
                    ((DataValue) value).setCharacterData(lobData.getData());
                    break;
                }
                default:
                    break;
                }
            }
            return;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Append length bytes from reader to lobData, decoding them with codec if one is given.
    public GrowableBuffer readLobData(int chunkSize, TdsDataReader reader, int tdsLength, CharsetCodec codec,
            boolean isFirstPLPChunk, long[] length, boolean reusePreviousDecoder, GrowableBuffer lobData,
            ExceptionFactory exceptions)
        throws SQLException
    {
        try {
            // A reused buffer that holds data is reset on the first chunk of a new value. Later
            // chunks append at offset length[0], which the caller's single-element array carries
            // between calls.
            if (lobData == null) {
                lobData = new GrowableBuffer(chunkSize);
            } else if (isFirstPLPChunk && !lobData.empty) {
                lobData.reset(2);
            }
            if (isFirstPLPChunk) {
                length[0] = 0L;
            }
            if (codec == null) {
                // Without a codec, bytes are copied through the connection's 16384-byte buffer, at
                // most that many per read, until tdsLength is used up.
                byte[] buf = connection.getBuffer(16384);
                int bytesRead;
                for (; tdsLength > 0; tdsLength -= bytesRead) {
                    bytesRead = reader.readBytes(buf, 0, Math.min(16384, tdsLength));
                    length[0] += lobData.write(length[0], buf, 0, bytesRead);
                }
            } else {
                boolean failed = false;
                UtilException failure = null;
                int charsRead = 0;
                byte[] buf = connection.getBuffer(8192);
                // With a codec, the value is read as a decoded stream over tdsLength bytes and
                // copied 8192 bytes at a time until the end of the stream.
                InputStream decoded = codec.decode(reader.openStream(tdsLength, reusePreviousDecoder), tdsLength);
                while (charsRead != -1) {
                    charsRead = decoded.read(buf, 0, 8192);
                    try {
                        if (charsRead != -1 && !failed) {
                            length[0] += lobData.write(length[0], buf, 0, charsRead);
                        }
                    } catch (UtilException e) {
                        // skip the rest of the value and report the failure afterwards
                        decoded.skip(tdsLength);
                        // After a failed write the loop keeps reading to the end of the stream
                        // without writing, so the value's bytes are consumed before the failure is
                        // thrown.
                        failure = e;
                        failed = true;
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            }
            return lobData;
        } catch (Exception ex) {
            // Every failure, the rethrown write failure included, is wrapped by the factory passed
            // in as exceptions.
            throw exceptions.wrap(ex);
        }
    }

    /**
     * Parts that are never read stay empty strings, and readColInfo copies them onto columns as
     * they are.
     */
    class TableName
    {
        String catalogName = "";
        String schemaName = "";
        String tableName = "";
    }
}
