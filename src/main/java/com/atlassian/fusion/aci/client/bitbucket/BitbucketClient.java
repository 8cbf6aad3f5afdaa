/*
 * Talks to Bitbucket over HTTP for two jobs: removing an add-on remotely and checking that an
 * installation's shared secret is still accepted. Both build a status URL from the installation's
 * base URL plus the encoded principal uuid and add-on key. doRemoteUninstall sends that request
 * unsigned, and only on a 204 does it publish an analytics event and send a JWT-signed DELETE. The
 * secret check signs its GET, so a success status shows that Bitbucket accepted the token. Every
 * request goes through doRequest, which times it, passes the response to a handler lambda and
 * closes the response. One HTTP client is created at construction and closed on shutdown.
 */
package com.atlassian.fusion.aci.client.bitbucket;

import com.atlassian.fusion.aci.api.analytics.AnalyticsService;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.exception.RemoteApplicationClientException;
import com.atlassian.fusion.aci.api.service.exception.UninstalledException;
import com.atlassian.fusion.aci.client.RemoteApplicationClient;
import com.atlassian.fusion.aci.service.ACIJwtUtility;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.core.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use Bitbucket internal end points to send information to and from Bitbucket.
 */
@Named
@ParametersAreNonnullByDefault
public class BitbucketClient implements RemoteApplicationClient {

    private static final Logger log = LoggerFactory.getLogger(BitbucketClient.class);

    /**
     * Appended directly to the installation's base URL, so a base URL of B gives B/api/2.0/addon.
     * A trailing slash on the base URL would therefore produce a double slash.
     */
    @VisibleForTesting
    static final String BB_ADDON_URL_SUFFIX = "/api/2.0/addon";

    /**
     * The two %s placeholders are filled in order: first the URL-encoded principal uuid, then the
     * URL-encoded add-on key.
     */
    @VisibleForTesting
    static final String BB_ADDON_STATUS_SUFFIX_TEMPLATE = "/api/internal/account/%s/addons/%s/status";

    private final ACIJwtUtility aciJwtUtility;

    private final AnalyticsService analyticsService;

    // A single client instance is reused for all requests of this service.
    private final CloseableHttpClient httpClient;

    @Inject
    public BitbucketClient(final ACIJwtUtility aciJwtUtility,
                           final AnalyticsService analyticsService,
                           final HttpClientFactory httpClientFactory) {
        this.aciJwtUtility = Preconditions.checkNotNull(aciJwtUtility);
        this.analyticsService = Preconditions.checkNotNull(analyticsService);

        Preconditions.checkNotNull(httpClientFactory);
        // The client is created once here and shared by every request; destroy closes it, so this
        // instance cannot send requests after the container calls destroy.
        this.httpClient = httpClientFactory.createHttpClient();
    }

    @PreDestroy
    public void destroy() {
        if (httpClient != null) {
            try {
                // A failure to close is only logged at debug level, so shutdown continues.
                httpClient.close();
            } catch (IOException e) {
                log.debug("Exception closing the http client.", e);
            }
        }
    }

    /**
     * The flow is:
     *
     * 1. we call the remote status API from Bitbucket for the installation.
     * 2. if the addon is still installed there (204), we ask Bitbucket to uninstall it.
     * 3. if the addon is already uninstalled (404) or any other response is received,
     *    the remote uninstall is cancelled.
     */

