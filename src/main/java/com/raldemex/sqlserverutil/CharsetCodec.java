package com.raldemex.sqlserverutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Decodes text sent in a given charset.
public class CharsetCodec
{
    // The encoding of the streams that decode returns.
    public static final Charset DECODED = StandardCharsets.UTF_8;

    public final Charset charset;

    public CharsetCodec(Charset charset)
    {
        this.charset = charset;
    }

    public String decode(byte[] b, int off, int len)
    {
        return new String(b, off, len, charset);
    }

    // Reads in to its end and returns the same text encoded in DECODED; length is only a hint.
    public InputStream decode(InputStream in, int length) throws IOException
    {
        return new ByteArrayInputStream(new String(in.readAllBytes(), charset).getBytes(DECODED));
    }
}
