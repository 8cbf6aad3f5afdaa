/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt;

/**
 * An issuer of JWTs and the secret its tokens are signed with.
 */
public interface JwtIssuer {
    String getName();

    String getSharedSecret();
}
