/*
 * Integration tests for the descriptor REST resource that drive a running test tenant through an
 * HTTP test client to register a connect application, post install and uninstall lifecycle
 * callbacks, and check the resulting installation state. A WireMock server started once per class
 * answers the status requests that the stubs in setup cover, and its stubs are reset after each
 * test and re-registered before the next. Every test first clears all applications, then registers
 * the same descriptor, so install counts start from zero. Uninstall tests need an installation
 * that was posted and then verified, and they sign their requests with JWTs built from the same
 * client key and shared secret as the install payload.
 */
package it.com.tormevex.fusion.aci.rest;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.Installation.LifeCycleStage;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.model.LifeCyclePayloadFactory;
import com.atlassian.fusion.aci.model.TestJsonFactory;
import com.atlassian.fusion.aci.test.ACITestClient;
import com.atlassian.fusion.aci.util.JwtTestingUtil;
import com.atlassian.fusion.aci.util.LifeCyclePayloadTestingUtil;
import com.atlassian.jira.functest.framework.suite.Category;
import com.atlassian.jira.functest.framework.suite.WebTest;
import com.atlassian.jira.functest.rule.data.ImportSql;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.com.tormevex.fusion.aci.TestTenant;

import java.util.Optional;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.client.WireMock.urlMatching;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

/**
 * REST endpoint tests for {@link DescriptorResource}
 */
@WebTest(Category.FUNC_TEST)
@ImportSql("empty.sql")
public class DescriptorResourceTest {
    /**
     * Fixed local port for the stub server; BASE_URL is built from it, so the base URL placed in
     * every lifecycle payload below names this stub server.
     */
    static private final int WIREMOCK_PORT = 8081;

    static private final String APPLICATION_ID = "ACI_TEST_PLUGIN_INSTALL_KEY";
    /**
     * Descriptor JSON loaded once from a test resource; every test registers this same text under
     * APPLICATION_ID.
     */
    static private final String DESCRIPTOR = TestJsonFactory.getJsonFromFile("ValidConnectDescriptor.json");
    static private final String BASE_URL = "http://localhost:" + WIREMOCK_PORT;
    /**
     * Principal UUID is the key that getInstallation and isInstalled look installations up by, so
     * it must match the UUID inside the install and uninstall payloads.
     */
    static private final String PRINCIPAL_UUID = "{123AAA}";
    static private final String PRINCIPAL_USERNAME = "username";
    static private final String CLIENT_KEY1 = "clientkey1";
    static private final String CLIENT_KEY2 = "clientkey2";
    /**
     * Shared secret embedded in the default install payload and used to sign the uninstall JWTs;
     * the two must match for the uninstall to be accepted.
     */
    static private final String SHARED_SECRET = "JuXwwYbutf3fQH3qNDEHvuh0UWDhpiY1";

    /**
     * Default install payload for CLIENT_KEY1 and PRINCIPAL_UUID; the helper methods and several
     * tests post it unchanged.
     */
    static private final String RAW_INSTALL_PAYLOAD =
            LifeCyclePayloadTestingUtil.rawInstallPayload(BASE_URL, CLIENT_KEY1, PRINCIPAL_USERNAME,
                                                          PRINCIPAL_UUID, SHARED_SECRET);
    /**
     * Uninstall payload for the same client key and principal as RAW_INSTALL_PAYLOAD, so it
     * targets the installation that payload creates.
     */
    static private final String RAW_UNINSTALL_PAYLOAD =
            LifeCyclePayloadTestingUtil.rawUninstallPayload(BASE_URL, CLIENT_KEY1, PRINCIPAL_USERNAME, PRINCIPAL_UUID);

    /**
     * Uninstall payload read from a resource file; its client key, username and UUID drive the
     * matching install in the real-life payload test.
     */
    static private final String ACTUAL_UNINSTALL_PAYLOAD =
            TestJsonFactory.getJsonFromFile("actualUninstallPayload.json");

