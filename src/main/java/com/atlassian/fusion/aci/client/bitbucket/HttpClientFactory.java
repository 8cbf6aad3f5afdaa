/*
 * Supplies the Apache HTTP client that BitbucketClient uses; HttpClients.createSystem configures
 * it from JVM system properties such as proxy settings.
 */
package com.atlassian.fusion.aci.client.bitbucket;

import javax.inject.Named;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@Named
public class HttpClientFactory {

    public CloseableHttpClient createHttpClient() {
        return HttpClients.createSystem();
    }
}
