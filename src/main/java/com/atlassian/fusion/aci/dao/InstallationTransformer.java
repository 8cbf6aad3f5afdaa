/*
 * Rebuilds an Installation model from a stored InstallationMapping row by parsing its JSON payload
 * columns back into payload objects. A row whose payload does not parse is logged with its row id,
 * and the conversion fails with the parse exception.
 */
package com.atlassian.fusion.aci.dao;

import com.atlassian.fusion.aci.ao.InstallationMapping;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.api.service.exception.InvalidPayloadException;
import com.atlassian.fusion.aci.model.LifeCyclePayloadFactory;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Eithers;

import javax.annotation.Nonnull;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class InstallationTransformer {

    Logger LOGGER = LoggerFactory.getLogger(InstallationTransformer.class);

    /**
     * Reads only the install payload, the life-cycle stage and, when one is stored, the uninstall
     * payload from the row.
     */
    public Installation toInstallation(@Nonnull final InstallationMapping mapping) {
        final Either<InvalidPayloadException, InstallPayload> eitherInstallPayload =
            LifeCyclePayloadFactory.createInstallPayload(mapping.getInstallPayload());
        // Logging before the throw below records the offending row's id alongside the failure.
        if (eitherInstallPayload.isLeft()) {
            LOGGER.error("Somehow we have saved a payload into the database that cannot be parsed into a valid " +
                    "InstallPayload, see InstallationMapping with id '{}'", mapping.getID());
        }
        // Eithers.getOrThrow returns the parsed payload or throws the InvalidPayloadException held
        // on the left side.
        final InstallPayload installPayload = Eithers.getOrThrow(eitherInstallPayload);
        final Installation.Builder builder = Installation.builder()
                .setInstallPayload(installPayload)
                .setLifeCycleStage(mapping.getLifeCycleStage());
        // A null, empty or whitespace-only uninstall column is treated as absent and left off the
        // builder. This matches createOrUpdate, which stores null when an Installation has no
        // uninstall payload.
        if (StringUtils.isNotBlank(mapping.getUninstallPayload())) {
            final Either<InvalidPayloadException, UninstallPayload> eitherUninstallPayload =
                LifeCyclePayloadFactory.createUninstallPayload(mapping.getUninstallPayload());
            if (eitherUninstallPayload.isLeft()) {
                LOGGER.error("Somehow we have saved a payload into the database that cannot be parsed into a valid " +
                        "UninstallPayload, see InstallationMapping with id '{}'", mapping.getID());
            }
            // A stored uninstall payload that does not parse throws here, after the error above is
            // logged.
            builder.setUninstallPayload(Eithers.getOrThrow(eitherUninstallPayload));
        }
        return builder.build();
    }
}
