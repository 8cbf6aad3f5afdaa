/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.CanonicalHttpRequest;
import com.atlassian.jwt.core.HttpRequestCanonicalizer;
import com.atlassian.jwt.writer.JwtJsonBuilder;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public final class JwtClaimsBuilder {
    private JwtClaimsBuilder() {
    }

    /**
     * Adds the "qsh" claim: the hash of the canonical form of the request.
     */
    public static void appendHttpRequestClaims(final JwtJsonBuilder jsonBuilder, final CanonicalHttpRequest request)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        jsonBuilder.claim("qsh", HttpRequestCanonicalizer.computeCanonicalRequestHash(request));
    }
}
