package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when a principal installs an application again with another shared secret while its
 * installation is still active.
 */
public class DuplicateInstallationException extends RuntimeException {
    public DuplicateInstallationException(final String applicationId, final String principalUuid) {
        super(String.format("An installation already exists for applicationId '%s' and principal '%s'", applicationId, principalUuid));
    }
}
