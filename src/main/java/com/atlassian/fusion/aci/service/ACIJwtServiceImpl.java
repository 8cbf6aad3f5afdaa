/*
 * Creates and checks JWTs for installations of connect applications, handing the token work to
 * ACIJwtUtility and the lookups to the registration and installation services. generateJwtToken
 * first verifies an installation still in PENDING_VERIFICATION through ACIInstallationVerifier,
 * then has the utility sign a token. verifyJwtToken accepts only INSTALLED installations before
 * the utility checks the token. extractJwt pulls the token out of an Authorization header, so
 * callers typically extract the token first and then verify it.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.ACIJwtService;
import com.atlassian.fusion.aci.api.service.ACIRegistrationService;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotActiveException;
import com.atlassian.fusion.aci.api.service.exception.JwtClaimsException;
import com.atlassian.fusion.aci.api.service.exception.UnauthorizedException;
import com.atlassian.fusion.aci.api.service.exception.UninstalledException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService(ACIJwtService.class)
@Named
public class ACIJwtServiceImpl implements ACIJwtService {

    private static final Logger log = LoggerFactory.getLogger(ACIJwtServiceImpl.class);
    /**
     * The trailing space is part of the prefix, so the scheme word must be followed by a space.
     */
    private static final String JWT_AUTH_SCHEME_PREFIX = "JWT ";

    private final ACIInstallationService aciInstallationService;
    private final ACIInstallationVerifier aciInstallationVerifier;
    private final ACIRegistrationService registrationService;
    private final ACIJwtUtility aciJwtUtility;

    @Inject
    public ACIJwtServiceImpl(@Nonnull final ACIInstallationService aciInstallationService,
                             @Nonnull final ACIInstallationVerifier aciInstallationVerifier,
                             @Nonnull final ACIJwtUtility aciJwtUtility,
                             @Nonnull final ACIRegistrationService registrationService) {
        this.aciInstallationService = Preconditions.checkNotNull(aciInstallationService, "An installation service is required");
        this.aciInstallationVerifier = Preconditions.checkNotNull(aciInstallationVerifier, "An installation utility is required");
        this.aciJwtUtility = Preconditions.checkNotNull(aciJwtUtility, "A jwt utility service is required");
        this.registrationService = Preconditions.checkNotNull(registrationService, "A registration service is required");
    }

    public String generateJwtToken(@Nonnull final String applicationId,
                                   @Nonnull final String principalId,
                                   @Nonnull final String requestType,
                                   @Nonnull final URL requestUrl) throws
            NullPointerException,
            ConnectApplicationNotFoundException,
            IllegalArgumentException,
            UninstalledException,
            JwtClaimsException {
        Preconditions.checkNotNull(applicationId);
        Preconditions.checkNotNull(principalId);
        Preconditions.checkNotNull(requestType);
        Preconditions.checkNotNull(requestUrl);

        // The connect application is looked up first, so an unknown application id fails before
        // the installation lookup.
        final ConnectApplication connectApplication = registrationService.get(applicationId);
        final Installation installation = aciInstallationService.get(applicationId, principalId);

        // Other stages, UNINSTALLED included, are not rejected here and go straight to the
        // utility.
        if (installation.getLifeCycleStage() == Installation.LifeCycleStage.PENDING_VERIFICATION) {
            // A failed shared secret check throws out of this call, so no token is made; the
            // installation this returns is not used, and the utility still gets the object fetched
            // before the transition.
            aciInstallationVerifier.verifyAndTransitionToInstalled(applicationId, principalId);
        }

        return aciJwtUtility.generateJwtToken(connectApplication, installation, requestType, requestUrl);
    }

    @Override
    public Installation verifyJwtToken(@Nullable final String applicationId, @Nullable final String principalId,
                                       @Nullable final String requestType, @Nullable final URL requestUrl,
                                       @Nullable final String jwt)
            throws
            IllegalArgumentException,
            UnsupportedOperationException,
            UnauthorizedException,
            InstallationNotActiveException {
        // StringUtils.isNotBlank is false for null, so a null or whitespace-only value such as
        // principalId "  " throws IllegalArgumentException, while a null requestUrl throws
        // NullPointerException.
        Preconditions.checkArgument(StringUtils.isNotBlank(applicationId));
        Preconditions.checkArgument(StringUtils.isNotBlank(principalId));
        Preconditions.checkArgument(StringUtils.isNotBlank(requestType));
        Preconditions.checkArgument(StringUtils.isNotBlank(jwt));
        Preconditions.checkNotNull(requestUrl);

        final Installation installation = aciInstallationService.get(applicationId, principalId);

        // Unlike generation, this path never triggers verification, so a PENDING_VERIFICATION
        // installation is rejected as not active.
        if (installation.getLifeCycleStage() != Installation.LifeCycleStage.INSTALLED) {
            throw new InstallationNotActiveException(installation.getClientKey());
        }

        return aciJwtUtility.verifyJwtToken(installation, applicationId, requestType, requestUrl, jwt);
    }

    /**
     * The token of an Authorization header that uses the JWT scheme, as BitbucketClient writes it:
     * "JWT &lt;token&gt;".
     */
    @Override
    public String extractJwt(@Nullable final String authorizationHeader) throws UnauthorizedException {
        // The prefix match is case-sensitive, so "jwt abc" or "Bearer abc" throw
        // UnauthorizedException.
        if (StringUtils.isBlank(authorizationHeader) || !authorizationHeader.startsWith(JWT_AUTH_SCHEME_PREFIX)) {
            throw new UnauthorizedException("The request has no Authorization header with a JWT");
        }
        // For example, "JWT abc.def " yields "abc.def", and the header "JWT " passes the checks
        // and yields an empty string.
        return authorizationHeader.substring(JWT_AUTH_SCHEME_PREFIX.length()).trim();
    }

}
