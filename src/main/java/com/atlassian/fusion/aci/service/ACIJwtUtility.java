package com.atlassian.fusion.aci.service;

import com.atlassian.annotations.tenancy.TenancyScope;
import com.atlassian.annotations.tenancy.TenantAware;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.JwtClaimsException;
import com.atlassian.fusion.aci.api.service.exception.UnauthorizedException;
import com.atlassian.fusion.aci.api.service.exception.UninstalledException;
import com.atlassian.jwt.CanonicalHttpRequest;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.HttpRequestCanonicalizer;
import com.atlassian.jwt.core.reader.JwtClaimEqualityVerifier;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.JwtClaimsBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.exception.JwtInvalidClaimException;
import com.atlassian.jwt.exception.JwtMissingClaimException;
import com.atlassian.jwt.httpclient.CanonicalHttpUriRequest;
import com.atlassian.jwt.writer.JwtJsonBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Named;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWT generation and verification utility.
 */
@Named
public class ACIJwtUtility {
    private static final Logger log = LoggerFactory.getLogger(ACIJwtUtility.class);

    /**
     * Token lifetime in seconds (180), added to an issue time that is also in whole seconds.
     */
    private static final long REQUEST_TTL = Duration.ofMinutes(3).getSeconds();
    /**
     * Name of the query string hash claim that validateQshClaim compares against a freshly
     * computed hash.
     */
    private static final String QSH_CLAIM = "qsh";
    /**
     * Applied to both ends of a token's validity window to absorb clock differences between hosts.
     */
    @VisibleForTesting
    static final Duration CLOCK_SKEW_LEEWAY = Duration.ofSeconds(30L);
    @VisibleForTesting
    static final String PROBLEM_WITH_TIME_CLAIMS_MESSAGE = "There was a problem with the jwt's time-based claims";

    private final Clock clock;

    /**
     * Constructs a {@link ACIJwtUtility} with a system default clock.
     */
    public ACIJwtUtility() {
        // millis() and instant() do not depend on the zone, so the default zone does not affect
        // any token time.
        this(Clock.systemDefaultZone());
    }

    /**
     * Constructs a {@link ACIJwtUtility} with the specified clock.
     */
    public ACIJwtUtility(@Nonnull Clock clock) {
        // Taking the clock as an argument lets callers fix the time used for iat, exp and the
        // expiry check.
        this.clock = Preconditions.checkNotNull(clock, "A clock is required");
    }

    /**
     * Generates a JWT for the given installation and request after checking the arguments are not null.
     */
    public String generateJwtToken(
        @Nonnull ConnectApplication connectApplication,
        @Nonnull Installation installation,
        @Nonnull String requestType,
        @Nonnull URL requestUrl
    ) throws NullPointerException, ConnectApplicationNotFoundException, IllegalArgumentException,
                 UninstalledException, JwtClaimsException {
        // Null arguments fail here with NullPointerException, before any installation checks run.
        Preconditions.checkNotNull(connectApplication);
        Preconditions.checkNotNull(installation);
        Preconditions.checkNotNull(requestType);
        Preconditions.checkNotNull(requestUrl);

        return generateJwtTokenWithApplication(connectApplication, installation, requestType, requestUrl);
    }

    /**
     * Generates a JWT with the specified application/installation values and claims based off provided http request.
     *
     * @param connectApplication the app for which we are generating a jwt
     * @param installation       the installation for which we are generating a jwt to
     * @param requestType        the type of request
     * @param requestUrl         the url the request will be made to
     *
     * @return the JWT in String form
     */
    private String generateJwtTokenWithApplication(
        @Nonnull ConnectApplication connectApplication,
        @Nonnull Installation installation,
        @Nonnull String requestType,
        @Nonnull URL requestUrl
    ) {
        // The lifecycle stage is checked first, so an uninstalled installation reports
        // UninstalledException even when its secret is blank.
        validateInstallationIsInstalled(connectApplication, installation);
        validateInstallationHasSharedSecret(connectApplication, installation);

        // Truncated to epoch seconds; e.g. a clock at 5_999 ms gives issuedAt 5 and expiresAt 185.
        long issuedAt = clock.millis() / 1000L;
        long expiresAt = issuedAt + REQUEST_TTL;

        JwtJsonBuilder jwtBuilder = new JsonSmartJwtJsonBuilder()
            .issuedAt(issuedAt)
            .expirationTime(expiresAt)
            .issuer(connectApplication.getAddonKey())
            .subject(installation.getClientKey());

        // Context and api path go to the canonical request separately; verification in this class
        // hashes only the api path.
        Pair<String, String> contextAndApiPath = getContextAndApiPath(requestUrl);
        Map<String, String[]> params = getQueryParams(requestUrl);

        CanonicalHttpRequest canonicalRequest = new CanonicalHttpUriRequest(
            requestType,
            contextAndApiPath.getRight(),
            contextAndApiPath.getLeft(),
            params
        );

        try {
            // Adds the request-derived claims to the builder; this must happen before build() so
            // they are covered by the signature.
            JwtClaimsBuilder.appendHttpRequestClaims(jwtBuilder, canonicalRequest);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new JwtClaimsException("Unable to create Jwt due to invalid claims", e);
        }

        // HS256 with the installation's shared secret, the only algorithm verifyJwtToken accepts.
        return new NimbusJwtWriterFactory()
            .macSigningWriter(SigningAlgorithm.HS256, installation.getSharedSecret())
            .jsonToJwt(jwtBuilder.build());
    }

