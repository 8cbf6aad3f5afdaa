/*
 * Maps a JWT issuer name, used as an installation's client key, to an issuer carrying that
 * installation's shared secret. getIssuer fetches the installation through the installation
 * service and returns an issuer only when its life cycle stage is INSTALLED. Unknown keys, other
 * stages and any other failure all give null, so callers see "no issuer" rather than an exception.
 */
package com.atlassian.fusion.aci.service.registry;

import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.jwt.JwtIssuer;
import com.atlassian.jwt.JwtIssuerRegistry;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.internal.$Gson$Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class AciJwtIssuerRegistry implements JwtIssuerRegistry {
    private static final Logger log = LoggerFactory.getLogger(AciJwtIssuerRegistry.class);

    private final ACIInstallationService aciInstallationService;

    @Inject
    public AciJwtIssuerRegistry(@Nonnull final ACIInstallationService aciInstallationService) {
        this.aciInstallationService = $Gson$Preconditions.checkNotNull(aciInstallationService);
    }

    @Nullable
    @Override
    public JwtIssuer getIssuer(@Nonnull String issuer) {
        try {
            final Installation installation = aciInstallationService.getByClientKey(issuer);
            // Installations that are pending verification or uninstalled are treated like unknown
            // keys, so their shared secret is never handed out.
            if(installation.getLifeCycleStage() != Installation.LifeCycleStage.INSTALLED) {
                log.debug("Installation for client key '{}' is not in installed state, returning null for shared secret request", issuer);
                return null;
            }
            return new SimpleJwtIssuer(issuer, installation.getSharedSecret());
        } catch (final InstallationNotFoundException e) {
            log.debug("No installation found for client key '{}'", issuer);
        } catch (final Exception e) {
            log.error("Something bad happened but we want suppress it so we don't bring down Jwt Auth for other providers", e);
        }
        return null;
    }

    @VisibleForTesting
    static class SimpleJwtIssuer implements JwtIssuer {
        private final String name;
        private final String secret;

        private SimpleJwtIssuer(final String name, final String secret) {
            this.name = name;
            this.secret = secret;
        }

        @Nonnull
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSharedSecret() {
            return secret;
        }
    }
}
