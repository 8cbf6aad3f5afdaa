/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.exception.JwtInvalidClaimException;
import com.atlassian.jwt.exception.JwtMissingClaimException;

import java.util.Objects;

/**
 * Checks that a claim is present and equals the expected value.
 */
public class JwtClaimEqualityVerifier {
    private final String claimName;
    private final Object expectedValue;

    public JwtClaimEqualityVerifier(final String claimName, final Object expectedValue) {
        this.claimName = claimName;
        this.expectedValue = expectedValue;
    }

    public void verify(final Object claim) throws JwtMissingClaimException, JwtInvalidClaimException {
        if (claim == null) {
            throw new JwtMissingClaimException("The claim '" + claimName + "' is missing");
        }
        if (!Objects.equals(expectedValue, claim)) {
            throw new JwtInvalidClaimException(
                    String.format("Expected '%s' for the claim '%s' but got '%s'", expectedValue, claimName, claim));
        }
    }
}
