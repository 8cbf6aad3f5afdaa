/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt;

/**
 * Looks up the issuer of incoming JWTs by name; null when it is unknown.
 */
public interface JwtIssuerRegistry {
    JwtIssuer getIssuer(String issuer);
}
