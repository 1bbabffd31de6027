/*
 * Stand-in for the PKI toolkit's USToolkitException (not served by any registry): the toolkit's own failure, with its message.
 */
package com.fendetra.exception;

public class USToolkitException extends Exception {

    public USToolkitException() {
        super();
    }

    public USToolkitException(String message) {
        super(message);
    }
}
