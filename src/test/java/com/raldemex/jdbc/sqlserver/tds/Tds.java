package com.raldemex.jdbc.sqlserver.tds;

import com.raldemex.jdbc.sqlserver.CancelRequest;
import com.raldemex.jdbc.sqlserver.SQLServerImplConnection;
import com.raldemex.jdbc.sqlserverbase.BaseConnection;
import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import stubs.SqlServerStandIn;

// Test support: builds TDS token bytes and connects token readers to the in-process stand-in.
class Tds
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static Tds tokens()
    {
        return new Tds();
    }

    Tds b(int... bytes)
    {
        for (int x : bytes) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so negative or wider values
            // may be passed: u16(-2) writes 0xFE, 0xFF.
            out.write(x);
        }
        return this;
    }

    Tds u16(int v)
    {
        // Low byte first: u16(0x1234) writes 0x34, 0x12.
        return b(v, v >> 8);
    }

    Tds i32(int v)
    {
        return u16(v).u16(v >> 16);
    }

    Tds i64(long v)
    {
        // Low half first: i64(1L << 40) writes i32(0), then i32(256).
        return i32((int) v).i32((int) (v >> 32));
    }

    Tds raw(byte[] bytes)
    {
        out.writeBytes(bytes);
        return this;
    }

    // UTF-16LE text without a length.
    Tds text(String s)
    {
        return raw(s.getBytes(StandardCharsets.UTF_16LE));
    }

    // B_VARCHAR: a 1-byte character count, then the text.
    Tds bvar(String s)
    {
        // String.length counts UTF-16 units, which is the character count the text that follows
        // takes.
        return b(s.length()).text(s);
    }

    // US_VARCHAR: a 2-byte character count, then the text.
    Tds usvar(String s)
    {
        return u16(s.length()).text(s);
    }

    // A token with a 2-byte length: the body is what body adds.
    Tds token(int type, Tds body)
    {
        // The body is built in its own buffer so its size is known before the 2-byte length is
        // written.
        return b(type).u16(body.out.size()).raw(body.bytes());
    }

    Tds done(int token, int status, int command, long count)
    {
        // Layout of DONE, DONEPROC and DONEINPROC with an 8-byte count; an older 4-byte layout has
        // to be written with b, u16 and i32.
        return b(token).u16(status).u16(command).i64(count);
    }

    Tds done(int status, int command, long count)
    {
        return done(0xFD, status, command, count);
    }

    // ERROR (0xAA) or INFO (0xAB) with a 4-byte line number (TDS 7.2 and later).
    Tds message(int token, int number, int severity, String text)
    {
        return token(token, tokens().i32(number).b(1, severity).usvar(text).bvar("srv").bvar("").i32(1));
    }

    Tds envChange(int type, String value, String old)
    {
        return token(0xE3, tokens().b(type).bvar(value).bvar(old));
    }

    // COLMETADATA header; each column then adds user type, flags, type info and name with column().
    Tds colMetadata(int count)
    {
        return b(0x81).u16(count);
    }

    Tds column(int flags, String name, int... typeInfo)
    {
        // Entry: 4-byte user type 0, 2-byte flags, the type byte and its type info as given, then
        // the name.
        return i32(0).u16(flags).b(typeInfo).bvar(name);
    }

    byte[] bytes()
    {
        return out.toByteArray();
    }

    // The answer to LOGIN7 from a TDS 7.4 server that sets database "db".
    static Tds loginAck()
    {
        // LOGINACK body: interface 1, TDS version bytes 0x74 0 0 4, program name, 4-byte program
        // version. The ENVCHANGE then switches the database from master to db, and a final DONE
        // ends the reply.
        return tokens().token(0xAD, tokens().b(1, 0x74, 0, 0, 4).bvar("standin").b(1, 0, 0, 0))
                .envChange(1, "db", "master").done(0, 0, 0);
    }

    // A token reader as a caller writes one: it reads the next result of a request.
    static class Reader extends TdsTokenReader
    {
        Reader(TdsConnection connection)
        {
            super(connection, connection.getReader(), connection.getWriter(), 0);
        }

        protected void handleResult(CancelRequest request) throws SQLException
        {
            // Target state 1; as StatusTest shows, a counted DONE or a result set can still stop
            // the read earlier.
            readUntilState(1, connection.warnings);
        }
    }

    static final List<SqlServerStandIn> servers = new ArrayList<>();

    // Starts a stand-in that answers with replies in turn; returns its port.
    static int serve(Tds... replies) throws Exception
    {
        List<byte[]> list = new ArrayList<>();
        for (Tds reply : replies) {
            list.add(reply.bytes());
        }
        // It is registered before start, so closeAll also reaches a server whose start throws.
        SqlServerStandIn server = new SqlServerStandIn(list);
        servers.add(server);
        // Port 0 lets the system pick a free port; the chosen port is returned.
        return server.start(0);
    }

    static ConnectionProperties props(int port)
    {
        ConnectionProperties props = new ConnectionProperties();
        props.set("serverName", "127.0.0.1");
        props.set("portNumber", Integer.toString(port));
        props.set("user", "sa");
        props.set("password", "secret");
        props.set("databaseName", "db");
        props.set("loginTimeout", "2");
        return props;
    }

    static TdsConnection open(ConnectionProperties props) throws SQLException
    {
        // The impl connection is a SQLServerImplConnection, which the cast in options depends on.
        BaseConnection base = new BaseConnection(new SQLServerImplConnection(props));
        return new TdsConnection(props.get("serverName"), props.get("portNumber"), "secret", null, null, 0, 4096,
                base.getLoginTimeout(), null, props, null, null, base);
    }

    // A connection at the given TDS version (no login) whose requests get replies in turn.
    static TdsConnection connect(int tdsVersion, Tds... replies) throws Exception
    {
        TdsConnection connection = open(props(serve(replies)));
        connection.setTdsVersion(tdsVersion);
        return connection;
    }

    static TdsLogin login(TdsConnection connection, ConnectionProperties props)
    {
        return new TdsLogin(connection, connection.getReader(), connection.getWriter(), connection.warnings,
                connection.getLoginSettings(), props.get("databaseName"), "test", "tests", "0a0b0c0d0e0f", "host",
                props);
    }

    // Sends a SQL batch; its reply becomes the reader's next message.
    static Reader request(TdsConnection connection) throws SQLException
    {
        connection.getWriter().sendRequest(1, "select".getBytes(StandardCharsets.UTF_16LE));
        return new Reader(connection);
    }

    static SQLServerImplConnection options(TdsConnection connection)
    {
        return (SQLServerImplConnection) connection.baseConnection.implConnection;
    }

    static void closeAll()
    {
        for (SqlServerStandIn server : servers) {
            server.close();
        }
        servers.clear();
    }
}
