/*
 * Unchecked exception without a message; expected when a book has no cover.
 */
package com.fennevio.reader.exceptions;

public class DefaultReaderException extends RuntimeException {
}
