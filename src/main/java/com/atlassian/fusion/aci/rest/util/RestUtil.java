package com.atlassian.fusion.aci.rest.util;

import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RestUtil {

    private RestUtil() {
    }

    /**
     * Returns the external request URL of the request, built from the external base URL,
     * the servlet path, the path info and the query string.
     * @param request http servlet request
     * @return external request URL
     * @throws MalformedURLException if the URL cannot be built
     */
    @Nonnull
    public static URL getExternalRequestUrl(@Nonnull final HttpServletRequest request) throws MalformedURLException {
        Preconditions.checkNotNull(request);
        // Each forwarding header overrides its own request value only when non-blank, so a proxy
        // may set some headers and not others.
        final URL baseUrl = getExternalBaseUrl(request);  // URL of deployment
        final String queryString = request.getQueryString();

        // A blank or null query string adds nothing, so the URL never ends in a bare "?".
        final String query = StringUtils.isBlank(queryString) ? "" : ("?" + queryString);

        return new URL(baseUrl.toExternalForm() + request.getServletPath()
                + StringUtils.defaultString(request.getPathInfo()) + query);
    }

    /**
     * Returns the external base URL, i.e. a URL with scheme, host, port and context
     * path, for this request. Forwarding headers take precedence over the request's own values.
     *
     * @param request the {@link javax.servlet.http.HttpServletRequest}
     * @return the base URL
     * @throws MalformedURLException if the URL cannot be built
     */
    @Nonnull
    public static URL getExternalBaseUrl(@Nonnull final HttpServletRequest request) throws MalformedURLException {
        Preconditions.checkNotNull(request);

        final String xForwardedProto = request.getHeader("x-forwarded-proto");
        final String scheme = StringUtils.isBlank(xForwardedProto) ? request.getScheme() : xForwardedProto;

        final String xForwardedHost = request.getHeader("x-forwarded-host");
        final String host = StringUtils.isBlank(xForwardedHost) ? request.getServerName() : xForwardedHost;

        final String xForwardedPort = request.getHeader("x-forwarded-port");
        // A non-numeric x-forwarded-port makes Integer.parseInt throw NumberFormatException, which
        // is not a MalformedURLException.
        int serverPort = StringUtils.isBlank(xForwardedPort) ? request.getServerPort() : Integer.parseInt(xForwardedPort);
        // Ports 80 and 443 are dropped whatever the scheme, and any other port is kept. For
        // example, 8443 becomes ":8443".
        final String port = (serverPort == 80 || serverPort == 443) ? "": (":" + serverPort);

        final String contextPath = request.getContextPath();
        // A root context of "/" counts as empty, so the base URL never ends in a slash.
        String context = (StringUtils.isBlank(contextPath) || contextPath.equals("/")) ? "" : contextPath;

        final String urlString = scheme + "://" + host + port + context;
        return new URL(urlString);
    }

}
