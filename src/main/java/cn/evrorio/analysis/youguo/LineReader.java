/*
 * Reads lines of text from an InputStream through its own byte buffer, and decodes each line with
 * the one charset that CharsetHolder allows. readLine first scans the bytes already buffered for a
 * newline. When a line runs past the end of the buffer, it copies the pieces into a growing
 * ByteArrayOutputStream while refilling. A trailing carriage return is dropped on both paths, so
 * LF and CRLF endings give the same text. readLine and close both lock on the input stream, and a
 * null buffer marks the reader as closed.
 */
package cn.evrorio.analysis.youguo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class LineReader implements Closeable {

    private final InputStream in;
    private final Charset charset;

    /**
     * Set to null by close; readLine checks this to refuse reads after closing.
     */
    private byte[] buffer;

    /**
     * bufferPos is the next unread byte and bufferEnd is one past the last valid byte; bufferEnd
     * is set to -1 just before a refill in the spanning-line loop, which is the state isEof
     * reports.
     */
    private int bufferPos;
    private int bufferEnd;

    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            throw new NullPointerException();
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }

        // Only CharsetHolder.charset is accepted, so every decode below goes through that one
        // charset's name.
        if (!charset.equals(CharsetHolder.charset)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.in = in;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    @Override
    public void close() throws IOException {
        synchronized (in) {
            if (buffer != null) {
                buffer = null;
                in.close();
            }
        }
    }

    public String readLine() throws IOException {
        synchronized (in) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            // At end of stream here fillBuffer throws EOFException without setting bufferEnd to
            // -1, so isEof stays false on this path.
            if (bufferPos >= bufferEnd) {
                fillBuffer();
            }

            for (int i = bufferPos; i != bufferEnd; ++i) {
                if (buffer[i] == '\n') {
                    // Worked example: buffered bytes "ab\r\ncd\n" give "ab" with bufferPos moved
                    // to 4, then "cd"; a bare "\n" at bufferPos gives an empty string because the
                    // i != bufferPos guard avoids reading before the line start.
                    int pos = (i != bufferPos && buffer[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buffer, bufferPos, pos - bufferPos, charset.name());
                    bufferPos = i + 1;
                    return res;
                }
            }

            // The line crosses the buffer end, so its bytes are collected here with 80 bytes of
            // extra room; the overridden toString strips one trailing '\r', which also covers a
            // '\r' that ended one chunk when the '\n' starts the next.
            ByteArrayOutputStream out = new ByteArrayOutputStream(bufferEnd - bufferPos + 80) {
                @Override
                public String toString() {
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };

            while (true) {
                out.write(buffer, bufferPos, bufferEnd - bufferPos);
                // If the stream ends during this refill, EOFException propagates with bufferEnd
                // left at -1, so the bytes gathered for an unterminated last line are not returned
                // and isEof becomes true.
                bufferEnd = -1;
                fillBuffer();

                for (int i = bufferPos; i != bufferEnd; ++i) {
                    if (buffer[i] == '\n') {
                        if (i != bufferPos) {
                            out.write(buffer, bufferPos, i - bufferPos);
                        }
                        bufferPos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    public boolean isEof() {
        return bufferEnd == -1;
    }

    /**
     * Each refill overwrites the buffer from offset 0, because all earlier bytes have already been
     * consumed or copied out; end of stream is thrown as EOFException rather than returned.
     */
    private void fillBuffer() throws IOException {
        int result = in.read(buffer, 0, buffer.length);
        if (result == -1) {
            throw new EOFException();
        }
        bufferPos = 0;
        bufferEnd = result;
    }
}
