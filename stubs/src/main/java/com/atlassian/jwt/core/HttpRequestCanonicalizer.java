/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.core;

import com.atlassian.jwt.CanonicalHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Computes the query string hash of a request, following the Connect JWT rule:
 * METHOD &amp; canonical path &amp; canonical query, hashed with SHA-256 into lower-case hex.
 */
public final class HttpRequestCanonicalizer {
    private HttpRequestCanonicalizer() {
    }

    public static String computeCanonicalRequestHash(final CanonicalHttpRequest request)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(canonicalize(request).getBytes(StandardCharsets.UTF_8));
        final StringBuilder hex = new StringBuilder();
        for (final byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String canonicalize(final CanonicalHttpRequest request) throws UnsupportedEncodingException {
        return request.getMethod().toUpperCase() + "&" + canonicalPath(request.getRelativePath()) + "&"
                + canonicalQuery(request.getParameterMap());
    }

    private static String canonicalPath(final String relativePath) {
        String path = relativePath == null || relativePath.isEmpty() ? "/" : relativePath;
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.replace("&", "%26");
    }

    private static String canonicalQuery(final Map<String, String[]> parameters) throws UnsupportedEncodingException {
        final Map<String, String> sorted = new TreeMap<>();
        for (final Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            if ("jwt".equals(parameter.getKey())) {
                continue;
            }
            final List<String> values = new ArrayList<>();
            for (final String value : parameter.getValue()) {
                values.add(percentEncode(value));
            }
            values.sort(null);
            sorted.put(percentEncode(parameter.getKey()), String.join(",", values));
        }
        final List<String> pairs = new ArrayList<>();
        sorted.forEach((name, values) -> pairs.add(name + "=" + values));
        return String.join("&", pairs);
    }

    /**
     * RFC 3986 percent-encoding: a space is %20 and "~" stays as it is.
     */
    private static String percentEncode(final String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
