/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.writer;

/**
 * Collects the claims of a JWT and gives them as a JSON object.
 */
public interface JwtJsonBuilder {
    JwtJsonBuilder issuedAt(long secondsSinceEpoch);

    JwtJsonBuilder expirationTime(long secondsSinceEpoch);

    JwtJsonBuilder issuer(String issuer);

    JwtJsonBuilder subject(String subject);

    JwtJsonBuilder claim(String name, Object value);

    String build();
}
