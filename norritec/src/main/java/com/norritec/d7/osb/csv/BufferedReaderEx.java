package com.norritec.d7.osb.csv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Line reader that reads the bytes of its stream itself, so that it knows exactly how many bytes
 * it has read ahead of the lines handed out (see {@link #getOffset()}) and can move to a byte
 * position given earlier.
 */
public class BufferedReaderEx {

    private static final int BUFFER_SIZE = 8192;

    private final InputStream input;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    /** Next byte to hand out, and end of the valid bytes, in the buffer */
    private int pos = 0;
    private int len = 0;
    /** Bytes read from the stream so far */
    private long streamPosition = 0;

    public BufferedReaderEx(InputStream input) {
        this.input = input;
    }

    /**
     * Reads one line, without its "\n", "\r\n" or "\r".
     * 
     * @return the line, or null at the end of the stream
     * @throws IOException
     */
    public String readLine() throws IOException {
        // An empty stream gives null at once. A last line without a line ending is still returned,
        // and a trailing newline adds no empty line.
        if (!fill()) {
            return null;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        while (fill()) {
            byte b = buffer[pos++];
            if (b == '\n') {
                break;
            }
            if (b == '\r') {
                // A "\r" at the end of a buffer triggers a refill before the check, so a "\r\n"
                // split across two reads is still one line ending.
                if (fill() && buffer[pos] == '\n') {
                    pos++;
                }
                break;
            }
            line.write(b);
        }
        return line.toString();
    }

    /**
     * @return the bytes read from the stream but not yet handed out
     */
    public long getOffset() {
        return len - pos;
    }

    /**
     * Moves forward so that the next line starts at the given absolute byte position of the stream.
     * 
     * @param position
     *            a position at or after the current one
     * @throws IOException
     */
    public void goTo(long position) throws IOException {
        // Example: 8192 bytes read with 100 handed out gives position 100, so goTo(150) skips 50.
        // An earlier position does nothing.
        long toSkip = position - (streamPosition - getOffset());
        while (toSkip > 0 && fill()) {
            int step = (int) Math.min(toSkip, len - pos);
            pos += step;
            toSkip -= step;
        }
    }

    /**
     * @return false when no byte is left, else true with at least one byte in the buffer
     */
    private boolean fill() throws IOException {
        if (pos < len) {
            return true;
        }
        int n = input.read(buffer, 0, buffer.length);
        pos = 0;
        len = Math.max(n, 0);
        if (n > 0) {
            streamPosition += n;
        }
        return n > 0;
    }
}
