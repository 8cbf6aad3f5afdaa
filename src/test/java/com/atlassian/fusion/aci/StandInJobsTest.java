/*
 * Runs end to end against a JiraStandIn, which has the plug-in and a named in-memory H2 database,
 * and a BitbucketStandIn, both shared by every test through one HTTP client. The tests drive
 * registration, descriptor serving, install, verification, both kinds of uninstall and the
 * dark-feature switch, partly over REST and partly by calling Jira's services directly. Each test
 * registers the application it needs at its start and uses its own application id and principal,
 * since the servers and database persist across tests. The ENABLED property is set in start,
 * cleared in stop and briefly flipped in darkFeatureOff.
 */
package com.atlassian.fusion.aci;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.model.TestJsonFactory;
import com.atlassian.fusion.aci.rest.ACIRestClient;
import com.atlassian.fusion.aci.util.JwtTestingUtil;
import com.atlassian.fusion.aci.util.LifeCyclePayloadTestingUtil;
import com.atlassian.jwt.httpclient.CanonicalHttpUriRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BitbucketStandIn;
import stubs.JiraStandIn;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;

/**
 * Runs each job once through the plug-in as the Jira stand-in joins it, with the Bitbucket
 * stand-in at the other end.
 */
public class StandInJobsTest {
    /**
     * This system property acts as the plug-in's dark-feature switch in these tests. Setting it to
     * false makes the installation resources answer 404.
     */
    private static final String ENABLED = "atlassian.darkfeature.atlassian.plugin.aci.enabled";
    /**
     * A descriptor template with substitutions. registration() and descriptor() check that the
     * lifecycle URLs, baseUrl and web item name come out filled in.
     */
    private static final String TEMPLATE = TestJsonFactory.getJsonFromFile("ConnectDescriptorWithSubstitutions.json");
    /**
     * The add-on key the registered application is expected to have. It is also used to ask
     * Bitbucket whether the add-on is present and to address the uninstall.
     */
    private static final String ADDON_KEY = "com.some.plugin.base.test-host";

    /**
     * These are static because start() creates them once for the class and every test shares them.
     */
    private static JiraStandIn jira;
    private static BitbucketStandIn bitbucket;
    private static CloseableHttpClient http;

    @BeforeClass
    public static void start() throws Exception {
        // Set before any request is made, so the first test already sees the feature on.
        System.setProperty(ENABLED, "true");
        // Port 0 lets the server pick a free port, which getBaseUrl() reports. The host key and
        // display name show up in ADDON_KEY and in the web item name that descriptor() checks.
        jira = new JiraStandIn(0, "jdbc:h2:mem:jobs", "test-host", "Test Jira");
        bitbucket = new BitbucketStandIn(0);
        http = HttpClients.createDefault();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shuts down in reverse order of start: the client first, then Bitbucket, whose install
        // and uninstall reach into Jira, then Jira.
        http.close();
        bitbucket.stop();
        jira.stop();
        // Clears the property so later test classes in the same JVM do not see the feature on.
        System.clearProperty(ENABLED);
    }

    /**
     * Fails if the method runs past 10 seconds, for example when a call waits forever on a pooled
     * connection that was never given back.
     */
    @Test(timeout = 10_000)
    public void healthCheck() throws Exception {
        assertThat(status(new HttpGet(rest("healthcheck"))), equalTo(200));
        // The same endpoint through ACIRestClient, which returns the status code as an int.
        assertThat(new ACIRestClient(jira.getBaseUrl()).healthCheck(), equalTo(200));
        // Jetty's 404 page has a body. More calls than the client's connection pool holds, so each
        // one must release its connection.
        final ACIRestClient noPlugin = new ACIRestClient(jira.getBaseUrl() + "/missing");
        for (int call = 0; call < 10; call++) {
            assertThat(noPlugin.healthCheck(), equalTo(404));
        }
        final int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // connecting is refused. ACIRestClient reports that as 404, like a missing plug-in.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThat(new ACIRestClient("http://localhost:" + closedPort).healthCheck(), equalTo(404));
    }

