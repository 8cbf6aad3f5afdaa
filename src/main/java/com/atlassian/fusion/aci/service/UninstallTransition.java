package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.api.service.exception.InstallationHasBeenUninstalledException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;

import io.atlassian.fugue.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uninstall the installation associated with the provided principal<br>
 *
 * <h3><b>Black-box starts</b></h3><br>
 *
 * <b>REQUIRES</b><br><br>
 * <ul>
 * <li><b>MUST</b> be able to inspect the life cycle stage so we can verify the installation is <em>not</em> already uninstalled</li><br>
 * <li><b>MUST</b> set the life cycle stage to {@link Installation.LifeCycleStage#UNINSTALLED UNINSTALLED}</li><br>
 * </ul>
 *
 *
 *
 * <b>ENSURES</b><br><br>
 * <ul>
 * <li><b>RETURN</b> the installation with all the data from before save for the new life cycle stage and the uninstall payload (i.e. <em>no extraneous installation data should be overwritten</em>)</li><br>
 * <li><b>THROW</b> {@link InstallationHasBeenUninstalledException InstallationHasBeenUninstalledException} if an uninstall payload is given and the installation was in the UNINSTALLED stage when the method was called</li><br>
 * </ul>
 * <br>
 *
 * <h3>Black-box ends, White-box starts</h3><br><br>
 *
 * If the installation is not found, an exception will be thrown<br>
 * if we do find an installation, this procedure will perform a state transition to UNINSTALLED<br>
 * if you are currently in the UNINSTALLED state and an uninstall payload is given, an exception will be thrown. Otherwise you will transition to UNINSTALLED<br><br>
 * @see InstallationStateTransition
 */
public class UninstallTransition implements InstallationStateTransition<UninstallPayload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UninstallTransition.class);

    @Override
    public Installation apply(final String principalUuid,
                              final Option<UninstallPayload> uninstallPayloadOption,
                              final ConnectApplication connectApplication)
            throws InstallationNotFoundException, InstallationHasBeenUninstalledException {


        final Option<Installation> maybeInstallation = Option.fromOptional(connectApplication.getInstallation(principalUuid));
        // A missing installation for the principal ends the call with
        // InstallationNotFoundException before any stage check or change.
        final Installation installation = maybeInstallation.getOrThrow(() -> InstallationNotFoundException.forPrincipalId(connectApplication.getApplicationId(), principalUuid));
        final String applicationId = connectApplication.getApplicationId();

        // The already-uninstalled check runs only when a payload is given. With no payload the
        // transition succeeds even from UNINSTALLED, and the uninstall payload is set to empty.
        uninstallPayloadOption.foreach(t -> {
            if (Installation.LifeCycleStage.UNINSTALLED == installation.getLifeCycleStage()) {
                LOGGER.info("Tried uninstalling application instance for applicationId '{}' and principal uuid '{}' but it is already uninstalled", applicationId, principalUuid);
                throw new InstallationHasBeenUninstalledException(applicationId, principalUuid);
            }
        });

        LOGGER.debug("Transitioning installation for application '{}' and principal '{}' from {} to  UNINSTALLED", applicationId, principalUuid, installation.getLifeCycleStage());
        // The builder starts from the found installation, so only the uninstall payload and life
        // cycle stage differ in the result.
        final Installation.Builder builder = Installation.from(installation);

        builder.setUninstallPayload(uninstallPayloadOption.toOptional());
        builder.setLifeCycleStage(Installation.LifeCycleStage.UNINSTALLED);

        return builder.build();
    }

    /**
     * Stateless, so every instance behaves the same; equals relies on this by treating any two
     * instances of the same class as equal.
     */
    @Override
    public boolean equals(final Object o) {
        return this == o || (o != null && getClass() == o.getClass());
    }
}
