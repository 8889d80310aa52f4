// Stand-in for SQL Server: a TCP server on 127.0.0.1 that answers each TDS message it receives
// with the next reply from a replies file; it knows nothing of SQL.
//
// Run: java stubs/SqlServerStandIn.java PORT REPLIES   (PORT 0 picks a free port)
// Replies file: pairs of hex digits (whitespace between pairs ignored), '#' starts a comment
// to the end of the line, and a line that is "--" separates one reply from the next.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

public class SqlServerStandIn implements Closeable
{
    /**
     * Replies are cut into packets of at most 4096 bytes whatever size the client negotiated,
     * while SQL Server uses the negotiated packet size.
     */
    private static final int MAX_PACKET = 4096;
    private static final int HEADER = 8;

    /** Each message received: byte 0 the packet type, then the payload. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    private final List<byte[]> replies;
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    public SqlServerStandIn(List<byte[]> replies)
    {
        this.replies = List.copyOf(replies);
    }

    public static List<byte[]> parseReplies(String text)
    {
        List<byte[]> result = new ArrayList<>();
        ByteArrayOutputStream current = new ByteArrayOutputStream();
        for (String line : text.split("\r?\n", -1)) {
            int hash = line.indexOf('#');
            String content = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (content.equals("--")) {
                result.add(current.toByteArray());
                current.reset();
                continue;
            }
            for (String token : content.split("\\s+")) {
                current.writeBytes(HexFormat.of().parseHex(token)); // rejects odd counts and non-hex
            }
        }
        result.add(current.toByteArray());
        return result;
    }

    public int start(int port) throws IOException
    {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private void acceptLoop()
    {
        try {
            while (true) {
                Socket socket = server.accept();
                synchronized (open) {
                    if (server.isClosed()) {
                        closeQuietly(socket);
                        return;
                    }
                    open.add(socket);
                }
                Thread worker = new Thread(() -> serve(socket), "stand-in-connection");
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException e) {
            // server socket closed
        }
    }

    private void serve(Socket socket)
    {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            for (int next = 0; ; next++) {
                byte[] message = readMessage(in);
                if (message == null) {
                    return; // client closed
                }
                System.out.println("message type " + (message[0] & 0xFF) + ", length " + (message.length - 1));
                received.add(message);
                // When replies run out, the connection is closed after the message is recorded;
                // SQL Server answers every request and keeps the session open.
                if (next >= replies.size()) {
                    return; // replies ran out
                }
                // The reply is sent whatever the message held, login and attention included, while
                // SQL Server parses each request and answers it accordingly.
                out.write(packets(replies.get(next)));
                out.flush();
            }
        } catch (IOException e) {
            // connection reset or closed by close(): nothing more to do
        } finally {
            open.remove(socket);
        }
    }

    /** Reads packets up to the end-of-message bit; null at end of stream. */
    private static byte[] readMessage(InputStream in) throws IOException
    {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            byte[] header = in.readNBytes(HEADER);
            if (header.length < HEADER) {
                return null;
            }
            if (message.size() == 0) {
                message.write(header[0]);
            }
            int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            if (length < HEADER) {
                throw new IOException("bad packet length " + length);
            }
            byte[] body = in.readNBytes(length - HEADER);
            if (body.length < length - HEADER) {
                return null;
            }
            message.write(body);
            if ((header[1] & 0x01) != 0) {
                return message.toByteArray();
            }
        }
    }

    /** One message of type 4 in packets of at most 4096 bytes, header included. */
    private static byte[] packets(byte[] reply)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        int packetId = 1;
        do {
            int size = Math.min(MAX_PACKET - HEADER, reply.length - offset);
            boolean last = offset + size == reply.length;
            int length = size + HEADER;
            // The SPID bytes are always 0 here; SQL Server puts the session's process id there.
            out.writeBytes(new byte[] {4, (byte) (last ? 1 : 0), (byte) (length >> 8), (byte) length,
                0, 0, (byte) packetId++, 0});
            out.write(reply, offset, size);
            offset += size;
        } while (offset < reply.length);
        return out.toByteArray();
    }

    @Override
    public void close()
    {
        synchronized (open) {
            closeQuietly(server);
            open.forEach(SqlServerStandIn::closeQuietly);
        }
    }

    private static void closeQuietly(Closeable closeable)
    {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception
    {
        SqlServerStandIn standIn = new SqlServerStandIn(parseReplies(Files.readString(Path.of(args[1]))));
        int port = standIn.start(Integer.parseInt(args[0]));
        System.out.println("listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
