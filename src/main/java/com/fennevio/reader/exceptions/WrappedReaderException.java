/*
 * Unchecked exception that only wraps another throwable as its cause.
 */
package com.fennevio.reader.exceptions;

public class WrappedReaderException extends RuntimeException {

    public WrappedReaderException(Throwable cause) {
        super(cause);
    }
}
