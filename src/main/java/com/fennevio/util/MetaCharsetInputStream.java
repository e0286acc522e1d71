package com.fennevio.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Buffers input up to </head>. It then inserts or substitutes headContent1, strips single-line
 * title elements, and adds a utf-8 meta charset if none is present. Each byte maps to one char and
 * back through & 0xFF, so non-ASCII bytes pass through unchanged.
 */
public class MetaCharsetInputStream extends FilterInputStream {

    private final String headContent1;
    private StringBuilder buffer;
    private boolean headProcessed;
    private boolean headInserted1;
    private boolean headInsertMode;
    private StringBuilder buffer2;


    public MetaCharsetInputStream(InputStream inputStream, String headContent1) {
        this(inputStream, headContent1, true);
    }

    public MetaCharsetInputStream(InputStream inputStream, String headContent1, boolean headInsertMode) {
        super(inputStream);
        this.headContent1 = headContent1;
        this.buffer = new StringBuilder();
        this.buffer2 = new StringBuilder();
        this.headInsertMode = headInsertMode;
    }

    @Override
    public void close() throws IOException {
        super.close();
        in.close();
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        // Runs only on the first read. If the stream ends before both tags appear, the buffered
        // bytes are passed on unchanged.
        if (!headInserted1 && !headProcessed) {
            int headIndex1;
            int headIndex2;
            // buffer the input until the whole <head> section has been read
            do {
                int r = super.read();
                if (r == -1) {
                    headProcessed = true;
                    headInserted1 = buffer.length() > 0;
                    return headInserted1 ? read() : result;
                } else {
                    byte b = (byte) r;
                    buffer.append((char) (b & 0xFF));
                    // Lowercasing matches <HEAD> in any case. The whole buffer is rescanned for
                    // every byte.
                    headIndex1 = buffer.toString().toLowerCase().indexOf("<head>");
                    headIndex2 = buffer.toString().toLowerCase().indexOf("</head>");
                }
            } while (!(headIndex1 != -1 && headIndex2 != -1));

            if (headInsertMode) {
                // Insert mode puts headContent1 just before </head>. Otherwise the whole head
                // element, tags included, is replaced.
                buffer.insert(headIndex2, headContent1);
            } else {
                buffer.replace(headIndex1, headIndex2 + "</head>".length(), headContent1);
            }
            headInserted1 = true;
            headProcessed = true;
            String bufferString = buffer.toString();
            // Removes from <title to the last "/>" or "</title>" on that line, since "." does not
            // cross newlines.
            String bufferString1 = bufferString.replaceAll("(?i)<title.*(/>|</title>)", "");
            if (!Pattern.compile("(?i)<meta\\s+charset=").matcher(bufferString1).find()) {
                // In replace mode, this only has an effect if headContent1 itself contains <head>.
                bufferString1 = bufferString1.replaceAll("(?i)<head>", "<head><meta charset=\"utf-8\"/>");
            }
            buffer.setLength(0);
            buffer.append(bufferString1);
        }
        // headInserted1 stays true until the buffer drains, then reads pass straight through.
        if (headInserted1 && (buffer.length() > 0)) {
            char out = buffer.charAt(0);
            buffer.deleteCharAt(0);
            headInserted1 = (buffer.length() > 0);
            return (int) (out & 0xFF);
        } else {
            int out = super.read();
            return out;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }


    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (buffer == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || count < 0 || count > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (count == 0) {
            return 0;
        }

        int c = read();
        if (c == -1) {
            return -1;
        }
        buffer[offset] = (byte) c;

        int i = 1;
        try {
            for (; i < count; i++) {
                c = read();
                if (c == -1) {
                    break;
                }
                buffer[offset + i] = (byte) c;
            }
        } catch (IOException ee) {
        }
        return i;
    }
}
