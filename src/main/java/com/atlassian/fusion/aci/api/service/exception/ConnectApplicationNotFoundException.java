package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when no Connect application is registered under an application id.
 */
public class ConnectApplicationNotFoundException extends RuntimeException {
    public ConnectApplicationNotFoundException(final String applicationId) {
        super(String.format("No Connect application found for applicationId '%s'", applicationId));
    }
}
