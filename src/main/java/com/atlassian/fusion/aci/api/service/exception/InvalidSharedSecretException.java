package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when the remote application does not accept an installation's shared secret.
 */
public class InvalidSharedSecretException extends RuntimeException {
    public InvalidSharedSecretException(final String applicationId, final String principalUuid) {
        super(String.format("The remote application rejected the shared secret for applicationId '%s' and principal '%s'", applicationId, principalUuid));
    }
}