    @Test
    public void registration() {
        // Two applications from one template, so that getAll is checked with more than one entry.
        jira.registrationService.register("reg-one", TEMPLATE, RemoteApplication.BITBUCKET);
        jira.registrationService.register("reg-two", TEMPLATE, RemoteApplication.BITBUCKET);

        final ConnectApplication application = jira.registrationService.get("reg-one");
        assertThat(application.getAddonKey(), equalTo(ADDON_KEY));
        final JsonObject lifecycle = new JsonParser().parse(application.getDescriptor()).getAsJsonObject()
                .getAsJsonObject("lifecycle");
        // The lifecycle paths carry the application id, so each registration gets its own install
        // and uninstall URL.
        assertThat(lifecycle.get("installed").getAsString(), equalTo("/rest/aci/1.0/installation/reg-one/install"));
        assertThat(lifecycle.get("uninstalled").getAsString(), equalTo("/rest/aci/1.0/installation/reg-one/uninstall"));
        assertThat(jira.registrationService.getAll().stream().map(ConnectApplication::getApplicationId)
                .collect(Collectors.toList()), hasItems("reg-one", "reg-two"));

        jira.registrationService.unregister("reg-one");
        try {
            jira.registrationService.get("reg-one");
            // Reached only if get found the application after unregister.
            throw new AssertionError("reg-one is still registered");
        } catch (ConnectApplicationNotFoundException expected) {
            // unregistered
        }
        // Removes every registration, including any left by tests that ran earlier, so getAll must
        // be empty.
        jira.registrationService.unregisterAll();
        assertThat(jira.registrationService.getAll(), empty());
    }

    @Test
    public void descriptor() throws Exception {
        jira.registrationService.register("desc", TEMPLATE, RemoteApplication.BITBUCKET);
        // A raw client call. EntityUtils.toString reads the body to the end, which frees the
        // connection.
        final HttpResponse response = http.execute(new HttpGet(rest("installation/desc/descriptor")));
        final JsonObject descriptor = new JsonParser().parse(EntityUtils.toString(response.getEntity())).getAsJsonObject();

        // The served descriptor takes baseUrl from the running Jira, whose port was picked at
        // startup.
        assertThat(descriptor.get("baseUrl").getAsString(), equalTo(jira.getBaseUrl()));
        assertThat(descriptor.getAsJsonObject("modules").getAsJsonArray("webItem").get(0).getAsJsonObject()
                .getAsJsonObject("name").get("value").getAsString(), equalTo("Test Jira"));
        // An unknown application id gives 404 rather than an empty descriptor.
        assertThat(status(new HttpGet(rest("installation/unknown/descriptor"))), equalTo(404));
    }

    @Test
    public void install() throws Exception {
        jira.registrationService.register("inst", TEMPLATE, RemoteApplication.BITBUCKET);

        // Bitbucket is given the descriptor URL and the principal. A 204 means its install went
        // through.
        assertThat(bitbucketInstall("inst", "{inst-user}"), equalTo(204));
        // An install callback alone stops at PENDING_VERIFICATION. The token request in
        // installAndVerify is what reaches INSTALLED.
        assertThat(stage("inst", "{inst-user}"), equalTo(Installation.LifeCycleStage.PENDING_VERIFICATION));
        // A body of one space gets 400.
        assertThat(status(post(rest("installation/inst/install"), " ", null)), equalTo(400));
        // Bitbucket makes a new shared secret for every install.
        assertThat(bitbucketInstall("inst", "{inst-user}"), equalTo(403));
    }

    @Test
    public void verification() throws Exception {
        final Installation installation = installAndVerify("verify", "{verify-user}");

        assertThat(installation.getLifeCycleStage(), equalTo(Installation.LifeCycleStage.INSTALLED));
        // After verification, the issuer registry holds the installation's shared secret under its
        // client key.
        assertThat(jira.jwtIssuerRegistry.getIssuer(installation.getClientKey()).getSharedSecret(),
                equalTo(installation.getSharedSecret()));
    }

    @Test
    public void uninstallCallback() throws Exception {
        final Installation installation = installAndVerify("uninst", "{uninst-user}");
        // A JWT for the real client key and the uninstall path under the /jira context, signed
        // with the wrong secret.
        final String forgedJwt = JwtTestingUtil.generateValidJwt("uninst", installation.getClientKey(), "not the secret",
                new CanonicalHttpUriRequest("POST", "/rest/aci/1.0/installation/uninst/uninstall", "/jira"));
        final String payload = LifeCyclePayloadTestingUtil.rawUninstallPayload(bitbucket.getBaseUrl(),
                installation.getClientKey(), "someone", "{uninst-user}");
        // A signature made with the wrong secret must give 401 and leave the installation
        // untouched.
        assertThat(status(post(rest("installation/uninst/uninstall"), payload, "JWT " + forgedJwt)), equalTo(401));

        // Asking Bitbucket to uninstall makes it send the callback itself. The 204 and the
        // UNINSTALLED stage show the callback was accepted.
        assertThat(status(bitbucketAction("uninstall", "addonKey=" + ADDON_KEY + "&uuid={uninst-user}")), equalTo(204));
        assertThat(stage("uninst", "{uninst-user}"), equalTo(Installation.LifeCycleStage.UNINSTALLED));
    }

