/*
 * Builds JWT strings for tests of the ACI uninstall endpoint: one valid token plus variants that
 * are each broken in a single way. Static helpers build the endpoint URL from a fixed base,
 * context and per-application path, and a canonical POST request for that path. An instance holds
 * the application id, client key, shared secret and canonical request. Each generate method starts
 * from defaultRequestDetails, changes one value or swaps the canonical request or writer, and
 * passes them to generateJwt, which writes the time, issuer and request claims and then signs
 * them. Failures inside are logged and come back as null instead of being thrown.
 */
package com.atlassian.fusion.aci.util;

import com.atlassian.jwt.AsymmetricSigningInfo;
import com.atlassian.jwt.CanonicalHttpRequest;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.JwtClaimsBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.httpclient.CanonicalHttpUriRequest;
import com.atlassian.jwt.writer.JwtJsonBuilder;
import com.atlassian.jwt.writer.JwtWriter;
import com.google.common.collect.Maps;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.time.Clock;
import java.time.Duration;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

import static com.google.common.base.Preconditions.checkNotNull;

public class JwtTestingUtil {
    private static final Logger log = Logger.getLogger(JwtTestingUtil.class);
    /**
     * Matches the last dot-separated segment of a compact JWT, which is its signature; for "a.b.c"
     * it matches "c".
     */
    private static final String JWT_SIGNATURE_REGEX = "[^.]+$";

    private final String applicationId;
    private final String clientKey;
    private final String sharedSecret;
    private final CanonicalHttpRequest canonicalHttpRequest;

    // data for the currently support aci endpoint
    public static String aciPostUninstallUrl(String applicationId) {
        return String.format("%s%s%s", aciPostUninstallUrlBase(), aciPostUninstallUrlContext(), aciPostUninstallUrlPath(applicationId));
    }

    public static String aciPostUninstallUrlBase() {
        return "https://some-domain.com";
    }

    public static String aciPostUninstallUrlContext() {
        return "/jira";
    }

    public static String aciPostUninstallUrlPath(final String applicationId) {
        return String.format("/rest/aci/1.0/installation/%s/uninstall", applicationId);
    }

    public static CanonicalHttpRequest aciPostUninstallCanonicalRequest(String applicationId) {
        // Path and context are passed separately, split the same way as the URL above, so the
        // request claims describe a POST to that URL.
        return new CanonicalHttpUriRequest("POST", aciPostUninstallUrlPath(applicationId), aciPostUninstallUrlContext());
    }

    public static String generateValidJwt(String applicationId, String clientKey, String sharedSecret, CanonicalHttpRequest canonicalHttpRequest) {
        return new JwtTestingUtil(applicationId, clientKey, sharedSecret, canonicalHttpRequest).generateValidJwt();
    }

    /**
     * All four arguments are required; checkNotNull throws NullPointerException on any null.
     */
    public JwtTestingUtil(@Nonnull final String applicationId, @Nonnull final String clientKey, @Nonnull final String sharedSecret, @Nonnull CanonicalHttpRequest canonicalHttpRequest) {
        this.applicationId = checkNotNull(applicationId);
        this.clientKey = checkNotNull(clientKey);
        this.sharedSecret = checkNotNull(sharedSecret);
        this.canonicalHttpRequest = checkNotNull(canonicalHttpRequest);
    }

    public String generateValidJwt() {
        return generateJwt(defaultRequestDetails(), canonicalHttpRequest, defaultJwtWriter());
    }

    public String generateInvalidJwt() {
        return "This-is-not-a-valid-jwt";
    }

    public String generateJwtWithInvalidSignature() {
        // Only the signature segment is replaced, so the header and claims still decode and the
        // token fails on the signature alone.
        return generateValidJwt().replaceFirst(JWT_SIGNATURE_REGEX, "an-invalid-signature");
    }

    public String generateJwtWithInvalidQshClaim() {
        // Signed with the correct secret, but the request claims come from a different method,
        // path and context, so they cannot match the real uninstall request.
        return generateJwt(defaultRequestDetails(), badCanonicalRequest(), defaultJwtWriter());
    }

    public String generateJwtWithUnknownIssuer() {
        JwtSignedRequestDetails details = defaultRequestDetails();
        // generateJwt writes the issuer as both iss and sub, so this changes both claims.
        details.issuer = "some unknown issuer";
        return generateJwt(details, canonicalHttpRequest, defaultJwtWriter());
    }

