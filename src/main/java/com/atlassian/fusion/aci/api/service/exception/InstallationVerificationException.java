package com.atlassian.fusion.aci.api.service.exception;

import com.atlassian.fusion.aci.api.model.Installation;

/**
 * Thrown when an installation that is not pending verification is verified.
 */
public class InstallationVerificationException extends RuntimeException {
    public InstallationVerificationException(final String applicationId, final String principalUuid, final Installation.LifeCycleStage lifeCycleStage) {
        super(String.format("The installation for applicationId '%s' and principal '%s' cannot be verified in the %s state", applicationId, principalUuid, lifeCycleStage));
    }
}
