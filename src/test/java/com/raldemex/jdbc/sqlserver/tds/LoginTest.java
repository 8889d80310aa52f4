/*
 * Runs TdsLogin against SqlServerStandIn servers replaying scripted token streams, then checks
 * what the login sent and what it applied to the TdsConnection. Covered are the LOGIN7 bytes, the
 * LOGINACK version mapping, environment changes and messages, a refused login, and a routing
 * ENVCHANGE that moves the login to another server, reachable or not.
 */
package com.raldemex.jdbc.sqlserver.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;

import org.junit.After;
import org.junit.Test;

import stubs.SqlServerStandIn;

// Logging in, and following a routing change.
public class LoginTest
{
    @After
    public void stop()
    {
        Tds.closeAll();
    }

    @Test
    public void loginSendsLogin7AndAppliesTheAnswer() throws Exception
    {
        // LOGINACK with interface 1, version bytes 0x72 0x09 and program "standin"; ENVCHANGEs for
        // database and packet size; a collation ENVCHANGE (type 7) expected to give windows-1251;
        // an INFO 5701 that becomes a warning; DONE.
        Tds answer = Tds.tokens().token(0xAD, Tds.tokens().b(1, 0x72, 9, 0, 2).bvar("standin").b(1, 0, 0, 0))
                .envChange(1, "db", "master").envChange(4, "8192", "4096")
                .token(0xE3, Tds.tokens().b(7, 5, 0x19, 0x04, 0xD0, 0, 0, 0))
                .message(0xAB, 5701, 0, "Changed database context to db.").done(0, 0, 0);
        ConnectionProperties props = Tds.props(Tds.serve(answer));
        TdsConnection connection = Tds.open(props);
        SqlServerStandIn server = Tds.servers.get(0);
        Tds.login(connection, props).login(null);
        // Version bytes 0x72 0x09 map to the project's TDS version 3.
        assertEquals(3, connection.getTdsVersion());
        assertEquals("db", connection.database);
        assertEquals("windows-1251", connection.legacyCodec.charset.name());
        assertEquals("Changed database context to db.", connection.warnings.getWarnings().getMessage());
        // Each received message starts with its packet type byte, 16 for LOGIN7, so LOGIN7 offsets
        // sit one byte further on.
        byte[] login7 = server.received.get(0);
        assertEquals(16, login7[0]);
        // user name and the hidden password, found through their offsets
        assertEquals("sa", field(login7, 40));
        byte[] password = new byte[12];
        int at = (login7[1 + 44] & 0xff) + 1;
        // Password bytes are stored nibble-swapped then XORed with 0xA5, so each is XORed back and
        // its nibbles swapped; 12 bytes make six UTF-16LE characters.
        for (int i = 0; i < password.length; i++) {
            int x = (login7[at + i] ^ 0xa5) & 0xff;
            password[i] = (byte) ((x & 0x0f) << 4 | x >> 4);
        }
        assertEquals("secret", new String(password, StandardCharsets.UTF_16LE));
        assertEquals("db", field(login7, 68));
    }

    private static String field(byte[] message, int offset)
    {
        // A LOGIN7 field is a little-endian offset then a character count; the +1 skips the type
        // byte and the count doubles for UTF-16LE.
        int at = (message[1 + offset] & 0xff | (message[2 + offset] & 0xff) << 8) + 1;
        int chars = message[3 + offset] & 0xff;
        return new String(message, at, chars * 2, StandardCharsets.UTF_16LE);
    }

    @Test
    public void refusedLoginThrowsTheServerError() throws Exception
    {
        // An ERROR token 18456 of class 14, then a DONE with error status 2, must surface as one
        // SQLException with SQLState 28000.
        ConnectionProperties props = Tds.props(Tds.serve(Tds.tokens()
                .message(0xAA, 18456, 14, "Login failed for user 'sa'.").done(2, 0, 0)));
        TdsConnection connection = Tds.open(props);
        try {
            Tds.login(connection, props).login(null);
            fail();
        } catch (SQLException e) {
            assertEquals("Login failed for user 'sa'.", e.getMessage());
            assertEquals("28000", e.getSQLState());
            assertEquals(18456, e.getErrorCode());
            assertNull(e.getNextException());
        }
    }

