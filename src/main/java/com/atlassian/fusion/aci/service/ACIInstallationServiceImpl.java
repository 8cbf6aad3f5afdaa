/*
 * Manages the install and uninstall lifecycle of installations, each keyed by application id and
 * principal UUID, and is exported as the ACIInstallationService. install returns an existing live
 * installation when the payload's shared secret matches and rejects it when it differs; otherwise
 * it validates the payload's base URL against the remote host whitelist and asks the installation
 * DAO to apply a PendingVerificationTransition. uninstall tells the remote application first,
 * through a client built from the connect application's remote application, then applies an
 * UninstallTransition even if that remote call failed. Every state change goes through
 * installationDao.transitionInstallation with a transition object.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.RemoteHostWhitelistService;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.DuplicateInstallationException;
import com.atlassian.fusion.aci.api.service.exception.InstallationHasBeenUninstalledException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.RemoteApplicationClientException;
import com.atlassian.fusion.aci.client.RemoteApplicationClient;
import com.atlassian.fusion.aci.client.RemoteApplicationClientFactory;
import com.atlassian.fusion.aci.dao.ConnectApplicationDao;
import com.atlassian.fusion.aci.dao.InstallationDao;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.google.common.base.Preconditions;

import io.atlassian.fugue.Option;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService(ACIInstallationService.class)
@Named
@ParametersAreNonnullByDefault
public class ACIInstallationServiceImpl implements ACIInstallationService {

    private static final Logger log = LoggerFactory.getLogger(ACIInstallationServiceImpl.class);

    private final ConnectApplicationDao connectApplicationDao;
    private final InstallationDao installationDao;
    private final RemoteApplicationClientFactory remoteApplicationClientFactory;
    private final RemoteHostWhitelistService remoteHostWhitelistService;

    @Inject
    public ACIInstallationServiceImpl(
            final ConnectApplicationDao connectApplicationDao,
            final InstallationDao installationDao,
            final RemoteApplicationClientFactory remoteApplicationClientFactory,
            final RemoteHostWhitelistService remoteHostWhitelistService) {
        this.connectApplicationDao = Objects.requireNonNull(connectApplicationDao);
        this.installationDao = Objects.requireNonNull(installationDao);
        this.remoteApplicationClientFactory = Objects.requireNonNull(remoteApplicationClientFactory);
        this.remoteHostWhitelistService = Objects.requireNonNull(remoteHostWhitelistService);
    }

    @Override
    public Installation get(final String applicationId, final String principalUuid)
            throws ConnectApplicationNotFoundException, InstallationNotFoundException {
        return installationDao.get(applicationId, principalUuid);
    }

    /**
     * clientKey must not be null, empty or whitespace, otherwise checkArgument throws
     * IllegalArgumentException before the DAO is called.
     */
    @Override
    public Installation getByClientKey(final String clientKey)
            throws InstallationNotFoundException, IllegalArgumentException {
        Preconditions.checkArgument(StringUtils.isNotBlank(clientKey));
        return installationDao.getByClientKey(clientKey);
    }

    @Override
    public Installation install(final String applicationId, final String principalUuid,
                                final InstallPayload installPayload) {
        // Only applicationId and the payload are checked; principalUuid goes to the DAO unchecked.
        Preconditions.checkArgument(StringUtils.isNotBlank(applicationId));
        Objects.requireNonNull(installPayload);

        try {
            // A missing installation is caught below and leads to creation; a
            // ConnectApplicationNotFoundException from get is not caught and ends the call.
            final Installation installation = get(applicationId, principalUuid);
            // An UNINSTALLED installation is treated like a missing one, so it falls through and
            // can be installed again with the new payload.
            if (installation.getLifeCycleStage() != Installation.LifeCycleStage.UNINSTALLED) {
                // For example, an existing installation with secret "a" and a payload with secret
                // "a" is returned unchanged, making a repeated install idempotent, while a payload
                // with secret "b" raises DuplicateInstallationException.
                if (!payloadMatchesInstallation(installPayload, installation)) {
                    throw new DuplicateInstallationException(applicationId, principalUuid);
                } else {
                    return installation;
                }
            }
        } catch (InstallationNotFoundException e) {
            // installation does not exist -- okay, let's create one
        }

        // Reached only for new or previously uninstalled installations, so an idempotent repeat
        // skips the whitelist check.
        remoteHostWhitelistService.validateBaseUrl(installPayload);

        return installationDao.transitionInstallation(
                applicationId,
                principalUuid,
                Option.some(installPayload),
                new PendingVerificationTransition());
    }

    private boolean payloadMatchesInstallation(final InstallPayload installPayload, final Installation installation) {
        // Only the shared secret is compared; other payload fields can differ and still count as a
        // match, and two null secrets also match.
        return Objects.equals(installPayload.getSharedSecret(), installation.getSharedSecret());
    }

    @Override
    public Installation uninstall(final String applicationId,
                                  final String principalUuid,
                                  final Optional<UninstallPayload> uninstallPayloadOptional)
            throws ConnectApplicationNotFoundException, InstallationHasBeenUninstalledException,
            InstallationNotFoundException, NullPointerException, IllegalArgumentException {
        // Both ids must be non-blank and the Optional itself non-null; an empty Optional is
        // allowed.
        Preconditions.checkArgument(StringUtils.isNotBlank(applicationId));
        Preconditions.checkArgument(StringUtils.isNotBlank(principalUuid));
        Objects.requireNonNull(uninstallPayloadOptional);

        // The remote client is built before the stage is known, so a missing connect application
        // fails the call even when the installation is already uninstalled.
        final ConnectApplication connectApplication = connectApplicationDao.get(applicationId);
        final RemoteApplicationClient remoteApplicationClient = remoteApplicationClientFactory
                .createClientFor(connectApplication.getRemoteApplication());
        final Installation installation = installationDao.get(applicationId, principalUuid);

        // An already uninstalled installation is returned as it is, with no remote call and no
        // second transition.
        if (installation.getLifeCycleStage() != Installation.LifeCycleStage.UNINSTALLED) {
            // Tell the remote application about the uninstall; failures there don't stop the local transition
            log.debug("installation for principal {} is being uninstalled from the remote", principalUuid);

            try {
                remoteApplicationClient.doRemoteUninstall(connectApplication, installation);
            } catch (RemoteApplicationClientException e) {
                // The exception is passed as the last argument so SLF4J logs its stack trace, and
                // the method goes on to the local transition.
                log.warn("There was a problem with the remote uninstall of installation for " +
                                "applicationId '{}'and principalUuid '{}'", applicationId, principalUuid, e);
            }

            // Option.fromOptional turns an empty Optional into none, so the transition runs with
            // or without an uninstall payload.
            return installationDao.transitionInstallation(
                    applicationId,
                    principalUuid,
                    Option.fromOptional(uninstallPayloadOptional),
                    new UninstallTransition());
        }

        return installation;
    }

}
