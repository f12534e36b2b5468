/*
 * Checked exception signalling that an import failed, with the four standard constructors for an
 * optional message and cause.
 */
package com.zenmetor.ubiquitous.appliance;

/**
 * Thrown when an import fails.
 */
public class ImportException extends Exception {

    public ImportException() {
        super();
    }

    public ImportException(String message) {
        super(message);
    }

    public ImportException(Throwable cause) {
        super(cause);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }

}
