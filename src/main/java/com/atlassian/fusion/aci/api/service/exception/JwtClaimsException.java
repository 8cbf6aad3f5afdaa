package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when the claims of a JWT cannot be built.
 */
public class JwtClaimsException extends RuntimeException {
    public JwtClaimsException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
