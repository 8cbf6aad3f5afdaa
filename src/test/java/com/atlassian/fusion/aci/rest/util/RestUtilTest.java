/*
 * Checks how RestUtil rebuilds the externally visible base URL and full request URL from the parts
 * of a servlet request. mockRequest stubs a plain HTTP request on the default port under a context
 * path, and each test overrides one or two parts: servlet path, context path, port, path info,
 * query string or forwarded headers. Unstubbed calls such as getHeader and getPathInfo return null
 * from the mock, so forwarded headers and path info are absent unless a test stubs them.
 */
package com.atlassian.fusion.aci.rest.util;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class RestUtilTest
{
    /**
     * Builds the shared baseline: scheme http, port 80, context path /bar and servlet path
     * /rest/plugin/1.0/resource, with no query string.
     */
    private HttpServletRequest mockRequest()
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteHost()).thenReturn("remote.host");
        when(request.getRemoteAddr()).thenReturn("0.0.0.0");
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://some.url/bar/rest/plugin/1.0/resource"));
        when(request.getScheme()).thenReturn("http");
        when(request.getProtocol()).thenReturn("HTTP/1.1");
        when(request.getServerPort()).thenReturn(80);
        when(request.getServerName()).thenReturn("some.url");
        when(request.getContextPath()).thenReturn("/bar");
        when(request.getServletPath()).thenReturn("/rest/plugin/1.0/resource");
        when(request.getQueryString()).thenReturn(null);
        return request;
    }

    @Test
    public void testGetBaseUrlWithContextAndPath() throws Exception
    {
        HttpServletRequest request = mockRequest();
        // The expected base URL is scheme, host and context path. Port 80 with http is left out,
        // and the servlet path is dropped.
        assertThat(RestUtil.getExternalBaseUrl(request).toExternalForm(), is("http://some.url/bar"));
    }

    @Test
    public void testGetRequestUrlWithContextAndPath() throws Exception
    {
        HttpServletRequest request = mockRequest();
        // The full URL is expected to be the base URL followed by the servlet path.
        assertThat(RestUtil.getExternalRequestUrl(request).toExternalForm(),
                is("http://some.url/bar/rest/plugin/1.0/resource"));
    }

    @Test
    public void testGetBaseUrlWithContextAndNoPath() throws Exception
    {
        HttpServletRequest request = mockRequest();
        when(request.getServletPath()).thenReturn("");
        assertThat(RestUtil.getExternalBaseUrl(request).toExternalForm(), is("http://some.url/bar"));
    }

    @Test
    public void testGetRequestUrlWithContextAndNoPath() throws Exception
    {
        HttpServletRequest request = mockRequest();
        // getRequestURL still reports the full path, but the expected result follows the emptied
        // servlet path, so the URL is expected to be built from its parts.
        when(request.getServletPath()).thenReturn("");
        assertThat(RestUtil.getExternalRequestUrl(request).toExternalForm(), is("http://some.url/bar"));
    }

    @Test
    public void testGetBaseUrlWithNoContextAndNoPath() throws Exception
    {
        HttpServletRequest request = mockRequest();
        when(request.getServletPath()).thenReturn("");
        when(request.getContextPath()).thenReturn("");
        // With both paths empty only scheme and host remain, with no trailing slash.
        assertThat(RestUtil.getExternalBaseUrl(request).toExternalForm(), is("http://some.url"));
    }

    @Test
    public void testGetRequestUrlWithNoContextAndNoPath() throws Exception
    {
        HttpServletRequest request = mockRequest();
        when(request.getServletPath()).thenReturn("");
        when(request.getContextPath()).thenReturn("");
        assertThat(RestUtil.getExternalRequestUrl(request).toExternalForm(), is("http://some.url"));
    }

    @Test
    public void testGetBaseUrlWithXForwardedHeaders() throws Exception
    {
        HttpServletRequest request = mockRequest();
        // Forwarded proto, port and host replace the request's own values, while the context path
        // /bar is still appended. Port 333 appears because it is not the default for https.
        when(request.getHeader(eq("x-forwarded-proto"))).thenReturn("https");
        when(request.getHeader(eq("x-forwarded-port"))).thenReturn("333");
        when(request.getHeader(eq("x-forwarded-host"))).thenReturn("www.example.com");
        assertThat(RestUtil.getExternalBaseUrl(request).toExternalForm(), is("https://www.example.com:333/bar"));
    }

    @Test
    public void testGetRequestUrlWithXForwardedHeaders() throws Exception
    {
        HttpServletRequest request = mockRequest();
        when(request.getHeader(eq("x-forwarded-proto"))).thenReturn("https");
        when(request.getHeader(eq("x-forwarded-port"))).thenReturn("333");
        when(request.getHeader(eq("x-forwarded-host"))).thenReturn("www.example.com");
        assertThat(RestUtil.getExternalRequestUrl(request).toExternalForm(),
                is("https://www.example.com:333/bar/rest/plugin/1.0/resource"));
    }

    @Test
    public void testGetBaseUrlWithNonStandardPort() throws Exception
    {
        HttpServletRequest request = mockRequest();
        // A non-default port must appear after the host, as :333, before the context path.
        when(request.getServerPort()).thenReturn(333);
        assertThat(RestUtil.getExternalBaseUrl(request).toExternalForm(), is("http://some.url:333/bar"));
    }

    @Test
    public void testGetRequestUrlWithNonStandardPort() throws Exception
    {
        HttpServletRequest request = mockRequest();
        when(request.getServerPort()).thenReturn(333);
        assertThat(RestUtil.getExternalRequestUrl(request).toExternalForm(),
                is("http://some.url:333/bar/rest/plugin/1.0/resource"));
    }

    @Test
    public void testGetRequestUrlWithPathInfo() throws Exception
    {
        HttpServletRequest request = mockRequest();
        // A servlet mapped to /rest/* gets the rest of the path as path info.
        when(request.getServletPath()).thenReturn("/rest");
        // Path info is appended after the servlet path, so /rest plus /plugin/1.0/resource
        // rebuilds the same URL as the baseline.
        when(request.getPathInfo()).thenReturn("/plugin/1.0/resource");
        assertThat(RestUtil.getExternalRequestUrl(request).toExternalForm(),
                is("http://some.url/bar/rest/plugin/1.0/resource"));
    }

    @Test
    public void testGetRequestUrlWithQueryString() throws Exception
    {
        HttpServletRequest request = mockRequest();
        // The query string is joined after a question mark and kept exactly as given.
        when(request.getQueryString()).thenReturn("a=1&b=2");
        assertThat(RestUtil.getExternalRequestUrl(request).toExternalForm(),
                is("http://some.url/bar/rest/plugin/1.0/resource?a=1&b=2"));
    }
}