    @Test
    public void locallyStartedUninstall() throws Exception {
        installAndVerify("local", "{local-user}");
        assertThat(bitbucket.hasAddon("{local-user}", ADDON_KEY), equalTo(true));

        // Started on the Jira side with no payload, because no callback comes from Bitbucket. The
        // add-on must then disappear on Bitbucket as well.
        jira.installationService.uninstall("local", "{local-user}", Optional.empty());

        assertThat(stage("local", "{local-user}"), equalTo(Installation.LifeCycleStage.UNINSTALLED));
        assertThat(bitbucket.hasAddon("{local-user}", ADDON_KEY), equalTo(false));
    }

    @Test
    public void darkFeatureOff() throws Exception {
        jira.registrationService.register("dark", TEMPLATE, RemoteApplication.BITBUCKET);
        // Turned off for this test only. The finally block turns it back on so tests that run
        // later see the feature enabled.
        System.setProperty(ENABLED, "false");
        try {
            assertThat(status(new HttpGet(rest("installation/dark/descriptor"))), equalTo(404));
            assertThat(status(post(rest("installation/dark/install"), "{}", null)), equalTo(404));
            // healthcheck still answers 200 with the feature off, unlike the installation
            // resources.
            assertThat(status(new HttpGet(rest("healthcheck"))), equalTo(200));
        } finally {
            System.setProperty(ENABLED, "true");
        }
    }

    /**
     * Registers the application, has Bitbucket install it, and has another plug-in ask for a
     * token, which verifies the installation first.
     */
    private static Installation installAndVerify(final String applicationId, final String principal) throws Exception {
        jira.registrationService.register(applicationId, TEMPLATE, RemoteApplication.BITBUCKET);
        assertThat(bitbucketInstall(applicationId, principal), equalTo(204));
        // The token itself is not used. The call matters because it moves the installation from
        // pending verification to INSTALLED, as verification() checks.
        assertThat(jira.jwtService.generateJwtToken(applicationId, principal, "GET",
                new URL(bitbucket.getBaseUrl() + "/api/2.0/repositories")), not(nullValue()));
        // Read back after the token call, so the returned installation shows the verified stage.
        return jira.installationService.get(applicationId, principal);
    }

    private static int bitbucketInstall(final String applicationId, final String principal) throws Exception {
        // The form fields tell Bitbucket where the descriptor is and which principal installs; the
        // username is fixed.
        return status(bitbucketAction("install", "descriptor=" + rest("installation/" + applicationId + "/descriptor")
                + "&uuid=" + principal + "&username=someone"));
    }

    private static HttpUriRequest bitbucketAction(final String action, final String form) {
        final HttpPost post = new HttpPost(bitbucket.getBaseUrl() + "/" + action);
        // A form-encoded body, unlike post(), which sends JSON.
        post.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
        return post;
    }

    private static Installation.LifeCycleStage stage(final String applicationId, final String principal) {
        return jira.installationService.get(applicationId, principal).getLifeCycleStage();
    }

    private static HttpUriRequest post(final String url, final String json, final String authorization) {
        final HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // A null value sends no Authorization header at all.
        if (authorization != null) {
            post.setHeader("Authorization", authorization);
        }
        return post;
    }

    private static int status(final HttpUriRequest request) throws Exception {
        final HttpResponse response = http.execute(request);
        // Consumes the body so the connection goes back to the shared client's pool before the
        // next request. healthCheck relies on this across its repeated calls.
        EntityUtils.consume(response.getEntity());
        return response.getStatusLine().getStatusCode();
    }

    private static String rest(final String path) {
        // Builds the plug-in's REST URLs under /rest/aci/1.0/ on the running Jira's base URL.
        return jira.getBaseUrl() + "/rest/aci/1.0/" + path;
    }
}
