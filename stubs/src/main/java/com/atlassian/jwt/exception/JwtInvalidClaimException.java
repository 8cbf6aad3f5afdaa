/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.exception;

/**
 * Thrown when a claim of a JWT has another value than the one expected.
 */
public class JwtInvalidClaimException extends Exception {
    public JwtInvalidClaimException(final String message) {
        super(message);
    }
}
