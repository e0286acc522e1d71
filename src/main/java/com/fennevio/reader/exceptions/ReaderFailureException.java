/*
 * Unchecked exception without a message; expected when a book has no contents table.
 */
package com.fennevio.reader.exceptions;

public class ReaderFailureException extends RuntimeException {
}