    /**
     * Validates the installation is installed, throws {@link UninstalledException} otherwise
     *
     * @param connectApplication the connect app
     * @param installation       the installation
     *
     * @return the installation if it's installed
     *
     * @throws UninstalledException if not installed
     */
    private Installation validateInstallationIsInstalled(
        @Nonnull ConnectApplication connectApplication,
        @Nonnull Installation installation
    ) {
        // Only UNINSTALLED is rejected; every other stage, including pending verification, can
        // still get tokens.
        if (installation.getLifeCycleStage() == Installation.LifeCycleStage.UNINSTALLED) {
            throw new UninstalledException(connectApplication.getApplicationId(), installation.getPrincipalUuid());
        }
        return installation;
    }

    private Installation validateInstallationHasSharedSecret(
        ConnectApplication connectApplication,
        Installation installation
    ) {
        // Null, empty and whitespace-only secrets are all rejected before any signing is
        // attempted.
        if (StringUtils.isBlank(installation.getSharedSecret())) {
            throw new IllegalArgumentException(
                String.format(
                    "No shared secret found for principal '%s' against application '%s'",
                    installation.getPrincipalUuid(),
                    connectApplication.getApplicationId()
                )
            );
        }
        return installation;
    }

    /**
     * Parse out useful parts of the URL path, splitting it where the api path (starting at /api, /!api or /rest)
     * begins.
     * e.g. a path of /rest/api/latest/repositories/test should be translated to:
     * context: empty string
     * api root: /rest/api/latest/repositories/test
     * <p>
     * and a path of /context-url-path/rest/api/latest/account to:
     * context: /context-url-path
     * api root: /rest/api/latest/account
     *
     * @return pair of context (Left) and api root (Right) as Strings
     */
    @VisibleForTesting
    static Pair<String, String> getContextAndApiPath(@Nonnull URL url) {
        // The reluctant prefix makes the first /api/, /!api/ or /rest/ start the api path; e.g.
        // /ctx/rest/x/api/y gives context /ctx and api path /rest/x/api/y.
        Pattern apiPathPattern = Pattern.compile(".*?((?:(?:/!?api)|(?:/rest))/.*)");
        Matcher matcher = apiPathPattern.matcher(url.getPath());
        // With no match the whole path is the api path, and the context becomes empty.
        String apiPath = matcher.matches() ? matcher.group(1) : url.getPath();
        // apiPath is always a suffix of the path here, so the context is everything before it.
        String contextPath = StringUtils.removeEnd(url.getPath(), apiPath);
        return Pair.of(contextPath, apiPath);
    }

    @VisibleForTesting
    static Map<String, String[]> getQueryParams(@Nonnull URL url) {
        String query = url.getQuery();
        // A null or blank query yields an empty immutable map.
        if (StringUtils.isBlank(query)) {
            return Collections.emptyMap();
        }

        final Map<String, List<String>> collector = new HashMap<>();

        Arrays.asList(query.split("&"))
            .stream()
            .forEach(s -> {
                // A pair without '=' gets an empty value; e.g. "a=1&a=2&b" gives a -> [1, 2] and b
                // -> [""].
                String[] keyValue = s.split("=");
                // Keys and values are URL-decoded, so '+' becomes a space and %XX escapes are
                // resolved; URLDecoder throws IllegalArgumentException on a malformed escape.
                String key = decode(keyValue[0]);
                String value = keyValue.length > 1 ? decode(keyValue[1]) : "";
                // The LinkedList keeps repeated keys' values in query order.
                if (!collector.containsKey(key)) { collector.put(key, new LinkedList<>()); }
                collector.get(key).add(value);
            });

        final Map<String, String[]> result = new HashMap<>();
        collector.forEach((k, v) -> { result.put(k, v.toArray(new String[v.size()])); });

        return result;
    }

