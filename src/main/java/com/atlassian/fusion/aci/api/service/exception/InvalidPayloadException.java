package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a lifecycle payload is blank, too big, not JSON or lacks a field.
 */
public class InvalidPayloadException extends RuntimeException {
    public InvalidPayloadException(final String message) {
        super(message);
    }

    public InvalidPayloadException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