    @Override
    public void doRemoteUninstall(final ConnectApplication connectApplication,
                                  final Installation installation) throws RemoteApplicationClientException {
        try {
            log.debug("Uninstalling addon '{}' for principal '{}'.",
                    connectApplication.getAddonKey(),
                    installation.getPrincipalUuid());

            int statusResponseCode = checkInstallationStatus(installation, connectApplication);

            // Only 204 counts as still installed. A 200 or any other 2xx falls through to the last
            // branch, which cancels the uninstall just like an error response does.
            if (statusResponseCode == Response.Status.NO_CONTENT.getStatusCode()) {
                log.trace("Addon is still installed in Bitbucket. Requesting remote uninstall.");
                sendRequestInformingRemoteToUninstall(connectApplication, installation);

            } else if (statusResponseCode == Response.Status.NOT_FOUND.getStatusCode()) {
                log.debug("Cancelling remote uninstall since addon is already uninstalled in Bitbucket");

            } else {
                log.debug("Cancelling remote uninstall - received error response {}.", statusResponseCode);

            }
        } catch (UninstalledException e) {
            // UninstalledException is swallowed after logging. Every other exception, including IO
            // errors, malformed URLs and runtime exceptions, is wrapped in
            // RemoteApplicationClientException. The UninstalledException catch must come first, or
            // the generic catch would wrap it too.
            log.debug("Tried doing a remote uninstall but we've already uninstalled on our side, " +
                    "which should not be the case");

        } catch (Exception e) {
            throw new RemoteApplicationClientException("A problem was encountered during the remote uninstall", e);

        }
    }

    private void sendRequestInformingRemoteToUninstall(ConnectApplication connectApplication,
                                                       Installation installation) throws URISyntaxException, IOException {
        // The event is published before the URL is built, so it is recorded even when the URL is
        // malformed or the DELETE fails.
        analyticsService.publishLocallyInitiatedUninstall(connectApplication, installation.getPrincipalUuid());

        final URL addonUrl = new URL(installation.getBaseUrl() + BB_ADDON_URL_SUFFIX);
        HttpDelete delete = new HttpDelete(addonUrl.toURI());
        // The request is signed after it is created because the token is generated from the
        // request's own method and URI.
        setJwtAuthHeaderOnRequest(delete, connectApplication, installation);

        log.debug("Sending uninstall request for addon '{}' for principal '{}'.",
                connectApplication.getAddonKey(),
                installation.getPrincipalUuid());
        // The DELETE status is only logged. Any reply, including 4xx or 5xx, returns normally, and
        // only transport or IO errors raise an exception.
        doRequest(delete, (response, timer) -> {
            final int deleteResponseCode = response.getStatusLine().getStatusCode();
            log.debug("Uninstall request received a response in {}ms with status code '{}' and entity '{}'.",
                    timer.elapsed(TimeUnit.MILLISECONDS), deleteResponseCode, response.getEntity());
            return null;
        });
    }

    /**
     * This version of check installation status is only called from the uninstall.
     * The status request is sent without an auth header.
     */
    private int checkInstallationStatus(@Nonnull Installation installation,
                                        ConnectApplication connectApplication) throws IOException, URISyntaxException {
        // URLEncoder applies form encoding, so a space in the principal uuid or add-on key becomes
        // '+' in the path.
        URL statusUrl = new URL(installation.getBaseUrl() +
                String.format(BB_ADDON_STATUS_SUFFIX_TEMPLATE,
                        URLEncoder.encode(installation.getPrincipalUuid(), StandardCharsets.UTF_8.name()),
                        URLEncoder.encode(connectApplication.getAddonKey(), StandardCharsets.UTF_8.name())));

        log.debug("Checking status for installation of '{}' for principal '{}'.",
                connectApplication.getAddonKey(),
                installation.getPrincipalUuid());

        HttpGet getStatus = new HttpGet(statusUrl.toURI());
        // Returns the raw status code so doRemoteUninstall can choose a branch. Only 5xx responses
        // have their body read into the log.
        return doRequest(getStatus, (response, timer) -> {
            final int responseStatus = response.getStatusLine().getStatusCode();

            // Reading the body with EntityUtils.toString can throw IOException, which propagates
            // out through doRequest.
            if (responseStatus >= 500) {
                log.debug("Got error response '{}' from '{}' in {}ms with body \n '{}'",
                        responseStatus,
                        statusUrl,
                        timer.elapsed(TimeUnit.MILLISECONDS),
                        EntityUtils.toString(response.getEntity()));
            } else {
                log.debug("Got response {} from '{}' in {}ms.",
                        responseStatus,
                        statusUrl,
                        timer.elapsed(TimeUnit.MILLISECONDS));
            }
            return responseStatus;
        });
    }

