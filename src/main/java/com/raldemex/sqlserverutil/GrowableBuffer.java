/*
 * Keeps written bytes in one array that grows on demand; length tracks the highest end written so
 * far, and getData returns a copy trimmed to it.
 */
package com.raldemex.sqlserverutil;

import java.util.Arrays;

// A byte buffer that grows as bytes are written into it at any offset.
public class GrowableBuffer
{
    private static final int MAX_SIZE = Integer.MAX_VALUE - 8;

    public boolean empty = true;
    private final int initialSize;
    private byte[] data;
    private int length;

    public GrowableBuffer(int initialSize)
    {
        this.initialSize = initialSize;
        data = new byte[initialSize];
    }

    public int write(long offset, byte[] src, int off, int len) throws UtilException
    {
        long end = offset + len;
        if (end > MAX_SIZE) {
            throw new UtilException(1002, false);
        }
        // The new size is the larger of end and twice the old size, capped at MAX_SIZE: with 16
        // bytes held, a write ending at 20 gives 32.
        if (end > data.length) {
            // at least double, so repeated small writes stay cheap
            data = Arrays.copyOf(data, (int) Math.max(end, Math.min(2L * data.length, MAX_SIZE)));
        }
        System.arraycopy(src, off, data, (int) offset, len);
        length = Math.max(length, (int) end);
        empty = false;
        return len;
    }

    public void reset(int factor)
    {
        length = 0;
        empty = true;
        // Shrinks back to initialSize only when the array has grown past factor times it, e.g.
        // initial 16, factor 4, 128 bytes held.
        if (data.length > (long) factor * initialSize) {
            data = new byte[initialSize];
        }
    }

    public byte[] getData()
    {
        return Arrays.copyOf(data, length);
    }
}
