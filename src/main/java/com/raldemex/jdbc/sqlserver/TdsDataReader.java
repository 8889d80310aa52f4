/*
 * Reassembles a TDS message from packets into one growing buffer and serves integers, floats,
 * strings and raw bytes from it, fetching more packets only as reads need them. Bytes can be
 * pushed back onto a stack that every read takes from first, which lets the token parser look
 * ahead and give bytes back. nextToken and peekTokenIn track the position within the current
 * token, while finishMessage and nextMessage drop unread bytes and move on between messages. The
 * volatile open flag, with ended and acquireLock, lets another thread wait until the current
 * message has been read to its end.
 */
package com.raldemex.jdbc.sqlserver;

import com.raldemex.sqlserverutil.CharsetCodec;
import com.raldemex.sqlserverutil.UtilException;

import java.io.IOException;
import java.io.InputStream;

// Reads one TDS message at a time from the server: packets of an 8-byte header and a body, the
// last packet of a message marked by status bit 0x01. All integers are little-endian.
public class TdsDataReader
{
    // Decodes the text that readString reads.
    public CharsetCodec codec;

    /**
     * The codec given at construction; beginDrain puts codec back to it.
     */
    private final CharsetCodec defaultCodec;

    private final InputStream in;

    /**
     * Milliseconds acquireLock waits; 0 or less waits with no limit.
     */
    private final int lockTimeout;

    /**
     * Reused for every packet. Bytes 2 and 3 hold the packet length high byte first, unlike the
     * body's integers, and byte 1 holds the status.
     */
    private final byte[] header = new byte[8];

    // The received, not yet read bytes of the current message are data[pos..limit).
    private byte[] data = new byte[8192];

    private int pos;

    private int limit;

    // True once the last packet of the current message has been received. It starts true: no
    // message is due until a request is sent or nextMessage is called.
    private boolean lastPacket = true;

    // Bytes given back by unreadByte and unreadShort; the top of the stack is read first.
    private byte[] stack = new byte[16];

    private int stackSize;

    // Bytes read since the start of the token that nextToken last returned, the token included.
    private int sinceToken;

    // True while a message is due or being read; acquireLock waits for it to end.
    private volatile boolean open;

    public TdsDataReader(InputStream in, CharsetCodec codec, int lockTimeoutMillis)
    {
        this.in = in;
        this.codec = codec;
        defaultCodec = codec;
        lockTimeout = lockTimeoutMillis;
    }

    // Receive the next packet of the current message and append its body to data.
    private void readPacket() throws UtilException
    {
        try {
            readFully(header, 0, 8);
            // The length field counts the header itself, so a field of 4104 carries 4096 body
            // bytes. A field below 8 is rejected with UtilException 1001.
            int length = ((header[2] & 0xff) << 8 | header[3] & 0xff) - 8;
            if (length < 0) {
                throw new UtilException(1001, true);
            }
            // Moves the unread bytes to the front before appending, so bytes already read are
            // dropped and the buffer grows only when unread bytes plus the new body exceed it.
            if (pos > 0) {
                System.arraycopy(data, pos, data, 0, limit - pos);
                limit -= pos;
                pos = 0;
            }
            if (limit + length > data.length) {
                // Grows to double the size or to exactly what is needed, whichever is larger. For
                // example, an 8192-byte buffer with 8000 bytes unread and a 4096-byte body becomes
                // 16384 bytes.
                byte[] grown = new byte[Math.max(data.length * 2, limit + length)];
                System.arraycopy(data, 0, grown, 0, limit);
                data = grown;
            }
            readFully(data, limit, length);
            limit += length;
            // lastPacket follows the packet just read, so fill asks for no further packet once the
            // message's final packet is in.
            lastPacket = (header[1] & 1) != 0;
        } catch (IOException e) {
            // An I/O failure becomes UtilException 1001 with the IOException as its cause, the
            // same code used for a short or malformed packet.
            UtilException failure = new UtilException(1001, true);
            failure.initCause(e);
            throw failure;
        }
    }

