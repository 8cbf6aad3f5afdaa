/*
 * Asks a remote instance for its health status over HTTP and returns the status code it answers
 * with. The constructor parses the base URL once and creates one client that every call shares.
 * Each healthCheck call appends the fixed REST path to that base, sends a GET, drains the body,
 * and returns the status; a refused connection comes back as 404 instead of an exception.
 */
package com.atlassian.fusion.aci.rest;

import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ACIRestClient {
    private static final String REST_API_BASE = "/rest/aci/1.0";
    private static final String HEALTHCHECK_ENDPOINT = "/healthcheck";

    private final URL baseUrl;
    private final HttpClient httpClient;

    public ACIRestClient(String baseUrl) throws Exception {
        this.baseUrl = new URL(baseUrl);
        this.httpClient = HttpClients.createSystem();
    }

    public int healthCheck() throws Exception {
        try {
            HttpGet get = new HttpGet(healthCheckURI());
            HttpResponse response = httpClient.execute(get);
            // Reading the body to its end hands the connection back to the pool.
            EntityUtils.consume(response.getEntity());
            return response.getStatusLine().getStatusCode();
        } catch (HttpHostConnectException hhce) {
            // A refused connection is reported as 404, so callers see an unreachable host as a
            // status code rather than an exception.
            return 404;
        }
    }

    private URI healthCheckURI() throws Exception {
        return new URL(baseUrl.toExternalForm() + REST_API_BASE + HEALTHCHECK_ENDPOINT).toURI();
    }
}
