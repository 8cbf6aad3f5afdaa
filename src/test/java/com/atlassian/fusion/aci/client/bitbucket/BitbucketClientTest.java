/*
 * Tests BitbucketClient's remote uninstall and shared-secret check by giving it a mocked HTTP
 * client through a mocked factory, then scripting what each request returns. Before each test,
 * setup builds the expected status GET and add-on DELETE requests plus one mocked response per
 * status code. Each test stubs httpClient.execute with a custom matcher that recognises one of
 * those expected requests, runs the client, and checks analytics, JWT signing, whether a DELETE
 * went out and which responses were closed. The MockitoRule fills the @Mock fields before setup
 * runs, so the stubs there always apply to fresh mocks.
 */
package com.atlassian.fusion.aci.client.bitbucket;

import com.atlassian.fusion.aci.api.analytics.AnalyticsService;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.exception.RemoteApplicationClientException;
import com.atlassian.fusion.aci.api.service.exception.UninstalledException;
import com.atlassian.fusion.aci.service.ACIJwtUtility;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicStatusLine;
import org.hamcrest.Description;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.Mock;
import org.mockito.junit.MockitoRule;

import static com.atlassian.fusion.aci.TestingUrls.BITBUCKET_BASE_URL_AS_STRING;
import static com.atlassian.fusion.aci.api.model.RemoteApplication.BITBUCKET;
import static com.google.common.collect.Lists.newArrayList;
import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.http.HttpHeaders.AUTHORIZATION;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.junit.MockitoJUnit.rule;

/**
 * Drives BitbucketClient against a mocked HTTP client: a status GET decides whether a JWT-signed
 * DELETE follows, and every response must be closed.
 */
public class BitbucketClientTest {
    /**
     * The identifiers contain spaces on purpose, so the status URL built from PRINCIPAL_ID and
     * ADDON_KEY only matches if the client URL-encodes them.
     */
    private static final String APP_ID = "the app id";
    private static final String PRINCIPAL_ID = "the principal uuid";
    private static final String PRINCIPAL_USERNAME = "the principal username";
    private static final String ADDON_KEY = "the unique addon key";
    /**
     * Returned by the JWT stub; the expected DELETE carries it after the "JWT " prefix.
     */
    private static final String VALID_JWT = "thisisa.valid.jwttoken";

    /**
     * Rebuilt in every setup, so a close() verified in one test never counts a call from another.
     */
    private CloseableHttpResponse statusSuccessResponse;
    private CloseableHttpResponse statusUninstalledResponse;
    private CloseableHttpResponse uninstallSuccessResponse;
    private CloseableHttpResponse statusUnexpectedResponse;
    private CloseableHttpResponse unauthorizedResponse;
    private CloseableHttpResponse redirectResponse;

    /**
     * The same URL instance is used for the JWT stub and the expected DELETE, so signing and
     * sending must target one address.
     */
    private URL addonUrl;
    /**
     * The expected requests the matchers compare against; delete gains its Authorization header
     * only in the tests that send it.
     */
    private HttpGet get;
    private HttpDelete delete;

    @Rule
    public MockitoRule mockitoRule = rule();

    @Mock
    private CloseableHttpClient httpClient;
    @Mock
    private Installation installation;
    /**
     * Kept as a real object holding the installation mock, so JWT and analytics stubs match it by
     * equality.
     */
    private ConnectApplication connectApplication;
    @Mock
    private ACIJwtUtility aciJwtUtility;
    @Mock
    private AnalyticsService analyticsService;
    @Mock
    private HttpClientFactory httpClientFactory;

    private BitbucketClient bitbucketClient;