    private void readFully(byte[] b, int off, int len) throws IOException, UtilException
    {
        // InputStream.read may return fewer bytes than asked, so this loops; -1 before len bytes
        // arrive throws UtilException 1001.
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new UtilException(1001, true);
            }
            off += n;
            len -= n;
        }
    }

    // Make at least n bytes of the message available in data; false if the message ends first.
    private boolean fill(int n) throws UtilException
    {
        // Reads whole packets until n bytes are unread. It never crosses into the next message,
        // because it stops once the last packet is in and returns false if n bytes are still
        // missing.
        while (limit - pos < n) {
            if (lastPacket) {
                return false;
            }
            readPacket();
        }
        return true;
    }

    private int next() throws UtilException
    {
        // Every byte counts toward sinceToken, whether it comes from the pushed-back stack or from
        // data.
        sinceToken++;
        if (stackSize > 0) {
            return stack[--stackSize] & 0xff;
        }
        if (!fill(1)) {
            throw new UtilException(1001, true);
        }
        return data[pos++] & 0xff;
    }

    public byte readByte() throws UtilException
    {
        return (byte) next();
    }

    public short readUnsignedByte() throws UtilException
    {
        return (short) next();
    }

    public short readShort() throws UtilException
    {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws UtilException
    {
        // Low byte first, because Java evaluates the left next() first: bytes 0x34 then 0x12 give
        // 0x1234.
        return next() | next() << 8;
    }

    public int readInt() throws UtilException
    {
        // Two shorts, low half first. The result may be negative; readUnsignedInt masks it back
        // into 0 to 4294967295.
        return readUnsignedShort() | readUnsignedShort() << 16;
    }

    public long readUnsignedInt() throws UtilException
    {
        return readInt() & 0xffffffffL;
    }

    public long readLong() throws UtilException
    {
        // The low word is masked as unsigned before the OR, because a sign-extended low word of
        // 0xFFFFFFFF would overwrite every bit of the high word.
        return readUnsignedInt() | (long) readInt() << 32;
    }

    public float readFloat() throws UtilException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws UtilException
    {
        return Double.longBitsToDouble(readLong());
    }

    // Read exactly len bytes into b (a null b passes over them); returns len.
    public int readBytes(byte[] b, int off, int len) throws UtilException
    {
        int done = 0;
        // Pushed-back bytes come first, popped from the top of the stack; buffered bytes are then
        // copied one run at a time.
        while (done < len && stackSize > 0) {
            stackSize--;
            if (b != null) {
                b[off + done] = stack[stackSize];
            }
            done++;
        }
        while (done < len) {
            // A packet is fetched only once the buffer is empty. If the message ends before len
            // bytes, UtilException 1001 is thrown.
            if (pos == limit && !fill(1)) {
                throw new UtilException(1001, true);
            }
            int n = Math.min(len - done, limit - pos);
            if (b != null) {
                System.arraycopy(data, pos, b, off + done, n);
            }
            pos += n;
            done += n;
        }
        // sinceToken grows by len here, since these bytes bypass next().
        sinceToken += len;
        return len;
    }

    public String readString(int byteLength) throws UtilException
    {
        byte[] b = new byte[byteLength];
        readBytes(b, 0, byteLength);
        // Decodes with the current codec, which may have been replaced since construction and
        // which beginDrain resets.
        return codec.decode(b, 0, byteLength);
    }

    public void skip(int n) throws UtilException
    {
        readBytes(null, 0, n);
    }

    public void unreadByte(byte b)
    {
        // The stack doubles when it is full, so pushing back has no fixed limit. sinceToken drops
        // by one, as if the byte had not been read.
        if (stackSize == stack.length) {
            byte[] grown = new byte[stackSize * 2];
            System.arraycopy(stack, 0, grown, 0, stackSize);
            stack = grown;
        }
        stack[stackSize++] = b;
        sinceToken--;
    }

    // Give back a 2-byte value, so the next readUnsignedShort returns it.
    public void unreadShort(int value)
    {
        // The high byte is pushed first so that the low byte sits on top and comes out first:
        // unreadShort(0x1234) pushes 0x12, then 0x34.
        unreadByte((byte) (value >> 8));
        unreadByte((byte) value);
    }

    // The next byte of the message, or 0 at its end without waiting for another message.
    public byte nextToken() throws UtilException
    {
        byte token;
        if (stackSize > 0) {
            token = stack[--stackSize];
        } else if (fill(1)) {
            token = data[pos++];
        } else {
            ended();
            return 0;
        }
        // sinceToken restarts at 1, counting the token byte itself.
        sinceToken = 1;
        return token;
    }

    // Whether the byte at position n of the token that nextToken last returned (1 is the token
    // byte itself) is one of tokens. False past the end of the message.
    public boolean peekTokenIn(int n, byte[] tokens) throws UtilException
    {
        // ahead is the number of unread bytes before position n. Just after nextToken, sinceToken
        // is 1, so n = 2 gives ahead 0, the next unread byte. A position already read gives a
        // negative ahead and returns false.
        int ahead = n - sinceToken - 1;
        byte b;
        if (ahead < 0) {
            return false;
        }
        // Pushed-back bytes are next in line, top of the stack first. Beyond them it looks into
        // data, reading more packets if needed, and consumes nothing.
        if (ahead < stackSize) {
            b = stack[stackSize - 1 - ahead];
        } else {
            ahead -= stackSize;
            if (!fill(ahead + 1)) {
                return false;
            }
            b = data[pos + ahead];
        }
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] == b) {
                return true;
            }
        }
        return false;
    }

    // Read and drop the rest of the current message.
    public void finishMessage() throws UtilException
    {
        // Drops the pushed-back and buffered bytes, then reads and discards each remaining packet.
        // Setting pos to limit after each packet marks its body as consumed, so the buffer never
        // grows while discarding.
        stackSize = 0;
        pos = 0;
        limit = 0;
        while (!lastPacket) {
            readPacket();
            pos = limit;
        }
        pos = 0;
        limit = 0;
        ended();
    }

    // Drop the rest of the current message; reading goes on with the next one the server sends.
    public void nextMessage() throws UtilException
    {
        finishMessage();
        // lastPacket false makes the next read wait for a packet of the new message, and open true
        // makes acquireLock wait until that message has been read to its end.
        lastPacket = false;
        open = true;
    }

    // A drain reads tokens whatever a failed value read left behind: text is decoded with the
    // default codec again.
    public void beginDrain()
    {
        codec = defaultCodec;
    }

    /**
     * Synchronized so that notifyAll can wake threads waiting in acquireLock on this same object.
     */
    private synchronized void ended()
    {
        open = false;
        notifyAll();
    }

    // Wait until the message being read is finished; false if it was not within the lock timeout.
    public synchronized boolean acquireLock() throws InterruptedException
    {
        // The deadline is fixed before the loop, so wakeups that still find open true do not
        // extend the wait. With a 5000 ms timeout, a wakeup after 3000 ms waits at most 2000 ms
        // more.
        long end = System.currentTimeMillis() + lockTimeout;
        while (open) {
            long left = end - System.currentTimeMillis();
            if (lockTimeout > 0 && left <= 0) {
                return false;
            }
            wait(lockTimeout > 0 ? left : 0);
        }
        return true;
    }

    // The next length data bytes as a stream; chunked reads a PLP value's chunks (a 4-byte length
    // each, a zero length at the end) and leaves the lengths out.
    public InputStream openStream(final int length, final boolean chunked)
    {
        return new InputStream()
        {
            // A plain stream starts with its whole length left and done set. A chunked stream
            // starts empty and reads a chunk length on its first read.
            private int left = chunked ? 0 : length;

            private boolean done = !chunked;

            public int read() throws IOException
            {
                // Built on the array read; returns -1 at the end, or the byte as 0 to 255.
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                try {
                    // When the current chunk is used up, the next 4-byte length is read, and a
                    // length of 0 ends the stream. A plain stream ends once its length is used up.
                    while (left == 0) {
                        if (done) {
                            return -1;
                        }
                        left = readInt();
                        done = left == 0;
                    }
                    // Returns at most what is left of the current chunk, so a read may return
                    // fewer bytes than asked. If the message ends first, readBytes fails and the
                    // failure surfaces as an IOException.
                    int n = Math.min(len, left);
                    readBytes(b, off, n);
                    left -= n;
                    return n;
                } catch (UtilException e) {
                    throw new IOException(e);
                }
            }
        };
    }
}
