/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.writer.JwtJsonBuilder;

import net.minidev.json.JSONObject;

public class JsonSmartJwtJsonBuilder implements JwtJsonBuilder {
    private final JSONObject claims = new JSONObject();

    @Override
    public JwtJsonBuilder issuedAt(final long secondsSinceEpoch) {
        return claim("iat", secondsSinceEpoch);
    }

    @Override
    public JwtJsonBuilder expirationTime(final long secondsSinceEpoch) {
        return claim("exp", secondsSinceEpoch);
    }

    @Override
    public JwtJsonBuilder issuer(final String issuer) {
        return claim("iss", issuer);
    }

    @Override
    public JwtJsonBuilder subject(final String subject) {
        return claim("sub", subject);
    }

    @Override
    public JwtJsonBuilder claim(final String name, final Object value) {
        claims.put(name, value);
        return this;
    }

    @Override
    public String build() {
        return claims.toJSONString();
    }
}
