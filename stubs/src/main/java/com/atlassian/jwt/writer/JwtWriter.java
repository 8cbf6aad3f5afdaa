/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.writer;

/**
 * Turns JSON claims into a signed, serialized JWT.
 */
public interface JwtWriter {
    String jsonToJwt(String json);
}
