/*
 * Stand-in for the PKI toolkit's InitializeException (not served by any registry): thrown when a toolkit part is made before the toolkit's engine exists.
 */
package com.fendetra.exception;

public class InitializeException extends USToolkitException {

    public InitializeException() {
        super();
    }

    public InitializeException(String message) {
        super(message);
    }
}