    /**
     * Install payload built without a principal; the server must reject it with 400 and store
     * nothing.
     */
    static private final String RAW_INSTALL_PAYLOAD_NO_PRINCIPAL =
            LifeCyclePayloadTestingUtil.rawInstallPayloadWithNoPrincipal(BASE_URL, CLIENT_KEY1, SHARED_SECRET);

    /**
     * Built once for the whole class from CLIENT_KEY1, SHARED_SECRET and the uninstall canonical
     * request for APPLICATION_ID, so each JWT it generates fits RAW_UNINSTALL_PAYLOAD; the
     * generate methods vary one part of the token per test.
     */
    static private JwtTestingUtil jwtTestingUtil =
            new JwtTestingUtil(APPLICATION_ID, CLIENT_KEY1, SHARED_SECRET,
                               JwtTestingUtil.aciPostUninstallCanonicalRequest(APPLICATION_ID));

    /**
     * Shared by all tests in the class; created and started in setupClass and stopped only in
     * afterClass.
     */
    static private WireMockServer wireMockServer;

    @BeforeClass
    static public void setupClass() {
        // Started before any test so the stubs registered in setup have a running server to attach
        // to.
        wireMockServer = new WireMockServer(wireMockConfig().port(WIREMOCK_PORT));
        wireMockServer.start();
    }

