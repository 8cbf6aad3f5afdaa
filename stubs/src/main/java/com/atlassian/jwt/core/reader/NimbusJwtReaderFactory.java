/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.exception.JwtInvalidClaimException;
import com.atlassian.jwt.exception.JwtMissingClaimException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Makes readers for HMAC-signed JWTs: the token's issuer must pass the issuer check, and its
 * signature must hold with the shared secret that the lookup gives for that issuer.
 */
public class NimbusJwtReaderFactory {
    private final Predicate<String> issuerValidator;
    private final Function<String, String> sharedSecretForIssuer;

    public NimbusJwtReaderFactory(final Predicate<String> issuerValidator,
                                  final Function<String, String> sharedSecretForIssuer) {
        this.issuerValidator = issuerValidator;
        this.sharedSecretForIssuer = sharedSecretForIssuer;
    }

    public Reader getReader(final String jwt) throws ParseException, JwtInvalidClaimException {
        final String issuer = JWTClaimsSet.parse(JWSObject.parse(jwt).getPayload().toJSONObject()).getIssuer();
        if (issuer == null || !issuerValidator.test(issuer)) {
            throw new JwtInvalidClaimException("The issuer '" + issuer + "' is not accepted");
        }
        return new Reader(sharedSecretForIssuer.apply(issuer));
    }

    public static final class Reader {
        private final String sharedSecret;

        private Reader(final String sharedSecret) {
            this.sharedSecret = sharedSecret;
        }

        /**
         * Checks the signature, then each required claim, and returns the token's claims.
         */
        public JWTClaimsSet readAndVerify(final String jwt, final Map<String, JwtClaimEqualityVerifier> requiredClaims)
                throws ParseException, JOSEException, JwtMissingClaimException, JwtInvalidClaimException {
            final JWSObject jwsObject = JWSObject.parse(jwt);
            if (!jwsObject.verify(new MACVerifier(sharedSecret))) {
                throw new JOSEException("The JWT signature does not match");
            }
            final JWTClaimsSet claims = JWTClaimsSet.parse(jwsObject.getPayload().toJSONObject());
            for (final Map.Entry<String, JwtClaimEqualityVerifier> required : requiredClaims.entrySet()) {
                required.getValue().verify(claims.getClaim(required.getKey()));
            }
            return claims;
        }
    }
}
