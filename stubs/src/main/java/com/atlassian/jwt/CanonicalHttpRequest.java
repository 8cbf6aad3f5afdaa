/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt;

import java.util.Map;

/**
 * The parts of an HTTP request that its query string hash ("qsh" claim) covers.
 */
public interface CanonicalHttpRequest {
    String getMethod();

    String getRelativePath();

    Map<String, String[]> getParameterMap();
}
