package com.fennevio.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Buffers input up to </head>. It then inserts or substitutes headContent, strips single-line
 * title elements, and adds a utf-8 meta charset if none is present. Each byte maps to one char and
 * back through & 0xFF, so non-ASCII bytes pass through unchanged.
 */
public class MetaCharsetInputStream extends FilterInputStream {

    private final String headContent;
    private StringBuilder buffer;
    private boolean headProcessed;
    private boolean bufferPending;
    private boolean headInsertMode;


    public MetaCharsetInputStream(InputStream inputStream, String headContent) {
        this(inputStream, headContent, true);
    }

    public MetaCharsetInputStream(InputStream inputStream, String headContent, boolean headInsertMode) {
        super(inputStream);
        this.headContent = headContent;
        this.buffer = new StringBuilder();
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
        if (!bufferPending && !headProcessed) {
            int headStart;
            int headEnd;
            // buffer the input until the whole <head> section has been read
            do {
                int r = super.read();
                if (r == -1) {
                    headProcessed = true;
                    bufferPending = buffer.length() > 0;
                    return bufferPending ? read() : result;
                } else {
                    buffer.append((char) r);
                    // Lowercasing matches <HEAD> in any case. The whole buffer is rescanned for
                    // every byte.
                    headStart = buffer.toString().toLowerCase().indexOf("<head>");
                    headEnd = buffer.toString().toLowerCase().indexOf("</head>");
                }
            } while (!(headStart != -1 && headEnd != -1));

            if (headInsertMode) {
                // Insert mode puts headContent just before </head>. Otherwise the whole head
                // element, tags included, is replaced.
                buffer.insert(headEnd, headContent);
            } else {
                buffer.replace(headStart, headEnd + "</head>".length(), headContent);
            }
            bufferPending = true;
            headProcessed = true;
            String bufferString = buffer.toString();
            // Removes from <title to the last "/>" or "</title>" on that line, since "." does not
            // cross newlines.
            String filtered = bufferString.replaceAll("(?i)<title.*(/>|</title>)", "");
            if (!Pattern.compile("(?i)<meta\\s+charset=").matcher(filtered).find()) {
                // In replace mode, this only has an effect if headContent itself contains <head>.
                filtered = filtered.replaceAll("(?i)<head>", "<head><meta charset=\"utf-8\"/>");
            }
            buffer.setLength(0);
            buffer.append(filtered);
        }
        // bufferPending stays true until the buffer drains, then reads pass straight through.
        if (bufferPending && (buffer.length() > 0)) {
            char out = buffer.charAt(0);
            buffer.deleteCharAt(0);
            bufferPending = (buffer.length() > 0);
            return out & 0xFF;
        } else {
            return super.read();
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