    @Test
    public void loginAckVersionsMapToTheProjectsNumbers() throws Exception
    {
        // Each case is {first version byte, second version byte, expected version}: 0x07 0x00
        // gives 1, 0x07 0x01 and 0x71 give 2, 0x73 and 0x74 give 4.
        int[][] cases = {{0x07, 0x00, 1}, {0x07, 0x01, 2}, {0x71, 0x00, 2}, {0x73, 0x0B, 4}, {0x74, 0x00, 4}};
        for (int[] c : cases) {
            Tds ack = Tds.tokens().token(0xAD, Tds.tokens().b(1, c[0], c[1], 0, 0).bvar("x").b(0, 0, 0, 0))
                    .done(0, 0, 0);
            ConnectionProperties props = Tds.props(Tds.serve(ack));
            TdsConnection connection = Tds.open(props);
            Tds.login(connection, props).login(null);
            assertEquals(c[2], connection.getTdsVersion());
        }
    }

    private static Tds routing(int port)
    {
        // ENVCHANGE type 20 with value length 5 + 2 * 9 = 23: protocol byte 0, two-byte port, the
        // nine-character host as a length-prefixed UTF-16 string (2 + 18 bytes), then an empty old
        // value.
        Tds body = Tds.tokens().b(20).u16(5 + 2 * 9).b(0).u16(port).usvar("127.0.0.1").u16(0);
        return Tds.tokens().token(0xAD, Tds.tokens().b(1, 0x74, 0, 0, 4).bvar("x").b(0, 0, 0, 0))
                .token(0xE3, body).done(0, 0, 0);
    }

    @Test
    public void routingLogsInToTheNamedServer() throws Exception
    {
        int second = Tds.serve(Tds.loginAck(), Tds.tokens().done(0x10, 197, 3));
        ConnectionProperties props = Tds.props(Tds.serve(routing(second)));
        TdsConnection connection = Tds.open(props);
        TdsLogin login = Tds.login(connection, props);
        login.login(null);
        // Routing rewrites portNumber, and the first server saw only the LOGIN7, then warning 7019
        // names the new port.
        assertEquals(Integer.toString(second), props.get("portNumber"));
        assertEquals(1, Tds.servers.get(0).received.size());
        assertEquals(16, Tds.servers.get(0).received.get(0)[0]);
        SQLWarning warning = connection.warnings.getWarnings();
        assertNotNull(warning);
        assertEquals(7019, warning.getErrorCode());
        assertTrue(warning.getMessage().contains(Integer.toString(second)));
        // the login's reader now reads the second server's stream, and the caller carries on there
        assertTrue(login.tdsReader != connection.getReader());
        // The writer's connection is the one to the second server, whose next reply is the DONE
        // with count 3.
        TdsConnection routed = login.tdsWriter.getConnection();
        int[] results = new int[1];
        Tds.request(routed).readResultTokens(results, routed.warnings);
        assertEquals(3, results[0]);
    }

    @Test
    public void failedRoutingGives7030With08001() throws Exception
    {
        int closed;
        // Binds a free port and closes it, so the routing target most likely has no listener,
        // giving 7030 with SQLState 08001 and a chained cause.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ConnectionProperties props = Tds.props(Tds.serve(routing(closed)));
        TdsConnection connection = Tds.open(props);
        try {
            Tds.login(connection, props).login(null);
            fail();
        } catch (SQLException e) {
            assertEquals(7030, e.getErrorCode());
            assertEquals("08001", e.getSQLState());
            assertNotNull(e.getNextException());
        }
    }
}