    @AfterClass
    static public void afterClass() {
        // Pause briefly before stopping Wiremock.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Wraps the interrupt so the class teardown fails visibly instead of going on to stop
            // the server after an interrupted pause.
            throw new RuntimeException(e);
        }
        wireMockServer.stop();
    }

    /**
     * JUnit rule provisioning a tenant for each test instance; setup takes the test client from
     * it, so the rule must be in place before setup runs.
     */
    @Rule
    public TestTenant tenant = TestTenant.provision();

    private ACITestClient testClient;

    @Before
    public void setup() throws Exception {
        // Regex path matching any account and addon segment before "/status"; the extra format
        // arguments do not change the pattern.
        final String internalPath =
                String.format("/api/internal/account/.+/addons/.+/status", PRINCIPAL_UUID, APPLICATION_ID);
        // Any matching status GET answers 204 with no body.
        wireMockServer.stubFor(
                WireMock.get(urlMatching(internalPath))
                        .willReturn(aResponse().withStatus(204)));

        // GET on the exact addon path also answers 204.
        wireMockServer.stubFor(
                WireMock.get(urlEqualTo("/api/2.0/addon"))
                        .willReturn(aResponse().withStatus(204)));

        testClient = tenant.getTestClient();
        // Removes every application so each test begins with no registration and no installations;
        // the zero and one counts asserted below depend on this.
        testClient.removeAllApplications();
    }

    @After
    public void tearDown() {
        // Clears the stubs so no test sees mappings left by another; the server keeps running and
        // setup re-registers the stubs.
        wireMockServer.resetMappings();
    }

    @Test
    public void testRegisterAndGet() throws Exception {
        // Registering a descriptor answers 200; each test below starts by checking this.
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        Optional<String> returnedDescriptorText = testClient.getDescriptor(APPLICATION_ID);
        assertThat(returnedDescriptorText.isPresent(), equalTo(true));

        JsonParser jsonParser = new JsonParser();
        JsonObject originalDescriptor = jsonParser.parse(DESCRIPTOR).getAsJsonObject();
        JsonObject returnedDescriptor = jsonParser.parse(returnedDescriptorText.get()).getAsJsonObject();

        // The stored key only has to start with the original key, so the server may add to it
        // without breaking this check.
        assertThat(returnedDescriptor.getAsJsonPrimitive("key").getAsString(),
                   startsWith(originalDescriptor.getAsJsonPrimitive("key").getAsString()));
        assertThat(returnedDescriptor.get("baseUrl").getAsString() + "/",
                   is(testClient.getBaseUrl().toExternalForm()));
    }

    @Test
    public void testPostInstallCallbackWithValidKey() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // A successful install callback answers 204 with no body.
        status = testClient.postInstall(APPLICATION_ID, RAW_INSTALL_PAYLOAD);
        assertThat(status, equalTo(204));

        // Exactly one installation must exist, and it must be found under the principal UUID
        // carried in the payload.
        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(1));
        Optional<Installation> installation = application.getInstallation(PRINCIPAL_UUID);
        assertThat(installation.isPresent(), equalTo(true));
    }

    @Test
    public void testPostInstallCallbackWithInvalidKey() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // Posting to an unknown application key answers 404 and must leave the registered
        // application without installations.
        status = testClient.postInstall("not-a-key", RAW_INSTALL_PAYLOAD);
        assertThat(status, equalTo(404));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(0));
    }

    @Test
    public void testPostInstallCallbackWithEmptyPayload() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // An empty body is rejected with 400 and nothing is stored.
        status = testClient.postInstall(APPLICATION_ID, "");
        assertThat(status, equalTo(400));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(0));
    }

    @Test
    public void testPostInstallCallbackWithNonJson() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // Text that is not JSON at all is rejected with 400.
        status = testClient.postInstall(APPLICATION_ID, "This is not JSON");
        assertThat(status, equalTo(400));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(0));
    }

    @Test
    public void testPostInstallCallbackWithMalformedJson() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // Uses a hyphen where a colon belongs, so the body fails to parse and answers 400.
        status = testClient.postInstall(APPLICATION_ID, "{\"key\"-\"This is not JSON\"}");
        assertThat(status, equalTo(400));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(0));
    }

    @Test
    public void testPostInstallCallbackWithOversizedData() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // Builds a body of 650,016 characters: "{" plus the 14-character user entry, 50,000
        // repetitions of a 13-character key entry, and "}"; the server must answer 400 and store
        // nothing.
        StringBuilder builder = new StringBuilder("{");
        builder.append("\"user\":\"user1\"");
        for(int i = 0; i < 50000; i++) {
            builder.append("\"key\":\"value\"");
        }
        builder.append("}");

        status = testClient.postInstall(APPLICATION_ID, builder.toString());
        assertThat(status, equalTo(400));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(0));
    }

    @Test
    public void testPostInstallCallbackWithNoUser() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        status = testClient.postInstall(APPLICATION_ID, RAW_INSTALL_PAYLOAD_NO_PRINCIPAL);
        assertThat(status, equalTo(400));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(0));
    }

    @Test
    public void testPostInstallCallbackWithMultipleUsers() throws Exception {
        // Second principal UUID, paired with CLIENT_KEY2, so the two installs differ in both
        // client key and principal.
        String otheruuid = "otheruuid";
        InstallPayload installPayload1 =
                LifeCyclePayloadTestingUtil.installPayload(BASE_URL, CLIENT_KEY1, PRINCIPAL_USERNAME,
                                                           PRINCIPAL_UUID, SHARED_SECRET);
        InstallPayload installPayload2 =
                LifeCyclePayloadTestingUtil.installPayload(BASE_URL, CLIENT_KEY2, PRINCIPAL_USERNAME,
                                                           otheruuid, SHARED_SECRET);

        // Expected state right after install: carries the posted payload, has no uninstall
        // payload, and stays in PENDING_VERIFICATION because the test never verifies it.
        Installation expectedInstallation1 = Installation.builder()
                .setInstallPayload(installPayload1)
                .setUninstallPayload(Optional.empty())
                .setLifeCycleStage(LifeCycleStage.PENDING_VERIFICATION)
                .build();
        Installation expectedInstallation2 = Installation.builder()
                .setInstallPayload(installPayload2)
                .setUninstallPayload(Optional.empty())
                .setLifeCycleStage(LifeCycleStage.PENDING_VERIFICATION)
                .build();

        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // Posts the JSON form of each payload object so the stored installation can be compared
        // with an Installation built from the same payload.
        status = testClient.postInstall(APPLICATION_ID, installPayload1.getPayloadAsJsonString());
        assertThat(status, equalTo(204));

        status = testClient.postInstall(APPLICATION_ID, installPayload2.getPayloadAsJsonString());
        assertThat(status, equalTo(204));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        // Two distinct principals give two installations, each looked up by its own UUID and equal
        // to its expected value.
        assertThat(application.getInstallations().size(), equalTo(2));

        Optional<Installation> installation1 = application.getInstallation(PRINCIPAL_UUID);
        assertThat(installation1.isPresent(), equalTo(true));
        assertThat(installation1.get(), is(expectedInstallation1));

        Optional<Installation> installation2 = application.getInstallation(otheruuid);
        assertThat(installation2.isPresent(), equalTo(true));
        assertThat(installation2.get(), is(expectedInstallation2));
    }

    @Test
    public void testPostInstallCallbackWithDuplicateInstallation() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // The same payload posted twice both answer 204, yet only one installation exists
        // afterwards, so a repeat install is accepted without a duplicate.
        status = testClient.postInstall(APPLICATION_ID, RAW_INSTALL_PAYLOAD);
        assertThat(status, equalTo(204));

        status = testClient.postInstall(APPLICATION_ID, RAW_INSTALL_PAYLOAD);
        assertThat(status, equalTo(204));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(1));

        Optional<Installation> installation = application.getInstallation(PRINCIPAL_UUID);
        assertThat(installation.isPresent(), equalTo(true));
    }

    @Test
    public void testPostInstallCallbackWithDuplicateInstallationDifferentPayload() throws Exception {
        int status = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(status, equalTo(200));

        // Same client key and principal as the next install, differing only in the shared secret.
        String payload =
                LifeCyclePayloadTestingUtil.rawInstallPayload(BASE_URL, CLIENT_KEY1, PRINCIPAL_USERNAME,
                                                              PRINCIPAL_UUID, "The original secret");
        status = testClient.postInstall(APPLICATION_ID, payload);
        assertThat(status, equalTo(204));

        payload =
                LifeCyclePayloadTestingUtil.rawInstallPayload(BASE_URL, CLIENT_KEY1, PRINCIPAL_USERNAME,
                                                              PRINCIPAL_UUID, "A different secret");
        status = testClient.postInstall(APPLICATION_ID, payload);
        // A repeat install for an existing principal with a different secret answers 403, and the
        // stored secret keeps its first value, as the assertion below checks.
        assertThat(status, equalTo(403));

        ConnectApplication application = testClient.getApplication(APPLICATION_ID).get();
        assertThat(application.getInstallations().size(), equalTo(1));

        Optional<Installation> installation = application.getInstallation(PRINCIPAL_UUID);
        assertThat(installation.isPresent(), equalTo(true));
        assertThat(installation.get().getSharedSecret(), equalTo("The original secret"));
    }

    @Test
    public void testPostUninstallCallbackWithValidJwt() throws Exception {
        // Registers, installs and verifies the default installation so the uninstall can be
        // accepted.
        registerApplicationAndInstallDefault();

        // A valid JWT for CLIENT_KEY1 with the default uninstall payload answers 204 and the
        // installation is no longer reported as installed.
        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateValidJwt());
        assertThat(uninstallResult, equalTo(204));

        assertThatDefaultInstallationIsNotInstalled();
    }

    @Test
    public void testPostUninstallCallbackForUnverifiedInstallationIsUnauthorized() throws Exception {
        // Skips verification, so the installation stays pending.
        registerApplicationAndInstallDefaultButLeaveUnverified();

        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateValidJwt());
        // Uninstalling an installation that was never verified answers 401, and it is still not
        // reported as installed.
        assertThat(uninstallResult, equalTo(401));

        assertThatDefaultInstallationIsNotInstalled();
    }

    @Test
    public void testPostUninstallCallbackForUninstalledInstallationIsUnauthorized() throws Exception {
        registerApplicationAndInstallDefault();

        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateValidJwt());
        assertThat(uninstallResult, equalTo(204));
        assertThatDefaultInstallationIsNotInstalled();

        // A second uninstall with an equally valid JWT answers 401 because the installation has
        // already been uninstalled.
        int uninstallResult2 = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                        jwtTestingUtil.generateValidJwt());
        assertThat(uninstallResult2, equalTo(401));

        assertThatDefaultInstallationIsNotInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithRealLifeUninstallPayload() throws Exception
    {
        // Parses the uninstall payload from the resource file and takes the right side of the
        // result; the test relies on the file parsing successfully.
        UninstallPayload uninstallPayload =
                LifeCyclePayloadFactory.createUninstallPayload(ACTUAL_UNINSTALL_PAYLOAD)
                        .right()
                        .get();
        String baseUrl = BASE_URL;
        String clientKey = uninstallPayload.getClientKey();
        String principalUsername = uninstallPayload.getPrincipalUsername();
        String principalUuid = uninstallPayload.getPrincipalUuid();

        // Installs with the client key, username and UUID taken from the resource payload so that
        // payload names an existing installation.
        registerApplicationAndInstall(
                LifeCyclePayloadTestingUtil.rawInstallPayload(BASE_URL, clientKey, principalUsername,
                                                              principalUuid, SHARED_SECRET), principalUuid);
        testClient.verifyInstallation(APPLICATION_ID, principalUuid);

        // The JWT is built from the resource's client key and the shared secret used at install,
        // not from the class-level JWT utility, whose client key is CLIENT_KEY1.
        int uninstallResult = testClient.postUninstall(APPLICATION_ID, ACTUAL_UNINSTALL_PAYLOAD,
                JwtTestingUtil.generateValidJwt(APPLICATION_ID, clientKey, SHARED_SECRET,
                                                JwtTestingUtil.aciPostUninstallCanonicalRequest(APPLICATION_ID)));
        assertThat(uninstallResult, equalTo(204));
        assertThatInstallationIsNotIninstalled(APPLICATION_ID, principalUuid);
    }

    @Test
    public void testPostUninstallCallbackWithOversizedData() throws Exception {
        registerApplicationAndInstallDefault();
        // Builds a UUID of 1,050,000 characters (50,000 copies of a 21-character phrase); the
        // uninstall answers 400 and the verified default installation stays installed.
        StringBuilder aBigUuid = new StringBuilder();
        for (int i = 0; i < 50000; i++) {
            aBigUuid.append("a really big uuid is ");
        }
        int uninstallResult = testClient.postUninstall(APPLICATION_ID,
                                                       LifeCyclePayloadTestingUtil.rawUninstallPayload(BASE_URL, CLIENT_KEY1,
                                                                                                       PRINCIPAL_USERNAME,
                                                                                                       aBigUuid.toString()),
                                                       jwtTestingUtil.generateValidJwt());
        assertThat(uninstallResult, equalTo(400));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithUnknownPrincipal() throws Exception {
        registerApplicationAndInstallDefault();

        // Uses a username and UUID that match no installation; the server answers 404 and leaves
        // the default installation in place.
        int uninstallResult = testClient.postUninstall(APPLICATION_ID,
                                                       LifeCyclePayloadTestingUtil.rawUninstallPayload(BASE_URL,
                                                                                                       CLIENT_KEY1,
                                                                                                       "unknown username",
                                                                                                       "unknown uuid"),
                                                       jwtTestingUtil.generateValidJwt());
        assertThat(uninstallResult, equalTo(404));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithInvalidJwt() throws Exception {
        registerApplicationAndInstallDefault();

        // A JWT the server cannot read answers 400, unlike the rejected but readable tokens below,
        // which answer 401.
        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateInvalidJwt());
        assertThat(uninstallResult, equalTo(400));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithJwtUsingUnsupportedAlgorithm() throws Exception {
        registerApplicationAndInstallDefault();

        // Each test below changes one part of the token (algorithm, issuer, signature, time
        // claims, expiry, query hash claim), expects 401, and checks that the default installation
        // stays installed.
        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateJwtWithUnsupportedAlgorithm());
        assertThat(uninstallResult, equalTo(401));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithJwtContainingWrongIssuer() throws Exception {
        registerApplicationAndInstallDefault();

        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateJwtWithUnknownIssuer());
        assertThat(uninstallResult, equalTo(401));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithInvalidSignature() throws Exception {
        registerApplicationAndInstallDefault();

        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateJwtWithInvalidSignature());
        assertThat(uninstallResult, equalTo(401));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithInvalidTimeBasedClaims() throws Exception {
        registerApplicationAndInstallDefault();

        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateJwtWithInvalidTimeClaims());
        assertThat(uninstallResult, equalTo(401));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithExpiredJwt() throws Exception {
        registerApplicationAndInstallDefault();

        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateJwtWithExpiredTTL());
        assertThat(uninstallResult, equalTo(401));

        assertThatDefaultInstallationIsInstalled();
    }

    @Test
    public void testPostUninstallCallbackWithInvalidQshClaim() throws Exception {
        registerApplicationAndInstallDefault();

        int uninstallResult = testClient.postUninstall(APPLICATION_ID, RAW_UNINSTALL_PAYLOAD,
                                                       jwtTestingUtil.generateJwtWithInvalidQshClaim());
        assertThat(uninstallResult, equalTo(401));

        assertThatDefaultInstallationIsInstalled();
    }

    /**
     * Optional.get throws if isInstalled returns empty, so the installation must still be known to
     * the server for this check to pass.
     */
    private void assertThatDefaultInstallationIsNotInstalled() throws Exception {
        Optional<Boolean> installed = testClient.isInstalled(APPLICATION_ID, PRINCIPAL_UUID);
        assertThat("The installation is not installed", installed.get(), is(false));
    }

    /**
     * Same check as the default one, for any application and principal; used with the values from
     * the resource uninstall payload.
     */
    private void assertThatInstallationIsNotIninstalled(String applicationId, String principalUuid) throws Exception {
        Optional<Boolean> installed = testClient.isInstalled(applicationId, principalUuid);
        assertThat("The installation is not installed", installed.get(), is(false));
    }

    /**
     * Fails if the server reports the default installation as not installed; uninstall tests use
     * it to show that a rejected request changed nothing.
     */
    private void assertThatDefaultInstallationIsInstalled() throws Exception {
        Optional<Boolean> installed = testClient.isInstalled(APPLICATION_ID, PRINCIPAL_UUID);
        assertThat("The installation is uninstalled", installed.get(), is(true));
    }

    /**
     * Full setup for the uninstall tests: register the descriptor, post the default install (204),
     * then verify it (200), since uninstall requests against an unverified installation answer
     * 401.
     */
    private void registerApplicationAndInstallDefault() throws Exception {
        int registerResult = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(registerResult, equalTo(200));

        int installResult = testClient.postInstall(APPLICATION_ID, RAW_INSTALL_PAYLOAD);
        assertThat(installResult, equalTo(204));

        int verificationResult = testClient.verifyInstallation(APPLICATION_ID, PRINCIPAL_UUID);
        assertThat(verificationResult, equalTo(200));
    }

    /**
     * Same as the default setup but stops before verification, leaving the installation pending.
     */
    private void registerApplicationAndInstallDefaultButLeaveUnverified() throws Exception {
        int registerResult = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(registerResult, equalTo(200));

        int installResult = testClient.postInstall(APPLICATION_ID, RAW_INSTALL_PAYLOAD);
        assertThat(installResult, equalTo(204));
    }

    /**
     * Register, install and verify for a caller-supplied payload; principalUuid must match the
     * UUID inside rawInstallPayload or the verification step targets a different installation.
     */
    private void registerApplicationAndInstall(String rawInstallPayload, String principalUuid) throws Exception {
        int registerResult = testClient.registerApplication(APPLICATION_ID, DESCRIPTOR);
        assertThat(registerResult, equalTo(200));

        int installResult = testClient.postInstall(APPLICATION_ID, rawInstallPayload);
        assertThat(installResult, equalTo(204));

        int verifyResult = testClient.verifyInstallation(APPLICATION_ID, principalUuid);
        assertThat(verifyResult, equalTo(200));
    }
}
