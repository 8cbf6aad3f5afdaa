/*
 * Confirms with the remote application that an installation's shared secret is valid and, if it
 * is, has the installation DAO apply a VerifyInstallTransition with Option.none() as payload, so
 * no new data accompanies the change. An invalid secret raises InvalidSharedSecretException and no
 * transition is made. The connect application and installation are both looked up before the
 * remote client is built from the connect application's remote application. ACIJwtServiceImpl
 * calls it when it finds an installation in PENDING_VERIFICATION.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.exception.InvalidSharedSecretException;
import com.atlassian.fusion.aci.client.RemoteApplicationClient;
import com.atlassian.fusion.aci.client.RemoteApplicationClientFactory;
import com.atlassian.fusion.aci.dao.ConnectApplicationDao;
import com.atlassian.fusion.aci.dao.InstallationDao;
import com.google.common.base.Preconditions;

import io.atlassian.fugue.Option;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ACIInstallationVerifier {

    private static final Logger log = LoggerFactory.getLogger(ACIInstallationVerifier.class);

    private final ConnectApplicationDao connectApplicationDao;
    private final InstallationDao installationDao;
    private final RemoteApplicationClientFactory remoteApplicationClientFactory;

    @Inject
    public ACIInstallationVerifier(
            @Nonnull final ConnectApplicationDao connectApplicationDao,
            @Nonnull final InstallationDao installationDao,
            @Nonnull final RemoteApplicationClientFactory remoteApplicationClientFactory) {
        this.connectApplicationDao = Preconditions.checkNotNull(connectApplicationDao);
        this.installationDao = Preconditions.checkNotNull(installationDao);
        this.remoteApplicationClientFactory = Preconditions.checkNotNull(remoteApplicationClientFactory);
    }

    @SuppressWarnings("ConstantConditions")
    public Installation verifyAndTransitionToInstalled(
            @Nonnull final String applicationId,
            @Nonnull final String principalUuid)
            throws InvalidSharedSecretException {

        // Null, empty or whitespace ids throw IllegalArgumentException before any lookup or remote
        // call.
        Preconditions.checkArgument(StringUtils.isNotBlank(applicationId));
        Preconditions.checkArgument(StringUtils.isNotBlank(principalUuid));

        final ConnectApplication connectApplication = connectApplicationDao.get(applicationId);
        final Installation installation = installationDao.get(applicationId, principalUuid);
        // A new client is created on each call from the connect application's remote application.
        final RemoteApplicationClient remoteApplicationClient = remoteApplicationClientFactory
                .createClientFor(connectApplication.getRemoteApplication());

        // The current lifecycle stage is not checked here, so the caller decides which
        // installations are sent for verification.
        if (!remoteApplicationClient.isValidSharedSecret(connectApplication, installation)) {
            throw new InvalidSharedSecretException(applicationId, principalUuid);
        } else {
            // Shared secret verified -- move to installed
            return installationDao.transitionInstallation(
                    applicationId,
                    principalUuid,
                    Option.none(),
                    new VerifyInstallTransition()
            );
        }

    }
}
