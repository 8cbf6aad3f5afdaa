package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a JWT-signed request comes for an installation that is not INSTALLED.
 */
public class InstallationNotActiveException extends RuntimeException {
    public InstallationNotActiveException(final String clientKey) {
        super(String.format("The installation with client key '%s' is not in the INSTALLED state", clientKey));
    }
}
