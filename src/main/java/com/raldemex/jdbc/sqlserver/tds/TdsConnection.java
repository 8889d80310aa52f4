/*
 * Opens a socket to the server and wraps its input in a TdsDataReader and its output in a buffered
 * TdsWriter. It then holds the state that protocol code updates as tokens arrive: TDS version,
 * collation and legacy codec, database, packet size, transaction id and the pending cancel. The
 * constructor fills loginSettings, which TdsLogin reads to build LOGIN7, and LOGINACK then calls
 * setTdsVersion. Server-set values come in through setters such as setCharset, applyCollation and
 * setPacketSize. I/O and charset errors all leave as SQLExceptions through exceptions.wrap.
 */
package com.raldemex.jdbc.sqlserver.tds;

import com.raldemex.jdbc.sqlserver.CancelRequest;
import com.raldemex.jdbc.sqlserver.TdsDataReader;
import com.raldemex.jdbc.sqlserver.TdsWriter;
import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;
import com.raldemex.jdbc.sqlserverbase.ExceptionFactory;
import com.raldemex.jdbc.sqlserverbase.WarningHandler;
import com.raldemex.sqlserverutil.CharsetCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

// One TCP connection to a server speaking TDS, with the state that its token readers share.
public class TdsConnection
{
    /**
     * The writer and this class raise all their I/O and charset failures through wrap here.
     */
    public final ExceptionFactory exceptions = new ExceptionFactory();

    public final WarningHandler warnings = new WarningHandler();

    public BaseConnection baseConnection;

    // The data reader, and the token reader, that own the stream.
    public TdsDataReader streamOwner;

    public TdsTokenReader readerOwner;

    public boolean autoCommit = true;

    // The descriptor of the open transaction, 0 outside one.
    public long transactionId;

    // Whether another reader's pending results may be read in to take the stream.
    public boolean streamSharing;

    // Initial buffer size for large values; 0 or less uses 2048.
    public int lobBufferSize;

    // UTF-16LE, the UCS-2 of TDS.
    public CharsetCodec defaultCodec = new CharsetCodec(StandardCharsets.UTF_16LE);

    // The codec of the server's non-Unicode data: the charset of ENVCHANGE 3 (TDS 7.0) or the
    // code page of the collation of ENVCHANGE 7.
    public CharsetCodec legacyCodec = new CharsetCodec(Charset.forName("Cp1252"));

    // The collation and database the server last set.
    public byte[] collation;

    public String database;

    /**
     * It starts at 4, the level asked for in LOGIN7, so requests built before LOGINACK include
     * ALL_HEADERS.
     */
    private int tdsVersion = 4;

    /**
     * It is touched only through the synchronized getter and setter, so a setter that completes
     * the old request never interleaves with another thread's read.
     */
    private CancelRequest cancelRequest;

    /**
     * When non-null, this charset name is used for all non-Unicode data and wins over both
     * setCharset and codecFor.
     */
    private final String codePageOverride;

    private final Socket socket;

    private final TdsDataReader reader;

    private final TdsWriter writer;

    /**
     * The constructor fills it once with serverName, password and packetSize as strings; TdsLogin
     * parses packetSize back.
     */
    private final ConnectionProperties loginSettings = new ConnectionProperties();

    /**
     * Scratch space: getBuffer can hand the same array to successive callers, so its contents
     * don't survive another call.
     */
    private byte[] buffer;