    private static String decode(String value) {
        try {
            // The JVM always supports UTF-8, so the fallback of returning the raw value is not
            // expected to run.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Verifies the JWT of a request against the given installation: algorithm, issuer, signature, qsh claim and
     * time-based claims.
     *
     * @return the installation if the JWT is valid
     */
    public Installation verifyJwtToken(
        @Nullable Installation installation,
        @Nullable String applicationId,
        @Nullable String requestType,
        @Nullable URL requestUrl,
        @Nullable String jwt
    ) throws IllegalArgumentException, UnsupportedOperationException, UnauthorizedException {
        // Blank or null strings fail with IllegalArgumentException; a null url or installation
        // fails with NullPointerException.
        Preconditions.checkArgument(StringUtils.isNotBlank(applicationId));
        Preconditions.checkArgument(StringUtils.isNotBlank(requestType));
        Preconditions.checkArgument(StringUtils.isNotBlank(jwt));
        Preconditions.checkNotNull(requestUrl);
        Preconditions.checkNotNull(installation);

        // Checks run in this order and the first failure decides the exception. The issuer is
        // compared before the signature, and the qsh and time claims are read only after the MAC
        // verifies.
        Pair<JWSObject, JWTClaimsSet> jwtAndClaims = parseJWT(jwt);
        validateAlgorithmIsHS256(jwtAndClaims.getLeft());
        validateIssuerMatchesClientKey(jwtAndClaims, installation);
        validateSignature(jwtAndClaims, installation, applicationId);
        validateQshClaim(requestType, requestUrl, jwtAndClaims.getRight());
        validateTimeBasedClaims(jwtAndClaims.getRight());

        return installation;
    }

    /**
     * Parses a raw jwt string into a {@link JWSObject} and {@link JWTClaimsSet} object.
     *
     * @return a pair containing a JWSobject (Left) and JWTClaimsSet (Right)
     *
     * @throws IllegalArgumentException if there was a problem parsing the jwt
     */
    private Pair<JWSObject, JWTClaimsSet> parseJWT(@Nonnull String jwt) {
        try {
            JWSObject jwsObject = JWSObject.parse(jwt);
            JSONObject jsonPayload = jwsObject.getPayload().toJSONObject();
            JWTClaimsSet claimsSet = JWTClaimsSet.parse(jsonPayload);

            return Pair.of(jwsObject, claimsSet);
        } catch (ParseException e) {
            // Parse failures surface as IllegalArgumentException, not UnauthorizedException.
            throw new IllegalArgumentException("The was a problem parsing the JWT", e);
        }
    }

    /**
     * Validates the algorithm in the JWT Header is HS256.
     *
     * @param jwsObject The parsed signed JWT.
     *
     * @return The provided jwsObject.
     *
     * @throws UnsupportedOperationException if HS256 is not the algorithm specified
     */
    private JWSObject validateAlgorithmIsHS256(@Nonnull JWSObject jwsObject) {
        JWSAlgorithm algorithm = jwsObject.getHeader().getAlgorithm();
        // Rejecting every other algorithm means the HMAC verifier below is the only one ever used.
        if (!algorithm.equals(JWSAlgorithm.HS256)) {
            throw new UnsupportedOperationException(
                String.format("Only HS256 is supported but got alg '%s' in the header", algorithm.getName())
            );
        }
        return jwsObject;
    }

    /**
     * Validates that the issuer from the JWT matches the installation's clientKey.
     *
     * @param jwtAndClaims A pair containing a JWSobject (Left) and JWTClaimsSet (Right).
     * @param installation The installation for which we are validating the claims.
     *
     * @return The provided installation.
     *
     * @throws UnauthorizedException if the issuer of the JWT doesn't match installation's clientKey.
     */
    private Installation validateIssuerMatchesClientKey(
        @Nonnull Pair<JWSObject, JWTClaimsSet> jwtAndClaims,
        @Nonnull Installation installation
    ) {
        String issuer = jwtAndClaims.getRight().getIssuer();

        String clientKey = installation.getClientKey();
        // StringUtils.equals is null-safe: a token without an issuer fails against a non-null
        // client key.
        if (!StringUtils.equals(issuer, clientKey)) {
            String message = String.format(
                "The issuer '%s' from the JWT does not match the clientKey '%s' we stored earlier for this user",
                issuer,
                clientKey
            );
            throw new UnauthorizedException(message);
        }
        return installation;
    }

    /**
     * Validates that the signature of JWT is correct.
     *
     * @param jwtAndClaims  A pair containing a JWSobject (Left) and JWTClaimsSet (Right).
     * @param installation  The installation for which we are validating the claims.
     * @param applicationId The application id that issued the install
     *
     * @return The provided installation.
     *
     * @throws UnauthorizedException if the signature does not match
     */
    private Installation validateSignature(
        @Nonnull Pair<JWSObject, JWTClaimsSet> jwtAndClaims,
        @Nonnull Installation installation,
        @Nonnull String applicationId
    ) {
        JWSObject jwsObject = jwtAndClaims.getLeft();

        // The shared secret is the HMAC key for both signing and verifying.
        JWSVerifier verifier = new MACVerifier(installation.getSharedSecret());
        String errorMessage = String.format(
            "JWT verification failed for applicationId '%s' and issuer '%s' (principalId '%s')",
            applicationId,
            installation.getClientKey(),
            installation.getPrincipalUuid()
        );

        try {
            // A false result and a JOSEException both become UnauthorizedException with the same
            // message.
            if (!jwsObject.verify(verifier)) {
                throw new UnauthorizedException(errorMessage);
            }
        } catch (JOSEException e) {
            throw new UnauthorizedException(errorMessage, e);
        }
        return installation;
    }

    /**
     * Validates the time-based claims in this JWT were not issued in the future and have not expired.
     *
     * @param claimsSet The JWT claims to validate
     *
     * @return The entire claimsSet instance to support function chaining
     */
    @VisibleForTesting
    JWTClaimsSet validateTimeBasedClaims(@Nonnull JWTClaimsSet claimsSet) {
        Date issuedAt = claimsSet.getIssueTime();
        Date expiredAt = claimsSet.getExpirationTime();
        // The window is widened by 30s on each side. E.g. with iat 100 and exp 280, any now from
        // 70 to 310 inclusive is accepted.
        Instant issuedAtMinusSkew = issuedAt.toInstant().minus(CLOCK_SKEW_LEEWAY);
        Instant expiredAtPlusSkew = expiredAt.toInstant().plus(CLOCK_SKEW_LEEWAY);
        Instant now = clock.instant();

        if (
            issuedAt.after(expiredAt)
            || issuedAtMinusSkew.isAfter(now)
            || expiredAtPlusSkew.isBefore(now)
        ) {
            throw new UnauthorizedException(PROBLEM_WITH_TIME_CLAIMS_MESSAGE);
        }
        return claimsSet;
    }

    /**
     * Validates the qshClaim in a JWTClaimsSet is correct.
     *
     * @param requestType The method of the current request.
     * @param requestUrl  The url of the current request.
     * @param claimsSet   The claims extracted from the JWT that will be checked for correct qsh.
     *
     * @return The claimsSet, as a success, if the qsh is valid.
     *
     * @throws UnauthorizedException if the verification failed (e.g. bad or missing claim, can't compute canonical
     *                               request hash, etc).
     */
    private JWTClaimsSet validateQshClaim(
        @Nonnull String requestType,
        @Nonnull URL requestUrl,
        @Nonnull JWTClaimsSet claimsSet
    ) {
        try {
            // The expected hash is rebuilt from the incoming method, api path and query parameters
            // only; the context path is left out.
            JwtClaimEqualityVerifier qshVerifier = new JwtClaimEqualityVerifier(
                QSH_CLAIM,
                HttpRequestCanonicalizer.computeCanonicalRequestHash(
                    new CanonicalHttpRequestImpl(
                        requestType,
                        getContextAndApiPath(requestUrl).getRight(),
                        getQueryParams(requestUrl)
                    )
                )
            );

            // A missing or unequal claim surfaces as one of the caught exceptions and becomes
            // UnauthorizedException.
            qshVerifier.verify(claimsSet.getClaim(QSH_CLAIM));
            return claimsSet;
        } catch (
            UnsupportedEncodingException
                | JwtInvalidClaimException
                | NoSuchAlgorithmException
                | JwtMissingClaimException e
        ) {
            throw new UnauthorizedException("There was a problem verifying the JWT qsh claim", e);
        }
    }

    /**
     * Simple implementation for computing query string hashes of incoming requests.
     */
    static class CanonicalHttpRequestImpl implements CanonicalHttpRequest {
        private final String method;
        private final String relativePath;

        @TenantAware(value = TenancyScope.TENANTED, comment = "Parameters for a particular HTTP request, tenant specific")
        private final Map<String, String[]> parameterMap;

        public CanonicalHttpRequestImpl(
            @Nonnull String method,
            @Nonnull String relativePath,
            @Nonnull Map<String, String[]> parameterMap
        ) {
            this.method = method;
            this.relativePath = relativePath;
            this.parameterMap = parameterMap;
        }

        @Nonnull
        public String getMethod() {
            return method;
        }

        @Nullable
        public String getRelativePath() {
            return relativePath;
        }

        @Nonnull
        public Map<String, String[]> getParameterMap() {
            return parameterMap;
        }
    }

}
