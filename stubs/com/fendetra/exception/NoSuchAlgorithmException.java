/*
 * Stand-in for the PKI toolkit's NoSuchAlgorithmException (not served by any registry): an algorithm id that the toolkit does not offer.
 */
package com.fendetra.exception;

public class NoSuchAlgorithmException extends USToolkitException {

    public NoSuchAlgorithmException() {
        super();
    }

    public NoSuchAlgorithmException(String message) {
        super(message);
    }
}