    // Opens the TCP connection, within loginTimeout seconds (0: no limit). Only SQL Server
    // authentication without encryption is spoken, so the authentication and encryption methods
    // and the network and security settings are not used here.
    public TdsConnection(String serverName, String portNumber, String password, String authenticationMethod,
            String encryptionMethod, int replyBufferSize, int packetSize, int loginTimeout,
            String codePageOverride, ConnectionProperties props, Object networkSettings, Object securitySettings,
            BaseConnection baseConnection)
        throws SQLException
    {
        this.baseConnection = baseConnection;
        this.codePageOverride = codePageOverride;
        loginSettings.set("serverName", serverName);
        loginSettings.set("password", password);
        loginSettings.set("packetSize", Integer.toString(packetSize));
        socket = new Socket();
        try {
            // Integer.parseInt on the port raises NumberFormatException for a non-number, which is
            // caught below as a RuntimeException. A loginTimeout of 0 gives 0 ms, which
            // Socket.connect takes as no limit.
            socket.connect(new InetSocketAddress(serverName, Integer.parseInt(portNumber)), loginTimeout * 1000);
            InputStream in = socket.getInputStream();
            // A replyBufferSize of 0 or less reads the socket stream unbuffered.
            if (replyBufferSize > 0) {
                in = new BufferedInputStream(in, replyBufferSize);
            }
            // The reader gets the same timeout, in milliseconds.
            reader = new TdsDataReader(in, defaultCodec, loginTimeout * 1000);
            // Output is buffered, and TdsWriter.send flushes after each message, so nothing waits
            // in the buffer between requests.
            writer = new TdsWriter(this, new BufferedOutputStream(socket.getOutputStream()), reader, packetSize);
        } catch (IOException | RuntimeException e) {
            throw exceptions.wrap(e);
        }
    }

    // 1 = TDS 7.0, 2 = 7.1, 3 = 7.2, 4 = 7.3 and later; 4 (asked for at login) until LOGINACK.
    public int getTdsVersion()
    {
        return tdsVersion;
    }

    public void setTdsVersion(int tdsVersion)
    {
        this.tdsVersion = tdsVersion;
    }

    public synchronized CancelRequest getCancelRequest()
    {
        return cancelRequest;
    }

    // Setting another request, or null, completes the one it replaces.
    public synchronized void setCancelRequest(CancelRequest request)
    {
        CancelRequest previous = cancelRequest;
        cancelRequest = request;
        // Setting the same request again does not complete it.
        if (previous != null && previous != request) {
            previous.complete();
        }
    }

    public void close() throws SQLException
    {
        try {
            // Closing the socket also closes its streams, so the reader and writer fail on their
            // next use.
            socket.close();
        } catch (IOException e) {
            throw exceptions.wrap(e);
        }
    }

    public void setCollation(byte[] collation)
    {
        this.collation = collation;
    }

    /**
     * Only legacyCodec changes; the bytes are not stored here, which is what setCollation does.
     */
    public void applyCollation(byte[] collation) throws SQLException
    {
        legacyCodec = codecFor(collationFromBytes(collation));
    }

    public void setCharset(String charsetName) throws SQLException
    {
        // With an override set, the server's charset name is ignored.
        legacyCodec = codec(codePageOverride != null ? codePageOverride : charsetName);
    }

    public void setPacketSize(int packetSize)
    {
        writer.setPacketSize(packetSize);
    }

    public void setDatabase(String database)
    {
        this.database = database;
    }

    // A reused buffer of at least size bytes.
    public byte[] getBuffer(int size)
    {
        // The buffer only grows: asking for 100 bytes after 4096 returns the same 4096-byte array.
        if (buffer == null || buffer.length < size) {
            buffer = new byte[size];
        }
        return buffer;
    }

    // The LCID (20 bits) and sort id of 5 collation bytes, as lcid | sortId << 20.
    public int collationFromBytes(byte[] bytes)
    {
        // Bytes 0..2 give the LCID, keeping only the low nibble of byte 2; the rest of byte 2 and
        // all of byte 3 are dropped, and byte 4 is the sort id. Example: 09 04 00 00 34 gives
        // 0x409 | 52 << 20.
        int lcid = bytes[0] & 0xff | (bytes[1] & 0xff) << 8 | (bytes[2] & 0x0f) << 16;
        return lcid | (bytes[4] & 0xff) << 20;
    }

