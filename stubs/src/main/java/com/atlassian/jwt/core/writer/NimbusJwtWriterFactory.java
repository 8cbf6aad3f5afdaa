/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.AsymmetricSigningInfo;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.writer.JwtWriter;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSASSASigner;

/**
 * Makes writers that sign with Nimbus: HMAC with a shared secret, or RSA with a private key.
 */
public class NimbusJwtWriterFactory {

    public JwtWriter macSigningWriter(final SigningAlgorithm algorithm, final String sharedSecret) {
        return writer(algorithm, new MACSigner(sharedSecret));
    }

    public JwtWriter signingWriter(final AsymmetricSigningInfo signingInfo) {
        return writer(signingInfo.getSigningAlgorithm(), new RSASSASigner(signingInfo.getPrivateKey()));
    }

    private static JwtWriter writer(final SigningAlgorithm algorithm, final JWSSigner signer) {
        final JWSHeader header = new JWSHeader(JWSAlgorithm.parse(algorithm.name()));
        return json -> {
            final JWSObject jwsObject = new JWSObject(header, new Payload(json));
            try {
                jwsObject.sign(signer);
            } catch (JOSEException e) {
                throw new IllegalStateException("Unable to sign the JWT", e);
            }
            return jwsObject.serialize();
        };
    }
}
