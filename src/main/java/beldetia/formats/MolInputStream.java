package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Line reader over a byte stream that keeps a file pointer. The pointer counts the bytes read
 * since the last mark, or since the start when no mark has been set, so that a reader can
 * return to a position with reset() followed by skip(position).
 */
public class MolInputStream extends BufferedInputStream {

    private long filePointer = 0;

    public MolInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads one line without its terminator ("\n", "\r\n" or "\r"); returns null at the end of
     * the stream.
     */
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c = read();
        if (c == -1)
            return null;
        while (c != -1 && c != '\n' && c != '\r') {
            line.append((char) c);
            c = read();
        }
        if (c == '\r') {
            c = read();
            if (c != -1 && c != '\n') {
                pos--; // the byte after a lone '\r' still lies in the buffer: give it back
                filePointer--;
            }
        }
        return line.toString();
    }

    public long getFilePointer() {
        return filePointer;
    }

    public synchronized int read() throws IOException {
        int c = super.read();
        if (c != -1)
            filePointer++;
        return c;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
            filePointer += n;
        return n;
    }

    /** Skips n bytes, or up to the end of the stream. */
    public synchronized long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long s = super.skip(n - skipped);
            if (s <= 0) {
                if (super.read() == -1)
                    break;
                s = 1;
            }
            skipped += s;
        }
        filePointer += skipped;
        return skipped;
    }

    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        filePointer = 0;
    }

    public synchronized void reset() throws IOException {
        super.reset();
        filePointer = 0;
    }
}
