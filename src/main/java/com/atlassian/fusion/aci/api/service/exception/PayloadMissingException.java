package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a state transition that needs a payload is given none.
 */
public class PayloadMissingException extends RuntimeException {
    public PayloadMissingException(final String message) {
        super(message);
    }
}