    // The codec of a collation's Windows code page; codePageOverride, when given, wins.
    public CharsetCodec codecFor(int collation) throws SQLException
    {
        if (codePageOverride != null) {
            return codec(codePageOverride);
        }
        int sortId = collation >>> 20;
        // This is the default for both branches. Example: LCID 0x0411 has language 0x11, so it
        // gives 932, named MS932 below; 1250 becomes Cp1250, and the SQL branch names 437 and 850
        // with Cp.
        int codePage = 1252;
        // Example: sort id 52 lies in 40..61 but inside the excluded 51..54, so no range matches
        // and Cp1252 stays, as for any sort id outside every range.
        if (sortId != 0) {
            // SQL collations: the code page follows from the sort order.
            if (sortId >= 30 && sortId <= 34) {
                codePage = 437;
            } else if (sortId >= 40 && sortId <= 61 && (sortId < 51 || sortId > 54)) {
                codePage = 850;
            } else if (sortId >= 80 && sortId <= 96) {
                codePage = 1250;
            } else if (sortId >= 104 && sortId <= 108) {
                codePage = 1251;
            } else if (sortId >= 112 && sortId <= 124) {
                codePage = 1253;
            } else if (sortId >= 128 && sortId <= 130) {
                codePage = 1254;
            } else if (sortId >= 136 && sortId <= 138) {
                codePage = 1255;
            } else if (sortId >= 144 && sortId <= 146) {
                codePage = 1256;
            } else if (sortId >= 152 && sortId <= 160) {
                codePage = 1257;
            }
            return codec("Cp" + codePage);
        }
        // Windows collations choose by the low 10 bits of the LCID, its primary language; unlisted
        // languages keep 1252.
        int lcid = collation & 0xfffff;
        switch (lcid & 0x3ff) {
        case 0x05: case 0x0e: case 0x15: case 0x18: case 0x1a: case 0x1b: case 0x1c: case 0x24:
            // In this group only LCID 0x0c1a takes 1251.
            codePage = lcid == 0x0c1a ? 1251 : 1250;
            break;
        case 0x02: case 0x19: case 0x22: case 0x23: case 0x2f: case 0x3f: case 0x44:
            codePage = 1251;
            break;
        case 0x08:
            codePage = 1253;
            break;
        case 0x1f: case 0x2c:
            codePage = 1254;
            break;
        case 0x0d:
            codePage = 1255;
            break;
        case 0x01: case 0x20: case 0x29:
            codePage = 1256;
            break;
        case 0x25: case 0x26: case 0x27:
            codePage = 1257;
            break;
        case 0x2a:
            codePage = 1258;
            break;
        case 0x1e:
            codePage = 874;
            break;
        case 0x11:
            codePage = 932;
            break;
        case 0x04:
            // 0x0804 and 0x1004 take 936; every other LCID with language 0x04 takes 950.
            codePage = lcid == 0x0804 || lcid == 0x1004 ? 936 : 950;
            break;
        case 0x12:
            codePage = 949;
            break;
        default:
            break;
        }
        // Java names the Windows Asian and Thai code pages MSnnn, the others Cpnnnn.
        return codec((codePage >= 874 && codePage < 1250 ? "MS" : "Cp") + codePage);
    }

    private CharsetCodec codec(String charsetName) throws SQLException
    {
        try {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException,
            // both unchecked, for names it rejects; wrap turns them into SQLExceptions with state
            // HY000.
            return new CharsetCodec(Charset.forName(charsetName));
        } catch (RuntimeException e) {
            throw exceptions.wrap(e);
        }
    }

    public TdsDataReader getReader()
    {
        return reader;
    }

    public TdsWriter getWriter()
    {
        return writer;
    }

    // What a login needs from the connection: serverName, password and packetSize.
    public ConnectionProperties getLoginSettings()
    {
        return loginSettings;
    }
}
