/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.exception;

/**
 * Thrown when a claim that a JWT must carry is missing.
 */
public class JwtMissingClaimException extends Exception {
    public JwtMissingClaimException(final String message) {
        super(message);
    }
}