    public String generateJwtWithUnsupportedAlgorithm() {
        // Signs with RS256 and a freshly generated RSA key instead of HS256 and the shared secret.
        return generateJwt(defaultRequestDetails(), canonicalHttpRequest, jwtWriterForUnsupportedAlgorithm());
    }

    public String generateJwtWithExpiredTTL() {
        final JwtSignedRequestDetails details = defaultRequestDetails();
        // The expiry is set to 300 s before now, in epoch seconds, while issuedAt stays 600 s
        // back, so iat still precedes exp and only the expiry has passed.
        details.expiresAt = Clock.systemUTC().millis() / 1000 - 300;
        return generateJwt(details, canonicalHttpRequest, defaultJwtWriter());
    }

    public String generateJwtWithInvalidTimeClaims() {
        final JwtSignedRequestDetails details = defaultRequestDetails();
        // issuedAt becomes 1200 s after the 30-day expiry, so iat comes after exp even though exp
        // itself is still in the future.
        details.issuedAt = details.expiresAt + 1200;
        return generateJwt(details, canonicalHttpRequest, defaultJwtWriter());
    }

    /**
     * Time values are taken as epoch seconds exactly as stored in details, and the issuer fills
     * both iss and sub. Any exception while building or signing gives null.
     */
    private String generateJwt(JwtSignedRequestDetails details, CanonicalHttpRequest canonicalRequest, JwtWriter jwtWriter) {
        try {
            JwtJsonBuilder jwtBuilder = new JsonSmartJwtJsonBuilder()
                    .issuedAt(details.issuedAt)
                    .expirationTime(details.expiresAt)
                    .issuer(details.issuer)
                    .subject(details.issuer);

            // Adds the claims derived from the canonical request, which tie the token to one
            // method, path and context.
            JwtClaimsBuilder.appendHttpRequestClaims(jwtBuilder, canonicalRequest);

            return jwtWriter.jsonToJwt(jwtBuilder.build());
        } catch (Exception e) {
            log.warn("Failed to generate jwt", e);
            return null;
        }
    }

    private JwtSignedRequestDetails defaultRequestDetails() {
        try {
            JwtSignedRequestDetails request = new JwtSignedRequestDetails();
            request.algorithm = SigningAlgorithm.HS256;
            request.installationKey = applicationId;
            request.issuer = clientKey;
            // Times are epoch seconds, from milliseconds divided by 1000. The token is issued 600
            // s in the past and expires 30 days ahead, so a fresh token is already inside its
            // validity window.
            request.issuedAt = Clock.systemUTC().millis() / 1000 - 600; // set the time a few mins back
            request.expiresAt = Clock.offset(Clock.systemUTC(), Duration.ofDays(30)).millis() / 1000;
            request.sharedSecret = sharedSecret;
            return request;
        } catch (Exception e) {
            log.warn("failed to create jwtsigned request details", e);
            return null;
        }
    }

    private CanonicalHttpRequest badCanonicalRequest() {
        return new CanonicalHttpUriRequest("bad method", "bad path", "bad context", Maps.<String, String[]>newHashMap());
    }

    private JwtWriter defaultJwtWriter() {
        try {
            // A fresh details object is built only to read the HS256 algorithm and the shared
            // secret. The writer therefore always signs with this instance's secret, whatever the
            // caller changed in its own details.
            JwtSignedRequestDetails details = defaultRequestDetails();
            return new NimbusJwtWriterFactory().macSigningWriter(details.algorithm, details.sharedSecret);
        } catch (Exception e) {
            log.warn("failed to create a jwtwriter", e);
            return null;
        }
    }

    private JwtWriter jwtWriterForUnsupportedAlgorithm() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // A new 1024-bit key pair is made on every call, and only its private half is used for
            // signing.
            keyGen.initialize(1024);
            final KeyPair test = keyGen.genKeyPair();
            return new NimbusJwtWriterFactory().signingWriter(new AsymmetricSigningInfo() {
                @Override
                public RSAPrivateKey getPrivateKey() {
                    return (RSAPrivateKey) test.getPrivate();
                }

                @Override
                public SigningAlgorithm getSigningAlgorithm() {
                    return SigningAlgorithm.RS256;
                }
            });
        } catch (Exception e) {
            log.warn("failed to create a jwtwriter", e);
            return null;
        }
    }

    /**
     * A mutable holder for one token's values; the public fields let the generate methods override
     * a single value before signing.
     */
    private static class JwtSignedRequestDetails {
        public String issuer;
        public String installationKey;
        public String sharedSecret;
        public long issuedAt;
        public long expiresAt;
        public SigningAlgorithm algorithm;
    }
}
