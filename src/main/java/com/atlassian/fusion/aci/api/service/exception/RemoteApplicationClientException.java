package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a call to the remote application fails.
 */
public class RemoteApplicationClientException extends RuntimeException {
    public RemoteApplicationClientException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public RemoteApplicationClientException(final Throwable cause) {
        super(cause);
    }
}
