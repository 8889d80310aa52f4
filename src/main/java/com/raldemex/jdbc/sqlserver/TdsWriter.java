/*
 * Frames each message as TDS packets: an 8-byte header (type, status, big-endian length, packet
 * id) followed by at most packetSize - 8 bytes of payload. sendRequest puts ALL_HEADERS in front
 * on TDS 7.2 and later. Both paths then go through send, which flushes the buffered stream and
 * moves the shared TdsDataReader on to the response. Failures of any kind come back as
 * SQLExceptions from the connection's ExceptionFactory.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.jdbc.sqlserver.tds.TdsConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

// Sends TDS messages to the server, split into packets of the packet size.
public class TdsWriter
{
    private final TdsConnection connection;

    private final OutputStream out;

    private final TdsDataReader reader;

    private int packetSize;

    // The transaction descriptor that requests carry in ALL_HEADERS on TDS 7.2 and later.
    private long transactionId;

    public TdsWriter(TdsConnection connection, OutputStream out, TdsDataReader reader, int packetSize)
    {
        this.connection = connection;
        this.out = out;
        this.reader = reader;
        setPacketSize(packetSize);
    }

    // The connection this writer sends on: after a routing change, the login's writer is the routed
    // connection's, which the caller carries on with.
    public TdsConnection getConnection()
    {
        return connection;
    }

    public void setTransactionId(long transactionId)
    {
        this.transactionId = transactionId;
    }

    // 0 (the server's size) sends in packets of the TDS default, 4096 bytes, until the server
    // sets one.
    public void setPacketSize(int packetSize)
    {
        // Sizes of 8 or less also fall back, not only 0, because the 8-byte header must leave room
        // for payload.
        this.packetSize = packetSize > 8 ? packetSize : 4096;
    }

    // Send one message. Its response becomes the reader's next message, except for an attention
    // (type 6), whose answer follows the response being read.
    public void send(int type, byte[] data) throws SQLException
    {
        try {
            int off = 0;
            int packetId = 1;
            byte[] packet = new byte[packetSize];
            // The do-while sends empty data as one 8-byte packet marked last. Example: 10000 bytes
            // at packetSize 4096 go as payloads of 4088, 4088 and 1824.
            do {
                int n = Math.min(data.length - off, packetSize - 8);
                boolean last = off + n == data.length;
                packet[0] = (byte) type;
                // Status 1 marks the last packet of the message; the earlier packets carry 0.
                packet[1] = (byte) (last ? 1 : 0);
                packet[2] = (byte) ((n + 8) >> 8);
                packet[3] = (byte) (n + 8);
                packet[4] = 0;
                packet[5] = 0;
                // Packet ids start at 1 for each message, and the byte cast wraps them to 0 after
                // 255.
                packet[6] = (byte) packetId++;
                packet[7] = 0;
                System.arraycopy(data, off, packet, 8, n);
                out.write(packet, 0, n + 8);
                off += n;
            } while (off < data.length);
            out.flush();
            if (type != 6) {
                reader.nextMessage();
            }
        } catch (Exception e) {
            throw connection.exceptions.wrap(e);
        }
    }

    // Send a request (SQL batch, RPC): on TDS 7.2 and later it starts with ALL_HEADERS holding
    // the transaction descriptor and an outstanding request count of 1.
    public void sendRequest(int type, byte[] body) throws SQLException
    {
        // Versions 1 and 2 (TDS 7.0 and 7.1) send the body as it is.
        if (connection.getTdsVersion() <= 2) {
            send(type, body);
            return;
        }
        // The 22 bytes are a 4-byte total length, then one 18-byte header: its length, type 2
        // (transaction descriptor), the descriptor little-endian at 10..17 and the request count
        // at 18..21. The zero bytes between are the high bytes of these little-endian integers.
        byte[] data = new byte[22 + body.length];
        data[0] = 22;
        data[4] = 18;
        data[8] = 2;
        for (int i = 0; i < 8; i++) {
            data[10 + i] = (byte) (transactionId >> (8 * i));
        }
        data[18] = 1;
        System.arraycopy(body, 0, data, 22, body.length);
        send(type, data);
    }
}