    /**
     * This is the public method that checks the shared secret but hides all the checked exceptions by wrapping them
     * into a runtime exception.
     */
    @Override
    public boolean isValidSharedSecret(ConnectApplication connectApplication, Installation installation) {
        // Only IOException and URISyntaxException are wrapped. MalformedURLException is an
        // IOException, so a bad base URL also ends up here, while runtime exceptions pass through
        // unchanged.
        try {
            return isValidSharedSecretInternal(connectApplication, installation);
        } catch (IOException | URISyntaxException e) {
            final String message = "A problem was encountered during shared secret check";
            log.debug(message, e);
            throw new RemoteApplicationClientException(message, e);
        }
    }

    /**
     * Do HTTP call and return false if the shared secret is invalid.
     */
    private boolean isValidSharedSecretInternal(ConnectApplication connectApplication,
            Installation installation) throws IOException, URISyntaxException {
        log.debug("Checking shared secret for installation of '{}' for principal '{}'.",
                connectApplication.getAddonKey(),
                installation.getPrincipalUuid());

        URL statusUrl = new URL(installation.getBaseUrl() +
                String.format(BB_ADDON_STATUS_SUFFIX_TEMPLATE,
                        URLEncoder.encode(installation.getPrincipalUuid(), StandardCharsets.UTF_8.name()),
                        URLEncoder.encode(connectApplication.getAddonKey(), StandardCharsets.UTF_8.name())));

        HttpGet getStatus = new HttpGet(statusUrl.toURI());
        // Signing the status request means the reply reflects whether Bitbucket accepts a token
        // made with this installation's stored secret.
        setJwtAuthHeaderOnRequest(getStatus, connectApplication, installation);
        return doRequest(getStatus, (response, timer) -> {
            final int responseStatus = response.getStatusLine().getStatusCode();
            // The status maps to the result as follows: 400 and above gives false with the body
            // logged, 300 to 399 gives false, and anything lower gives true. For example, 401
            // returns false and 204 returns true.
            if (responseStatus >= 400) {
                log.debug("Got error response '{}' from '{}' in {}ms with body \n '{}'",
                        responseStatus,
                        statusUrl,
                        timer.elapsed(TimeUnit.MILLISECONDS),
                        EntityUtils.toString(response.getEntity()));
                return false;
            }
            if (responseStatus >= 300) {
                log.debug("Got redirect response '{}' from '{}' in {}ms with body" +
                                " \n '{}', but we don't support redirects here",
                        responseStatus,
                        statusUrl,
                        timer.elapsed(TimeUnit.MILLISECONDS),
                        EntityUtils.toString(response.getEntity()));
                return false;
            } else {
                log.debug("Got response {} from '{}' in {}ms for shared secret check.",
                        responseStatus,
                        statusUrl,
                        timer.elapsed(TimeUnit.MILLISECONDS));
            }
            return true;
        });
    }

    private void setJwtAuthHeaderOnRequest(HttpUriRequest httpUriRequest,
                                           ConnectApplication connectApplication,
                                           Installation installation) throws MalformedURLException {
        // The header value is the literal "JWT " followed by the token that ACIJwtUtility builds
        // for this request's method and URL. Converting the URI to a URL can throw
        // MalformedURLException.
        httpUriRequest.setHeader("Authorization",
                "JWT "
                        + aciJwtUtility.generateJwtToken(
                        connectApplication,
                        installation,
                        httpUriRequest.getMethod(),
                        httpUriRequest.getURI().toURL()));
    }

    private <T> T doRequest(final HttpUriRequest request,
                            final ResponseHandler<HttpResponse, Stopwatch, T> responseHandler) throws IOException {
        // The stopwatch is stopped as soon as execute returns, so the elapsed time covers the
        // network round trip but not the handler reading the body.
        Stopwatch timer = Stopwatch.createStarted();
        // Try-with-resources closes the response once the handler returns or throws, so a handler
        // must read everything it needs inside apply.
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            timer.stop();
            return responseHandler.apply(response, timer);
        }
    }

    /**
     * Works like BiFunction but may throw IOException, which the handlers need because
     * EntityUtils.toString can throw it.
     */
    @FunctionalInterface
    public interface ResponseHandler<T, U, R> {
        R apply(T t, U u) throws IOException;
    }
}
