/*
 * Unchecked exception for an installation lookup that found nothing. The two factories build the
 * message for a lookup by application and principal or by client key, and the public constructor
 * takes any other message as given.
 */
package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when no installation matches a principal or a client key.
 */
public class InstallationNotFoundException extends RuntimeException {
    public InstallationNotFoundException(final String message) {
        super(message);
    }

    public static InstallationNotFoundException forPrincipalId(final String applicationId, final String principalUuid) {
        return new InstallationNotFoundException(
                String.format("No installation found for applicationId '%s' and principal '%s'", applicationId, principalUuid));
    }

    public static InstallationNotFoundException forClientKey(final String clientKey) {
        return new InstallationNotFoundException(String.format("No installation found for client key '%s'", clientKey));
    }
}
