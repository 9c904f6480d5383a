/*
 * Counts the bytes written to it and discards them, so an output's size can be measured without
 * keeping it; getCount returns the running total.
 */
package app.encoding;

import java.io.OutputStream;

final class ByteCounter extends OutputStream {
    private long count = 0;

    @Override
    public void write(int b) {
        count += 1;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // The off + len < 0 test catches int overflow, e.g. off 1 with len Integer.MAX_VALUE.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        count += len;
    }

    long getCount() {
        return count;
    }
}
