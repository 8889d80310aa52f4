/*
 * Builds the LOGIN7 message in two parts: a 94-byte fixed block of little-endian integers and
 * offset/length pairs, and a UTF-16LE variable block those pairs point into. It sends the message
 * as packet type 16. The reply is read through the inherited token loop: handleResult runs
 * readUntilState(1), and dispatchToken takes LOGINACK and leaves every other token to
 * TdsTokenReader. LOGINACK stores the server's version on the connection, so getTdsVersion
 * reflects it only once login has read that token.
 */
package com.raldemex.jdbc.sqlserver.tds;

import com.raldemex.jdbc.sqlserver.CancelRequest;
import com.raldemex.jdbc.sqlserver.TdsDataReader;
import com.raldemex.jdbc.sqlserver.TdsWriter;
import com.raldemex.jdbc.sqlserverbase.ConnectionProperties;
import com.raldemex.jdbc.sqlserverbase.WarningHandler;
import com.raldemex.sqlserverutil.UtilException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

// Logs in with LOGIN7 (SQL Server authentication, TDS 7.4 asked for) and reads the server's
// answer through the token reader's own handling.
public class TdsLogin extends TdsTokenReader
{
    private final WarningHandler handler;

    private final ConnectionProperties loginSettings;

    private final String databaseName;

    private final String applicationName;

    private final String programID;

    private final String netAddress;

    private final String wsid;

    private final ConnectionProperties props;

    public TdsLogin(TdsConnection connection, TdsDataReader reader, TdsWriter writer, WarningHandler handler,
            ConnectionProperties loginSettings, String databaseName, String applicationName, String programID,
            String netAddress, String wsid, ConnectionProperties props)
    {
        super(connection, reader, writer, 0);
        this.handler = handler;
        this.loginSettings = loginSettings;
        this.databaseName = databaseName;
        this.applicationName = applicationName;
        this.programID = programID;
        this.netAddress = netAddress;
        this.wsid = wsid;
        this.props = props;
    }

    // Send LOGIN7, with newPassword (or null) as the password to change to, and read the answer:
    // a refused login throws the server's error.
    public void login(String newPassword) throws SQLException
    {
        // The order follows the LOGIN7 offset table from byte 36: host, user, password,
        // application, server, unused extension, library, language, database. A null entry gets
        // its offset with length 0.
        String[] values = {wsid, props.get("user"), null, applicationName, loginSettings.get("serverName"), null,
            programID, null, databaseName};
        ByteArrayOutputStream variable = new ByteArrayOutputStream();
        byte[] fixed = new byte[94];
        int offset = 94;
        for (int i = 0; i < values.length; i++) {
            // The password comes from loginSettings, as an empty array when none was set, so it is
            // written as an empty field.
            byte[] b = i == 2 ? obfuscate(new String(loginSettings.getPassword()))
                    : values[i] == null ? new byte[0] : values[i].getBytes(StandardCharsets.UTF_16LE);
            putShort(fixed, 36 + 4 * i, offset);
            // Lengths count UTF-16 units, so the byte count is halved: a 5-letter user is 10
            // bytes, length 5. Each offset grows by the bytes of the field before it.
            putShort(fixed, 38 + 4 * i, b.length / 2);
            variable.write(b, 0, b.length);
            offset += b.length;
        }
        // ClientID: the 6-byte network address given as 12 hex digits.
        if (netAddress != null && netAddress.length() == 12) {
            // An address of any other length, or null, leaves the ClientID at bytes 72..77 all
            // zero.
            for (int i = 0; i < 6; i++) {
                fixed[72 + i] = (byte) Integer.parseInt(netAddress.substring(2 * i, 2 * i + 2), 16);
            }
        }
        // The empty SSPI and attach file fields, then the password to change to.
        putShort(fixed, 78, offset);
        // The length words at 80 and 84 stay 0, so the SSPI and attach-file fields point at the
        // change-password data with nothing to read.
        putShort(fixed, 82, offset);
        byte[] change = newPassword == null ? new byte[0] : obfuscate(newPassword);
        putShort(fixed, 86, offset);
        putShort(fixed, 88, change.length / 2);
        variable.write(change, 0, change.length);
        // This is the total message length, with the fixed part included.
        putInt(fixed, 0, 94 + variable.size());
        // TDS version 7.4 asked for; bytes 12..15, the client program version, stay 0.
        putInt(fixed, 4, 0x74000004);
        putInt(fixed, 8, Integer.parseInt(loginSettings.get("packetSize")));
        putInt(fixed, 16, (int) ProcessHandle.current().pid());
        // Warn on database and language changes, make a failed initial database fatal, ODBC.
        fixed[24] = (byte) 0xe0;
        fixed[25] = 3;
        // Bit 0 of OptionFlags3 tells the server to change the password to the value of the change
        // field.
        fixed[27] = (byte) (newPassword == null ? 0 : 1);
        // ClientLCID is at byte 32; the time zone at 28 stays 0.
        putInt(fixed, 32, 0x0409);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(fixed, 0, 94);
        message.write(variable.toByteArray(), 0, variable.size());
        // send also moves the reader on to the reply that dispatchResult reads.
        tdsWriter.send(16, message.toByteArray());
        dispatchResult(null, handler);
    }

    // Reads the answer to the login.
    protected void handleResult(CancelRequest request) throws SQLException
    {
        readUntilState(1, handler);
    }

    // LOGINACK sets the TDS version the server speaks; every other token is the reader's.
    protected boolean dispatchToken(byte token, WarningHandler handler) throws SQLException
    {
        if (token != -83) {
            return super.dispatchToken(token, handler);
        }
        try {
            // LOGINACK's two-byte length counts everything after it: the interface byte, four
            // version bytes, the program name and the program version. After the three bytes read
            // here, length - 3 are skipped.
            int length = tdsReader.readUnsignedShort();
            tdsReader.readByte();
            // The version is big-endian: 0x74000004 is 7.4. Older servers send 7.0 and 7.1 as
            // 0x07000000 and 0x07010000.
            int major = tdsReader.readUnsignedByte();
            int minor = tdsReader.readUnsignedByte();
            // Example: 07 01 becomes 0x71 and maps to 2; 0x72 maps to 3; 0x73 and 0x74 both map to
            // 4.
            if (major == 7) {
                major = 0x70 + minor;
            }
            connection.setTdsVersion(major >= 0x73 ? 4 : major - 0x6f);
            tdsReader.skip(length - 3);
            return true;
        } catch (UtilException e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // TDS hides the password: each byte's halves are swapped and the result XORed with 0xA5.
    private static byte[] obfuscate(String password)
    {
        // Example: 'a' is 61 00 in UTF-16LE; 0x61 swaps to 0x16 and XORs to 0xB3, and 0x00 becomes
        // 0xA5.
        byte[] b = password.getBytes(StandardCharsets.UTF_16LE);
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (((b[i] & 0x0f) << 4 | (b[i] & 0xf0) >> 4) ^ 0xa5);
        }
        return b;
    }

    private static void putShort(byte[] b, int at, int value)
    {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    /**
     * Both helpers write low byte first, so putInt with 0x74000004 writes 04 00 00 74.
     */
    private static void putInt(byte[] b, int at, int value)
    {
        putShort(b, at, value);
        putShort(b, at + 2, value >> 16);
    }
}
