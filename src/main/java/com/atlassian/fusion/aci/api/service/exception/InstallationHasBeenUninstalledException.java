package com.atlassian.fusion.aci.api.service.exception;

/**
 * Thrown when an installation that is already uninstalled is uninstalled again or verified.
 */
public class InstallationHasBeenUninstalledException extends RuntimeException {
    public InstallationHasBeenUninstalledException(final String applicationId, final String principalUuid) {
        super(String.format("The installation for applicationId '%s' and principal '%s' has been uninstalled", applicationId, principalUuid));
    }
}
