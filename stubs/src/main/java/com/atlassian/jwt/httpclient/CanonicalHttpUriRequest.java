/*
 * Stand-in for the atlassian-jwt library: a small working replacement with only the members that
 * this project calls, written from those callers. Not the library's code.
 */
package com.atlassian.jwt.httpclient;

import com.atlassian.jwt.CanonicalHttpRequest;

import java.util.Collections;
import java.util.Map;

/**
 * A request given by its method, path, context path and parameters. The relative path is the path
 * less a leading context path.
 */
public class CanonicalHttpUriRequest implements CanonicalHttpRequest {
    private final String method;
    private final String relativePath;
    private final Map<String, String[]> parameterMap;

    public CanonicalHttpUriRequest(final String method, final String path, final String contextPath) {
        this(method, path, contextPath, Collections.<String, String[]>emptyMap());
    }

    public CanonicalHttpUriRequest(final String method, final String path, final String contextPath,
                                   final Map<String, String[]> parameterMap) {
        this.method = method;
        this.relativePath = contextPath != null && !contextPath.isEmpty() && path.startsWith(contextPath)
                ? path.substring(contextPath.length())
                : path;
        this.parameterMap = parameterMap;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }
}
