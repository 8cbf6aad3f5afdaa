/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt;

import java.security.interfaces.RSAPrivateKey;

/**
 * The private key and algorithm for signing a JWT with a key pair.
 */
public interface AsymmetricSigningInfo {
    RSAPrivateKey getPrivateKey();

    SigningAlgorithm getSigningAlgorithm();
}
