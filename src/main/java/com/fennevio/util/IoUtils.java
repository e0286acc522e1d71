package com.fennevio.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes quietly: a null stream is skipped and a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
