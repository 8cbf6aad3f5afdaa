package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a request is not authorized by its JWT.
 */
public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(final String message) {
        super(message);
    }

    public UnauthorizedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
