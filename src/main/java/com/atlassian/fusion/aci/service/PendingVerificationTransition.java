/*
 * Turns an install payload into an Installation in the PENDING_VERIFICATION stage. It starts from
 * the app's existing installation for the payload's principal when one exists, otherwise from a
 * fresh builder.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.exception.PayloadMissingException;

import io.atlassian.fugue.Option;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PendingVerificationTransition implements InstallationStateTransition<InstallPayload> {
    @Override
    public Installation apply(
        String principalUuid,
        Option<InstallPayload> installPayloadOption,
        ConnectApplication connectApplication
    ) {
        // An absent payload throws PayloadMissingException, so this transition never builds an
        // installation without one.
        InstallPayload installPayload = installPayloadOption.getOrThrow(
            () -> new PayloadMissingException("Install payload missing")
        );
        // The existing installation is looked up by the principal uuid carried inside the payload.
        Option<Installation> maybeInstallation = Option.fromOptional(
            connectApplication.getInstallation(installPayload.getPrincipalUuid())
        );
        // Copying an existing installation keeps its other fields, while the payload and stage set
        // below replace theirs.
        Installation.Builder builder = maybeInstallation
            .map(Installation::from)
            .getOrElse(Installation.builder());

        builder
            .setInstallPayload(installPayload)
            .setLifeCycleStage(Installation.LifeCycleStage.PENDING_VERIFICATION);

        return builder.build();
    }
}
