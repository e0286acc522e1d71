/*
 * Unchecked exception with a message; expected for an unknown manifest id.
 */
package com.fennevio.reader.exceptions;

public class ReaderMessageException extends RuntimeException {

    public ReaderMessageException(String message) {
        super(message);
    }
}
