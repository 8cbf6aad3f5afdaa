package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a JWT is asked for an installation that is uninstalled.
 */
public class UninstalledException extends RuntimeException {
    public UninstalledException(final String applicationId, final String principalUuid) {
        super(String.format("The installation for applicationId '%s' and principal '%s' is uninstalled", applicationId, principalUuid));
    }
}
