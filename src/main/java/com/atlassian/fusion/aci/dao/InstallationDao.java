/*
 * Reads and writes the installations of Connect applications, stored as InstallationMapping rows
 * that each point at a ConnectApplicationMapping. Lookups by application and principal first
 * resolve the application through ConnectApplicationDao.findConnectApplicationForID, then pick the
 * matching installation. Lookups by client key query the installation table directly.
 * transitionInstallation is the transactional entry point for changes: it loads the application,
 * lets an InstallationStateTransition compute the new Installation, and passes it to
 * createOrUpdate, which updates the row for that principal or inserts a new one. Every returned
 * value is converted through InstallationTransformer.
 */
package com.atlassian.fusion.aci.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fusion.aci.ao.ConnectApplicationMapping;
import com.atlassian.fusion.aci.ao.InstallationMapping;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.LifeCyclePayload;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.fusion.aci.service.InstallationStateTransition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import io.atlassian.fugue.Option;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@Named
public class InstallationDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallationDao.class);

    private final ActiveObjects activeObjects;
    private final ConnectApplicationDao connectApplicationDao;
    private final InstallationTransformer installationTransformer;

    @Inject
    public InstallationDao(@Nonnull @ComponentImport ActiveObjects activeObjects,
                           @Nonnull ConnectApplicationDao connectApplicationDao,
                           @Nonnull InstallationTransformer installationTransformer) {
        checkNotNull(activeObjects);
        checkNotNull(connectApplicationDao);
        checkNotNull(installationTransformer);

        this.connectApplicationDao = connectApplicationDao;
        this.installationTransformer = installationTransformer;
        this.activeObjects = checkNotNull(activeObjects);
    }


    /**
     * Test-only listing of every installation row across all applications, converted one by one. A
     * row with an unparsable install payload makes the whole call throw.
     */
    @VisibleForTesting
    List<Installation> getAll() {
        final InstallationMapping[] installationMappings =
                activeObjects.find(InstallationMapping.class);
        return Arrays.asList(installationMappings)
                .stream()
                .map(installationTransformer::toInstallation)
                .collect(Collectors.toList());
    }

    /**
     * Resolves one installation by application and principal. The application is looked up first,
     * so an unknown applicationId throws ConnectApplicationNotFoundException before the principal
     * is considered. A known application without an installation for principalUuid throws
     * InstallationNotFoundException.
     */
    public Installation get(@Nonnull final String applicationId, final @Nonnull String principalUuid)
        throws ConnectApplicationNotFoundException, InstallationNotFoundException {
        // Both arguments must be non-null and non-blank, otherwise IllegalArgumentException is
        // thrown before any query.
        checkArgument(StringUtils.isNotBlank(applicationId));
        checkArgument(StringUtils.isNotBlank(principalUuid));
        final InstallationMapping installationMapping = findInstallation(applicationId, principalUuid);
        return installationTransformer.toInstallation(installationMapping);
    }

    /**
     * Finds an installation by client key alone, across all applications, so the key has to match
     * a single row.
     */
    public Installation getByClientKey(@Nonnull final String clientKey)
        throws InstallationNotFoundException, IllegalArgumentException {
        checkArgument(StringUtils.isNotBlank(clientKey));
        final InstallationMapping installationMapping = findInstallationByClientKey(clientKey);
        return installationTransformer.toInstallation(installationMapping);
    }

    /**
     * Unwraps the Option from the principal match, and turns its absence into an
     * InstallationNotFoundException built from both ids.
     */
    private InstallationMapping findInstallation(@Nonnull final String applicationId,
                                                 @Nonnull final String principalUuid)
        throws ConnectApplicationNotFoundException, InstallationNotFoundException {
        final ConnectApplicationMapping connectApplicationMapping =
                connectApplicationDao.findConnectApplicationForID(applicationId);
        final Option<InstallationMapping> maybeInstallation =
                ConnectApplicationMapping.retrieveInstallationMappingForPrincipalUuid(connectApplicationMapping, principalUuid);
        return maybeInstallation.getOrThrow(
                () -> InstallationNotFoundException.forPrincipalId(applicationId, principalUuid));
    }

    /**
     * Queries CLIENT_KEY with a bound parameter. Zero matches throw InstallationNotFoundException,
     * and two or more log at error and throw IllegalStateException, so only a single match is
     * returned.
     */
    private InstallationMapping findInstallationByClientKey(@Nonnull final String clientKey)
            throws InstallationNotFoundException {
        final InstallationMapping[] installationMappings = activeObjects.find(
                InstallationMapping.class,
                Query.select().from(InstallationMapping.class).where("CLIENT_KEY = ?", clientKey));
        if (installationMappings.length == 0) {
            throw InstallationNotFoundException.forClientKey(clientKey);
        } else if (installationMappings.length > 1) {
            String errorMessage = "Client keys should be unique, but found multiple " +
                    "installations with client key: " + clientKey;
            LOGGER.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        return installationMappings[0];
    }

    /*
     * This method expects to always be called from within the scope of an existing active objects transaction.
     */
    public Installation createOrUpdate(@Nonnull String applicationId,
                                        @Nonnull Installation installation)
            throws ConnectApplicationNotFoundException {
        // Resolving the application first means an unknown applicationId throws
        // ConnectApplicationNotFoundException and nothing is written. The installation's principal
        // UUID then selects which existing row, if any, is updated.
        ConnectApplicationMapping connectApplicationMapping = connectApplicationDao.findConnectApplicationForID(applicationId);
        final Option<InstallationMapping> maybeInstallationMapping =
            ConnectApplicationMapping.retrieveInstallationMappingForPrincipalUuid(connectApplicationMapping,
                                                                                  installation.getPrincipalUuid());
        return createOrUpdate(connectApplicationMapping, maybeInstallationMapping, installation);
    }

    /**
     * Exactly one of two branches runs: map on the Option runs the update only when a mapping
     * exists, and getOr runs the insert supplier only when it is empty.
     */
    private Installation createOrUpdate(@Nonnull final ConnectApplicationMapping connectApplicationMapping,
                                        @Nonnull final Option<InstallationMapping> maybeInstallationMapping,
                                        @Nonnull final Installation installation) {
        final Option<Installation> maybeInstallation = maybeInstallationMapping.map(installationMapping -> {
            // The update overwrites stage, install payload, client key and uninstall payload. The
            // principal UUID and the link to the application stay as stored, since they are what
            // matched this row.
            installationMapping.setLifeCycleStage(installation.getLifeCycleStage());
            installationMapping.setInstallPayload(installation.getInstallPayload().getPayloadAsJsonString());
            installationMapping.setClientKey(installation.getClientKey());
            Optional<String> maybeUninstallPayloadJson = installation.getUninstallPayload()
                    .map(LifeCyclePayload::getPayloadAsJsonString);
            // An Installation without an uninstall payload sets the stored column to null, so any
            // earlier uninstall payload is removed.
            installationMapping.setUninstallPayload(maybeUninstallPayloadJson.orElse(null));
            // save() is what writes these setter changes to the database.
            installationMapping.save();
            return installationTransformer.toInstallation(installationMapping);
        });
        return maybeInstallation.getOr(() -> {
            ImmutableMap.Builder<String, Object> installationBuilder = ImmutableMap.builder();
            installationBuilder.put(InstallationMapping.PRINCIPAL_UUID, installation.getPrincipalUuid());
            installationBuilder.put(InstallationMapping.INSTALL_PAYLOAD, installation.getInstallPayload().getPayloadAsJsonString());
            installationBuilder.put(InstallationMapping.CLIENT_KEY, installation.getClientKey());
            // The uninstall payload is added only when present, because ImmutableMap.Builder
            // rejects null values.
            Option.fromOptional(installation.getUninstallPayload()).forEach(uninstallPayload -> {
                installationBuilder.put(InstallationMapping.UNINSTALL_PAYLOAD, uninstallPayload.getPayloadAsJsonString());
            });
            // The application link is given as the mapping entity itself, tying the new row to the
            // application found above.
            installationBuilder.put(InstallationMapping.CONNECT_APPLICATION_ID, connectApplicationMapping);
            installationBuilder.put(InstallationMapping.LIFE_CYCLE_STAGE, installation.getLifeCycleStage());

            // Reached only when no row matched this principal; the row is inserted with these
            // values in one call.
            final InstallationMapping newInstallationMapping =
                    activeObjects.create(InstallationMapping.class, installationBuilder.build());
            return installationTransformer.toInstallation(newInstallationMapping);
        });
    }

    /**
     * Executes a state transition on an Installation and persists the result
     *
     * @param applicationId       The Application Id
     * @param principalUuid       The principal UUID of the installation
     * @param payload             The Install or Uninstall Life Cycle Payload, wrapped in an Option
     * @param transition          The InstallationStateTransition to execute
     * @param <T>                 The Life Cycle Payload Type
     * @throws ConnectApplicationNotFoundException if an application with the given application ID cannot be found
     * @return the transitioned and persisted Installation object
     */
    public <T extends LifeCyclePayload> Installation transitionInstallation(
            @Nonnull final String applicationId,
            @Nonnull final String principalUuid,
            @Nonnull final Option<T> payload,
            @Nonnull final InstallationStateTransition<T> transition)
            throws ConnectApplicationNotFoundException {
        // Reading the application, applying the transition and writing the result share one
        // transaction, which is the enclosing transaction createOrUpdate expects.
        // connectApplicationDao.get rejects a blank applicationId with IllegalArgumentException.
        // The transition sees the application and its installations as read at this point.
        return activeObjects.executeInTransaction(() -> {
            final ConnectApplication connectApplication = connectApplicationDao.get(applicationId);
            final Installation installation =
                    transition.apply(principalUuid, payload, connectApplication);
            // createOrUpdate looks the application up again by id, then matches on the principal
            // UUID of the Installation the transition returned, not on the principalUuid argument.
            return createOrUpdate(applicationId, installation);
        });
    }

}
