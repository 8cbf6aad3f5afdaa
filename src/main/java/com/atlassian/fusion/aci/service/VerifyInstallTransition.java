package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.LifeCyclePayload;
import com.atlassian.fusion.aci.api.service.exception.InstallationHasBeenUninstalledException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.InstallationVerificationException;
import com.google.common.base.Preconditions;

import io.atlassian.fugue.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempt to verify the installation that is related with the provided principal UUID.<br>
 *
 * <h3><b>Black-box starts</b></h3><br>
 *
 * <b>REQUIRES</b><br>
 * <ul>
 * <li>A principal UUID and an empty payload</li><br>
 * <li>The installation to be in the {@link Installation.LifeCycleStage#PENDING_VERIFICATION PENDING_VERIFICATION} state</li><br>
 * </ul>
 *
 * <b>ENSURES</b><br><br>
 * <ul>
 * <li>if the transition succeeds, the {@link com.atlassian.fusion.aci.api.model.Installation Installation} that is returned will have a life cycle stage of {@link Installation.LifeCycleStage#INSTALLED INSTALLED}</li><br>
 * </ul>
 *
 * <h3>Black-box ends, White-box starts</h3><br><br>
 * A {@link com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException InstallationNotFoundException} can be thrown if no installation can be found for the provided principal UUID.<br>
 * An {@link com.atlassian.fusion.aci.api.service.exception.InstallationHasBeenUninstalledException InstallationHasBeenUninstalledException} is thrown if the installation is UNINSTALLED.<br>
 * <br>
 * An {@link com.atlassian.fusion.aci.api.service.exception.InstallationVerificationException InstallationVerificationException} can be thrown if the life cycle stage of the {@link com.atlassian.fusion.aci.api.model.Installation Installation} is not PENDING_VERIFICATION. In this case, it is guaranteed the installation ID is correct, otherwise an {@link com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException InstallationNotFoundException} would be thrown<br><br>
 * The returned {@link com.atlassian.fusion.aci.api.model.Installation Installation} is built via its builder; the given installation is not changed
 *@see InstallationStateTransition
 */
public class VerifyInstallTransition implements InstallationStateTransition<LifeCyclePayload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VerifyInstallTransition.class);

    @Override
    public Installation apply(final String principalUuid,
                              final Option<LifeCyclePayload> payloadOption,
                              final ConnectApplication connectApplication)
            throws InstallationNotFoundException, InstallationHasBeenUninstalledException,
            InstallationVerificationException, IllegalStateException {

        // Verification takes no payload. A non-empty one fails with IllegalStateException before
        // the installation is looked up.
        Preconditions.checkState(payloadOption.isEmpty());

        final String applicationId = connectApplication.getApplicationId();
        final Option<Installation> maybeInstallation = Option.fromOptional(connectApplication.getInstallation(principalUuid));
        // A missing installation throws InstallationNotFoundException. Every later exception
        // therefore refers to an installation that exists.
        final Installation installation = maybeInstallation.getOrThrow(() -> InstallationNotFoundException.forPrincipalId(applicationId, principalUuid));
        final String errorMessage;

        // UNINSTALLED is checked first so it gets its own exception type instead of the general
        // verification failure below.
        if (installation.getLifeCycleStage() == Installation.LifeCycleStage.UNINSTALLED) {
            errorMessage = String.format("Trying to verify installation for application '%s' and principal '%s' but installation is uninstalled", applicationId, principalUuid);
            LOGGER.debug(errorMessage);
            throw new InstallationHasBeenUninstalledException(applicationId, principalUuid);
        } else if (installation.getLifeCycleStage() != Installation.LifeCycleStage.PENDING_VERIFICATION) {
            errorMessage = String.format("Trying to verify installation for application '%s' and principal '%s' but installation is in the '%s' state",
                    applicationId,
                    principalUuid,
                    installation.getLifeCycleStage());
            LOGGER.debug(errorMessage);
            throw new InstallationVerificationException(applicationId, principalUuid, installation.getLifeCycleStage());
        }

        LOGGER.debug("Transitioning installation for application '{}' and principal '{}' from PENDING_VERFICATION to  INSTALLED", applicationId, principalUuid);
        // The builder starts from the found installation and only the stage changes to INSTALLED;
        // the installation passed in is not modified.
        final Installation.Builder builder = Installation.from(installation);
        builder.setLifeCycleStage(Installation.LifeCycleStage.INSTALLED);

        return builder.build();
    }

    @Override
    public boolean equals(final Object o) {
        // The transition holds no state, so all instances of this class compare equal.
        return this == o || (o != null && getClass() == o.getClass());
    }
}