    @Before
    public void setup() throws Exception {
        // The client must get its HTTP client from this factory for any of the execute stubs to
        // take effect.
        when(httpClientFactory.createHttpClient()).thenReturn(httpClient);

        // The base URL prefixes both expected requests, and the principal UUID fills the status
        // path and the analytics call.
        when(installation.getBaseUrl()).thenReturn(BITBUCKET_BASE_URL_AS_STRING);
        when(installation.getPrincipalUuid()).thenReturn(PRINCIPAL_ID);
        when(installation.getPrincipalUsername()).thenReturn(PRINCIPAL_USERNAME);

        // Built as a real object around the installation mock, matching the field comment above.
        connectApplication = new ConnectApplication(APP_ID, ADDON_KEY, "descriptor", BITBUCKET,
                newArrayList(installation));

        // Created after the factory stub, though the shown tests do not show when the client calls
        // the factory.
        bitbucketClient = new BitbucketClient(aciJwtUtility, analyticsService, httpClientFactory);

        // URLEncoder form-encodes spaces as '+', so "the principal uuid" becomes
        // "the+principal+uuid"; the GET stubs match only if the client encodes path parts the same
        // way.
        URL statusUrl = new URL(BITBUCKET_BASE_URL_AS_STRING + format("/api/internal/account/%s/addons/%s/status",
                URLEncoder.encode(PRINCIPAL_ID, UTF_8.name()), URLEncoder.encode(ADDON_KEY, UTF_8.name())));
        // Built from a URI because the GET matcher compares getURI() results.
        get = new HttpGet(statusUrl.toURI());

        addonUrl = new URL(BITBUCKET_BASE_URL_AS_STRING + "/api/2.0/addon");
        delete = new HttpDelete(addonUrl.toURI());

        // A 204 means the add-on is installed and the shared secret is accepted; 404 means
        // Bitbucket no longer has it installed.
        statusSuccessResponse = createHttpResponse(HttpStatus.SC_NO_CONTENT);
        statusUninstalledResponse = createHttpResponse(HttpStatus.SC_NOT_FOUND);
        uninstallSuccessResponse = createHttpResponse(HttpStatus.SC_NO_CONTENT);
        // 500, like the 404 above, is a non-204 status that must stop the uninstall before any
        // DELETE.
        statusUnexpectedResponse = createHttpResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        // The 401 and 301 responses are used only by the isValidSharedSecret tests.
        unauthorizedResponse = createHttpResponse(HttpStatus.SC_UNAUTHORIZED);
        redirectResponse = createHttpResponse(HttpStatus.SC_MOVED_PERMANENTLY);
    }

    @Test
    public void doRemoteUninstall_shouldFireAnalyticsAndSendDelete_forLocallyInitiatedUninstall()
            throws Exception {
        // An execute call whose argument fails this matcher gets the mock's default null instead
        // of the stubbed response.
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(statusSuccessResponse);

        // The stub fires only for the method string "DELETE" and an addonUrl equal to the expected
        // one; any other arguments make the mock return null.
        when(aciJwtUtility.generateJwtToken(connectApplication, installation, "DELETE", addonUrl))
                .thenReturn(VALID_JWT);
        // The expected DELETE carries "JWT thisisa.valid.jwttoken"; HttpDeleteMatcher compares
        // this header exactly.
        delete.setHeader("Authorization", "JWT " + VALID_JWT);
        when(httpClient.execute(argThat(new HttpDeleteMatcher(delete))))
                .thenReturn(uninstallSuccessResponse);

        // Expected path: GET status returns 204, then sign, then send the DELETE, then close both
        // responses.
        bitbucketClient.doRemoteUninstall(connectApplication, installation);

        // installation.getPrincipalUuid() returns the stubbed PRINCIPAL_ID, so analytics must be
        // published with "the principal uuid".
        verify(analyticsService).publishLocallyInitiatedUninstall(connectApplication, installation.getPrincipalUuid());
        // Default verify mode requires exactly one matching DELETE.
        verify(httpClient).execute(argThat(new HttpDeleteMatcher(delete)));
        // Both the status response and the uninstall response must be closed.
        verify(statusSuccessResponse).close();
        verify(uninstallSuccessResponse).close();
    }

    @Test
    public void doRemoteUninstall_shouldSwallowTheUninstalledException_ifThrownWhenGeneratingJwts() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(statusSuccessResponse);

        // An UninstalledException while signing must not escape doRemoteUninstall, and the status
        // response is still closed.
        when(aciJwtUtility.generateJwtToken(connectApplication, installation, "DELETE", addonUrl))
                .thenThrow(new UninstalledException(APP_ID, PRINCIPAL_ID));

        bitbucketClient.doRemoteUninstall(connectApplication, installation);

        verify(statusSuccessResponse).close();
    }

    @Test
    public void doRemoteUninstall_throwsRemoteApplicationClientException_whenIOExceptionOccurs() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(statusSuccessResponse);

        when(aciJwtUtility.generateJwtToken(connectApplication, installation, "DELETE", addonUrl))
                .thenReturn(VALID_JWT);
        // Set before the matcher is built so the expected request has one header, the same count
        // the client's DELETE must have.
        delete.setHeader("Authorization", "JWT " + VALID_JWT);
        // An IOException from the DELETE surfaces as RemoteApplicationClientException.
        when(httpClient.execute(argThat(new HttpDeleteMatcher(delete))))
                .thenThrow(new IOException());

        // fail runs only if doRemoteUninstall returns without throwing.
        try {
            bitbucketClient.doRemoteUninstall(connectApplication, installation);
            fail("RemoteApplicationClientException expected");
        } catch (RemoteApplicationClientException expected) {
            // the IOException, wrapped
        }

        // The status response must be closed even when the later DELETE throws.
        verify(statusSuccessResponse).close();
    }

    @Test
    public void doRemoteUninstall_doesNotSendDeleteRequest_whenAlreadyUninstalledInBitbucket() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(statusUninstalledResponse);

        // A 404 status response must end the flow before signing.
        tryRemoteUninstallAndAssertWeFailAtStatusCheck(statusUninstalledResponse);
    }

    @Test
    public void doRemoteUninstall_doesNotSendDeleteRequest_whenStatusCheckReturnsUnexpectedResponse() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(statusUnexpectedResponse);

        tryRemoteUninstallAndAssertWeFailAtStatusCheck(statusUnexpectedResponse);
    }

    /**
     * Any non-204 status stops the uninstall before signing, so no JWT is generated and no DELETE
     * is sent, yet the status response is still closed.
     */
    private void tryRemoteUninstallAndAssertWeFailAtStatusCheck(CloseableHttpResponse response) throws Exception {
        bitbucketClient.doRemoteUninstall(connectApplication, installation);

        // never() with any() matchers forbids signing for any arguments at all, not just the
        // DELETE ones.
        verify(aciJwtUtility, never()).generateJwtToken(any(ConnectApplication.class), any(Installation.class),
                anyString(), any(URL.class));
        // Combined with the check above, this proves the flow stopped at the status check rather
        // than failing later.
        verify(httpClient, never()).execute(argThat(new HttpDeleteMatcher(delete)));
        // Closes the specific response passed in, whichever status it carried.
        verify(response).close();
    }

    @Test
    public void isValidSharedSecret_returnsTrue_if204ResponseFromBitbucket() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(statusSuccessResponse);

        // isValidSharedSecret uses the same status GET as doRemoteUninstall, so the same matcher
        // and URL apply.
        boolean result = bitbucketClient.isValidSharedSecret(connectApplication, installation);

        // Only a 204 counts as a valid secret; 500, 401 and 301 all give false.
        assertThat("isValid returned true for good shared secret", result, is(true));
    }

    @Test
    public void isValidSharedSecret_returnsFalse_ifUnexpectedResponseFromBitbucket() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(statusUnexpectedResponse);

        boolean result = bitbucketClient.isValidSharedSecret(connectApplication, installation);

        assertThat("isValid returned false for bogus shared secret", result, is(false));

    }

    @Test
    public void isValidSharedSecret_returnsFalse_ifUnauthorizedResponseFromBitbucket() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(unauthorizedResponse);

        boolean result = bitbucketClient.isValidSharedSecret(connectApplication, installation);

        assertThat("isValid returned false for bogus shared secret", result, is(false));
    }

    @Test
    public void isValidSharedSecret_returnsFalse_ifRedirectResponseFromBitbucket() throws Exception {
        when(httpClient.execute(argThat(new HttpGetMatcher(get))))
                .thenReturn(redirectResponse);

        boolean result = bitbucketClient.isValidSharedSecret(connectApplication, installation);

        assertThat("isValid returned false for bogus shared secret", result, is(false));
    }

    /**
     * Responses are mocks so close() can be verified; the entity is a non-null mock so the client
     * can consume it, and the reason phrase is left null.
     */
    private static CloseableHttpResponse createHttpResponse(int statusCode) {
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        // Only the status code varies between responses; the client reads it through
        // getStatusLine().
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(HttpVersion.HTTP_1_1, statusCode, null));
        // Each response gets its own fresh entity mock.
        when(response.getEntity()).thenReturn(mock(HttpEntity.class));
        return response;
    }

    /**
     * Matches a DELETE by URI, protocol version, header count and the Authorization header. Both
     * requests must carry that header, and any extra header the client adds breaks the match.
     */
    private class HttpDeleteMatcher extends ArgumentMatcher<HttpDelete> {
        /**
         * Holds a reference to the shared delete object, so a header set on it before the matcher
         * runs is part of the expectation.
         */
        private HttpDelete delete;

        public HttpDeleteMatcher(HttpDelete delete) {
            this.delete = delete;
        }

        /**
         * Hamcrest shows this text when a verify or stub finds no matching DELETE.
         */
        public void describeTo(Description description) {
            description.appendText("URL, JWT token and protocol version should match");
        }

        public boolean matches(Object item) {
            // Same instance matches at once; null or another request class never matches.
            if (delete == item) {
                return true;
            } else if (item == null || delete.getClass() != item.getClass()) {
                return false;
            } else {
                HttpDelete that = (HttpDelete) item;
                // Header count is compared first and short-circuits: the expected DELETE has one
                // header, so a request with zero headers fails here before any Authorization
                // header is read.
                return delete.getAllHeaders().length == that.getAllHeaders().length
                        && delete.getFirstHeader(AUTHORIZATION).getName().equals(
                        that.getFirstHeader(AUTHORIZATION).getName())
                        && delete.getFirstHeader(AUTHORIZATION).getValue().equals(
                        that.getFirstHeader(AUTHORIZATION).getValue())
                        && delete.getURI().equals(that.getURI())
                        && delete.getProtocolVersion().equals(that.getProtocolVersion());
            }

        }
    }

    /**
     * Matches a GET by URI and protocol version only, so the stubs apply whatever headers the
     * client sets on the status request.
     */
    private class HttpGetMatcher extends ArgumentMatcher<HttpGet> {
        /**
         * Holds a reference to the GET built in setup.
         */
        private HttpGet get;

        public HttpGetMatcher(HttpGet get) {
            this.get = get;
        }

        public void describeTo(Description description) {
            description.appendText("URL and protocol version should match");
        }

        /**
         * Same identity, null and class checks as the DELETE matcher, so a DELETE passed to this
         * matcher never matches.
         */
        public boolean matches(Object item) {
            if (get == item) {
                return true;
            } else if (item == null || get.getClass() != item.getClass()) {
                return false;
            } else {
                HttpGet that = (HttpGet) item;
                // URI equality includes the encoded path, so "the+principal+uuid" and
                // "the%20principal%20uuid" would not match.
                return get.getURI().equals(that.getURI())
                        && get.getProtocolVersion().equals(that.getProtocolVersion());
            }

        }
    }
}
