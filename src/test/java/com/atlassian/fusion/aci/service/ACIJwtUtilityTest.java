/*
 * Tests ACIJwtUtility on four fronts: static helpers that split a request URL into a context path
 * and an API path and decode its query string, token generation for an application's installation,
 * verification of an incoming token against an installation, application id, HTTP method and URL,
 * and the check of issue and expiry times against a clock-skew leeway. The fixtures are static
 * constants: one installed Installation holding the client key and shared secret, a
 * ConnectApplication that wraps it, and a JwtTestingUtil that builds tokens with that secret.
 * setUp builds the class under test around a frozen clock and stubs the two mocked services. The
 * negative tests arm the ExpectedException rule before making the call that throws.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.ACIRegistrationService;
import com.atlassian.fusion.aci.api.service.exception.UnauthorizedException;
import com.atlassian.fusion.aci.api.service.exception.UninstalledException;
import com.atlassian.fusion.aci.util.JwtTestingUtil;
import com.atlassian.fusion.aci.util.LifeCyclePayloadTestingUtil;
import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.google.common.collect.ImmutableSet;
import com.nimbusds.jwt.JWTClaimsSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static com.atlassian.fusion.aci.service.ACIJwtUtility.CLOCK_SKEW_LEEWAY;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.arrayContaining;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

public class ACIJwtUtilityTest
{
    private static final String APPLICATION_ID = "application-id";
    private static final String ADDON_KEY = "addon-key";
    private static final String PRINCIPAL_ID = "{some-principal}";
    private static final URL REQUEST_URL = url("https://bitbucket.org/!api/2.0/repositories");
    /**
     * The URL that every verification test passes with POST; the JwtTestingUtil below is built
     * from the same APPLICATION_ID with the matching helper, and the valid-token test shows its
     * tokens verify against exactly this URL and method.
     */
    private static final URL POST_UNINSTALL_REQUEST_URL = url(JwtTestingUtil.aciPostUninstallUrl(APPLICATION_ID));
    private static final String GET_REQUEST = "GET";
    private static final String POST_REQUEST = "POST";
    private static final String SHARED_SECRET = "A very secret secret";
    private static final String CLIENT_KEY = "clientkey";
    private static final String PRINCIPAL_USERNAME = "principal username";
    /**
     * Verifies tokens made by the class under test: the first lambda accepts only ADDON_KEY as an
     * issuer, and the second returns SHARED_SECRET for whatever issuer it is asked about.
     */
    private static final NimbusJwtReaderFactory JWT_READER_FACTORY = new NimbusJwtReaderFactory(
            issuer -> issuer.equals(ADDON_KEY),
            issuer -> SHARED_SECRET);
    /**
     * The single installed installation that most tests use; it has no uninstall payload, and its
     * install payload carries CLIENT_KEY, SHARED_SECRET and the principal id that setUp stubs
     * against.
     */
    private static final Installation INSTALLATION = Installation.builder()
        .setInstallPayload(LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", CLIENT_KEY,
                PRINCIPAL_USERNAME, "{some-principal}", SHARED_SECRET))
        .setUninstallPayload(Optional.empty())
        .setLifeCycleStage(Installation.LifeCycleStage.INSTALLED)
        .build();
    /**
     * Its application id and add-on key are the same constants that the setUp stubs and the reader
     * factory expect, and it contains only INSTALLATION.
     */
    private static final ConnectApplication CONNECT_APPLICATION = new ConnectApplication(
            APPLICATION_ID, ADDON_KEY, "{}", RemoteApplication.BITBUCKET, ImmutableSet.of(INSTALLATION));
    /**
     * Shared by all tests; defaultInputs below also uses it while the class is being initialised.
     */
    private static final JwtTestingUtil jwtTestingUtil = new JwtTestingUtil(APPLICATION_ID, CLIENT_KEY, SHARED_SECRET,
            JwtTestingUtil.aciPostUninstallCanonicalRequest(APPLICATION_ID));

    @Rule
    public final MockitoRule mockitoRule = MockitoJUnit.rule();
    /**
     * none() expects nothing until expect is called, and the test ends at the first throw, so each
     * expect call must come before the call that throws.
     */
    @Rule
    public final ExpectedException thrown = ExpectedException.none();

    @Mock
    private ACIInstallationService aciInstallationService;
    @Mock
    private ACIRegistrationService registrationService;

    /**
     * The clock is frozen so that "now" in the class under test and in
     * runValidateTimeBasedClaimsTest is the same instant; the 1 ms boundary tests depend on that.
     * JUnit 4 builds a new test instance per test, so each test gets its own fixed instant. It is
     * whole milliseconds, as the Date claims are: Instant.now() is finer on newer JDKs.
     */
    private Clock clock = Clock.fixed(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault());
    private ACIJwtUtility classUnderTest;

    @Before
    public void setUp() throws Exception {
        classUnderTest = new ACIJwtUtility(clock);
        // Order matters here: the catch-all stub makes any unknown id throw, and the later
        // doReturn overrides it for APPLICATION_ID only. The doReturn form is needed because
        // when(registrationService.get(APPLICATION_ID)) would run the catch-all stub during
        // stubbing and throw.
        when(registrationService.get(anyString())).thenThrow(new RuntimeException());
        doReturn(CONNECT_APPLICATION).when(registrationService).get(APPLICATION_ID);
        // Maps the application id and the fixture's principal id to INSTALLATION.
        when(aciInstallationService.get(APPLICATION_ID, "{some-principal}")).thenReturn(INSTALLATION);
    }

    @Test
    public void testGetContextAndApiPathWithOldBitbucketUrl() {
        URL url = url("https://bitbucket.org/api/1.0/repositories/someone");
        // For the Bitbucket hosts the context is empty and the whole path is kept as the API path,
        // even though this path has no /rest segment.
        Pair<String, String> result = ACIJwtUtility.getContextAndApiPath(url);
        assertThat(result.getLeft(), equalTo(""));
        assertThat(result.getRight(), equalTo("/api/1.0/repositories/someone"));
    }

    @Test
    public void testGetContextAndApiPathWithNewBitbucketUrl() {
        URL url = url("https://bitbucket.org/!api/2.0/repositories/someone");
        Pair<String, String> result = ACIJwtUtility.getContextAndApiPath(url);
        assertThat(result.getLeft(), equalTo(""));
        assertThat(result.getRight(), equalTo("/!api/2.0/repositories/someone"));
    }

    @Test
    public void testGetContextAndApiPathWithBitbucketApiSubdomainUrl() {
        // The api subdomain is handled the same way: the path "/1.0/repositories/someone" comes
        // back whole, with an empty context.
        URL url = url("https://api.bitbucket.org/1.0/repositories/someone");
        Pair<String, String> result = ACIJwtUtility.getContextAndApiPath(url);
        assertThat(result.getLeft(), equalTo(""));
        assertThat(result.getRight(), equalTo("/1.0/repositories/someone"));
    }

    @Test
    public void testGetContextAndApiPathWithJiraUrl() {
        URL url = url("https://mycompany.com/jira/rest/api/2.0/issues");
        // Here the path is split at /rest: "/jira" becomes the context and the rest of the path
        // becomes the API path.
        Pair<String, String> result = ACIJwtUtility.getContextAndApiPath(url);
        assertThat(result.getLeft(), equalTo("/jira"));
        assertThat(result.getRight(), equalTo("/rest/api/2.0/issues"));
    }

    @Test
    public void testGetContextAndApiPathWithQueryParams() {
        URL url = url("https://mycompany.com/jira/rest/aci/2.0/issues?param=value");
        // The query string is left out of the API path.
        Pair<String, String> result = ACIJwtUtility.getContextAndApiPath(url);
        assertThat(result.getLeft(), equalTo("/jira"));
        assertThat(result.getRight(), equalTo("/rest/aci/2.0/issues"));
    }

    @Test
    public void testGetContextAndApiPathWithNonstandardContext() {
        URL url = url("https://mycompany.com/some/nonstandard/context/rest/api/2.0/issues");
        // A context can span several segments; everything before /rest goes into it, here three
        // segments.
        Pair<String, String> result = ACIJwtUtility.getContextAndApiPath(url);
        assertThat(result.getLeft(), equalTo("/some/nonstandard/context"));
        assertThat(result.getRight(), equalTo("/rest/api/2.0/issues"));
    }

    @Test
    public void testGetParamsNoQueryParams() {
        URL url = url("https://bitbucket.org/!api/2.0/repositories/someone");
        // A URL with no query gives an empty map, not null.
        Map<String, String[]> result = ACIJwtUtility.getQueryParams(url);
        assertThat(result.isEmpty(), is(true));
    }

    @Test
    public void testGetParamsEmptyQueryParams() {
        // A bare trailing "?" also gives an empty map, not one entry with an empty key.
        URL url = url("https://bitbucket.org/!api/2.0/repositories/someone?");
        Map<String, String[]> result = ACIJwtUtility.getQueryParams(url);
        assertThat(result.isEmpty(), is(true));
    }

    @Test
    public void testGetParamsSingleQueryParam() {
        URL url = url("https://bitbucket.org/!api/2.0/repositories/someone?key=value");
        Map<String, String[]> result = ACIJwtUtility.getQueryParams(url);
        assertThat(result.size(), is(1));
        assertThat(result.get("key"), arrayContaining("value"));
    }

    @Test
    public void testGetParamsMultipleQueryParams() {
        URL url = url("https://bitbucket.org/!api/2.0/repositories/someone?key1=value1&key2=value2");
        Map<String, String[]> result = ACIJwtUtility.getQueryParams(url);
        assertThat(result.size(), is(2));
        assertThat(result.get("key1"), arrayContaining("value1"));
        assertThat(result.get("key2"), arrayContaining("value2"));
    }

    @Test
    public void testGetParamsEncodedQueryParams() {
        URL url = url("https://bitbucket.org/!api/2.0/repositories/someone?some%20key=A%20value%3A%26!");
        // Keys and values are percent-decoded after the split: "some%20key" becomes "some key" and
        // "A%20value%3A%26!" becomes "A value:&!", so an encoded %26 inside a value does not start
        // a new parameter.
        Map<String, String[]> result = ACIJwtUtility.getQueryParams(url);
        assertThat(result.size(), is(1));
        assertThat(result.get("some key"), arrayContaining("A value:&!"));
    }

    @Test
    public void testGetParamsRepeatedParams() {
        URL url = url("https://bitbucket.org/!api/2.0/repositories/someone?key=value1&key=value2");
        // A repeated key produces one entry whose array holds the values in the order they appear.
        Map<String, String[]> result = ACIJwtUtility.getQueryParams(url);
        assertThat(result.size(), is(1));
        assertThat(result.get("key"), arrayContaining("value1", "value2"));
    }

    @Test
    public void testGenerateJWTWithValidDetails() throws Exception {
        final String result = classUnderTest.generateJwtToken(CONNECT_APPLICATION, INSTALLATION, GET_REQUEST, REQUEST_URL);
        assertThat(StringUtils.isBlank(result), is(false));
        // readAndVerify throws if the issuer or the signature fails the factory's checks, so
        // reaching the end of the test is the assertion; the empty map adds no further claim
        // checks.
        JWT_READER_FACTORY.getReader(result).readAndVerify(result, Collections.emptyMap());
    }

    @Test
    public void testVerifyJwtTokenWithMissingInputs() throws Exception {
        // Each with* call copies the defaults and changes one field, so every call tests exactly
        // one missing input while the other four stay valid. Strings are tried both null and
        // empty; the installation and URL only null.
        assertThatMissingInputThrows(defaultInputs.withApplicationId(null), "applicationId");
        assertThatMissingInputThrows(defaultInputs.withApplicationId(""), "applicationId");
        assertThatMissingInputThrows(defaultInputs.withInstallation(null), "installation");
        assertThatMissingInputThrows(defaultInputs.withRequestType(null), "requestType");
        assertThatMissingInputThrows(defaultInputs.withRequestType(""), "requestType");
        assertThatMissingInputThrows(defaultInputs.withRequestUrl(null), "requestUrl");
        assertThatMissingInputThrows(defaultInputs.withJwt(null), "jwt");
        assertThatMissingInputThrows(defaultInputs.withJwt(""), "jwt");
    }

    @Test
    public void testVerifyJwtTokenWithInvalidJwt() throws Exception {
        // A malformed token is rejected as an IllegalArgumentException rather than an
        // UnauthorizedException, unlike the signature, issuer, qsh and time failures below.
        String invalidJwt = jwtTestingUtil.generateInvalidJwt();
        thrown.expect(IllegalArgumentException.class);
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, invalidJwt);
    }

    @Test
    public void testVerifyJwtTokenWithUnsupportedAlgorithm() throws Exception {
        String jwt = jwtTestingUtil.generateJwtWithUnsupportedAlgorithm();
        // A token with an algorithm the class does not support gives
        // UnsupportedOperationException, a separate failure type from an authorization failure.
        thrown.expect(UnsupportedOperationException.class);
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, jwt);
    }

    @Test
    public void testVerifyJwtTokenWithIssuerThatDoesntMatchClientKey() throws Exception {
        String jwtWithBadIssuer = jwtTestingUtil.generateJwtWithUnknownIssuer();
        // The token's issuer does not match INSTALLATION's client key, and that counts as an
        // authorization failure.
        thrown.expect(UnauthorizedException.class);
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, jwtWithBadIssuer);
    }

    @Test
    public void testVerifyJwtTokenWithBadSignature() throws Exception {
        String jwtWithInvalidSignature = jwtTestingUtil.generateJwtWithInvalidSignature();
        thrown.expect(UnauthorizedException.class);
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, jwtWithInvalidSignature);
    }

    @Test
    public void testVerifyJwtTokenWithBadQueryHash() throws Exception {
        String jwtWithInvalidQshClaim = jwtTestingUtil.generateJwtWithInvalidQshClaim();
        // Only the query-hash claim is wrong here, so this checks that the method and URL are
        // bound into the token.
        thrown.expect(UnauthorizedException.class);
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, jwtWithInvalidQshClaim);
    }

    @Test
    public void testVerifyJwtTokenWithExpiredJwt() throws Exception {
        String expiredJwt = jwtTestingUtil.generateJwtWithExpiredTTL();
        thrown.expect(UnauthorizedException.class);
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, expiredJwt);
    }

    @Test
    public void testVerifyJwtTokenInvalidTimeBasedClaims() throws Exception {
        String jwtWithInvalidTimeClaims = jwtTestingUtil.generateJwtWithInvalidTimeClaims();
        thrown.expect(UnauthorizedException.class);
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, jwtWithInvalidTimeClaims);
    }

    @Test
    public void testVerifyJwtTokenWithValidInputsShouldReturnAnInstallation() throws Exception {
        // Success means no exception; the returned value is not examined.
        String jwt = jwtTestingUtil.generateValidJwt();
        classUnderTest.verifyJwtToken(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, jwt);
    }

    @Test
    public void testGenerateJwtTokenWhenInstallationIsUninstalled() throws Exception {
        // Armed first, because generateJwtToken is the last call and nothing after it would run.
        thrown.expect(UninstalledException.class);

        Installation installation = Installation.builder()
            .setInstallPayload(LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", CLIENT_KEY,
                    PRINCIPAL_USERNAME, "{some-principal}", SHARED_SECRET))
            .setUninstallPayload(LifeCyclePayloadTestingUtil.uninstallPayload("https://bitbucket.org", CLIENT_KEY,
                    PRINCIPAL_USERNAME, "{some-principal}"))
            .setLifeCycleStage(Installation.LifeCycleStage.UNINSTALLED)
            .build();

        // These two stubs replace the setUp stubs for this test only. The when() form is fine here
        // because the doReturn stub from setUp already matches APPLICATION_ID, so the stubbing
        // call returns instead of throwing.
        when(aciInstallationService.get(APPLICATION_ID, "{some-principal}")).thenReturn(installation);

        when(registrationService.get(APPLICATION_ID))
            .thenReturn(new ConnectApplication(APPLICATION_ID, ADDON_KEY, "{}", RemoteApplication.BITBUCKET, ImmutableSet.of(installation)));

        // The uninstalled installation is passed in directly, and its UNINSTALLED stage is what
        // should produce UninstalledException.
        classUnderTest.generateJwtToken(CONNECT_APPLICATION, installation, GET_REQUEST, REQUEST_URL);
    }

    private void assertThatMissingInputThrows(VerifyJwtTokenInputs inputs, String missingInputName) {
        // This calls verifyJwtToken with the bundled inputs and checks that it throws: blank strings
        // give IllegalArgumentException, a null installation or url NullPointerException.
        try {
            classUnderTest.verifyJwtToken(
                    inputs.installation,
                    inputs.applicationId,
                    inputs.requestType,
                    inputs.requestUrl,
                    inputs.jwt);
            // fail throws AssertionError, which the multi-catch below does not catch, so an input
            // that is wrongly accepted fails the test.
            fail(String.format("Missing %s should throw", missingInputName));
        } catch (IllegalArgumentException | NullPointerException expected) {
            // rejected
        }
    }

    /**
     * Each time test sets iat and exp as offsets from the frozen now. With the leeway written as
     * L, the cases below show that an iat up to now+L passes and now+L+1 ms fails, and that an exp
     * down to now-L passes and now-L-1 ms fails.
     */
    @Test
    public void validateTimeClams_passesAuthorization_whenIssuedBeforeNowExpireAfter() {
        // Plain case: issued 50 ms ago, expires in 50 ms, with no skew involved.
        Duration issueDelta = Duration.ofMillis(-50);
        Duration expirationDelta = Duration.ofMillis(50);
        runValidateTimeBasedClaimsTest(issueDelta, expirationDelta);
    }

    @Test
    public void validateTimeClams_passesAuthorization_whenIssuedAfterNowButWithinSkew() {
        // Issued in the future by L minus 50 ms, inside the leeway; an exp of 2L keeps expiry out
        // of the picture.
        Duration issueDelta = CLOCK_SKEW_LEEWAY.minusMillis(50);
        Duration expirationDelta = CLOCK_SKEW_LEEWAY.multipliedBy(2);
        runValidateTimeBasedClaimsTest(issueDelta, expirationDelta);
    }

    @Test
    public void validateTimeClams_passesAuthorization_whenExpiredBeforeNowButWithinSkew() {
        // An iat of -2L keeps the issue time valid, so only the expiry, 50 ms inside the leeway,
        // decides the result.
        Duration issueDelta = CLOCK_SKEW_LEEWAY.negated().multipliedBy(2);
        Duration expirationDelta = CLOCK_SKEW_LEEWAY.negated().plusMillis(50);
        runValidateTimeBasedClaimsTest(issueDelta, expirationDelta);
    }

    @Test
    public void validateTimeClams_failsAuthorization_whenIssuedAtOnSkew() {
        // No exception is armed, so an iat of exactly now+L is accepted: the bound is inclusive.
        Duration issueDelta = CLOCK_SKEW_LEEWAY;
        Duration expirationDelta = CLOCK_SKEW_LEEWAY.multipliedBy(2);
        runValidateTimeBasedClaimsTest(issueDelta, expirationDelta);
    }

    @Test
    public void validateTimeClams_failsAuthorization_whenExpiredAtOnSkew() {
        Duration issueDelta = CLOCK_SKEW_LEEWAY.negated().multipliedBy(2);
        // No exception is armed, so an exp of exactly now-L is also accepted at the boundary.
        Duration expirationDelta = CLOCK_SKEW_LEEWAY.negated();
        runValidateTimeBasedClaimsTest(issueDelta, expirationDelta);
    }

    @Test
    public void validateTimeClams_failsAuthorization_whenIssuedJustAfterAllowedSkew() {
        thrown.expect(UnauthorizedException.class);
        // expectMessage checks that the message contains this text, not that it is equal to it.
        thrown.expectMessage("There was a problem with the jwt's time-based claims");
        // One millisecond past the inclusive bound, now+L+1 ms, tips the result to rejection.
        Duration issueDelta = CLOCK_SKEW_LEEWAY.plusMillis(1);
        Duration expirationDelta = CLOCK_SKEW_LEEWAY.multipliedBy(2);
        runValidateTimeBasedClaimsTest(issueDelta, expirationDelta);
    }

    @Test
    public void validateTimeClams_failsAuthorization_whenExpiredJustBeforeAllowedAtOnSkew() {
        thrown.expect(UnauthorizedException.class);
        thrown.expectMessage("There was a problem with the jwt's time-based claims");
        Duration issueDelta = CLOCK_SKEW_LEEWAY.negated().multipliedBy(2);
        // Symmetric to the issue case: an exp of now-L-1 ms is rejected.
        Duration expirationDelta = CLOCK_SKEW_LEEWAY.negated().minusMillis(1);
        runValidateTimeBasedClaimsTest(issueDelta, expirationDelta);
    }

    private JWTClaimsSet runValidateTimeBasedClaimsTest(Duration issueTimeDelta, Duration expireTimeDelta) {
        // This reads the same frozen clock given to the class under test, so the offsets land
        // exactly on its idea of now.
        Instant issueTime = clock.instant().plus(issueTimeDelta);
        Instant expireTime = clock.instant().plus(expireTimeDelta);
        // Only iat and exp are set, so no other claim can affect the result.
        JWTClaimsSet claimsSet = new JWTClaimsSet();
        claimsSet.setIssueTime(Date.from(issueTime));
        claimsSet.setExpirationTime(Date.from(expireTime));
        // The returned claims set is ignored by every caller; the tests only care whether this
        // throws.
        return classUnderTest.validateTimeBasedClaims(claimsSet);
    }

    /**
     * Turns the checked MalformedURLException into an unchecked one so the static URL constants
     * can call it in their initialisers.
     */
    private static URL url(String theUrl) {
        try {
            return new URL(theUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static fields are initialised in the order they appear in the source, so jwtTestingUtil is
     * already assigned when this runs. The valid token is built once, when the class loads.
     */
    private static VerifyJwtTokenInputs defaultInputs = new VerifyJwtTokenInputs(INSTALLATION, APPLICATION_ID, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, jwtTestingUtil.generateValidJwt());

    /**
     * An immutable bundle of verifyJwtToken arguments; the with* methods return new copies, so
     * defaultInputs stays the same between calls.
     */
    private static class VerifyJwtTokenInputs {
        public final String applicationId;
        public final Installation installation;
        public final String requestType;
        public final URL requestUrl;
        public final String jwt;

        /**
         * The parameters follow verifyJwtToken's argument order, with the installation first, and
         * not the field order above.
         */
        public VerifyJwtTokenInputs(Installation installation,
                                    String applicationId,
                                    String requestType,
                                    URL requestUrl,
                                    String jwt) {
            this.installation = installation;
            this.applicationId = applicationId;
            this.requestType = requestType;
            this.requestUrl = requestUrl;
            this.jwt = jwt;
        }

        public VerifyJwtTokenInputs withApplicationId(String applicationId) {
            return new VerifyJwtTokenInputs(installation, applicationId, requestType, requestUrl, jwt);
        }

        public VerifyJwtTokenInputs withInstallation(Installation installation) {
            return new VerifyJwtTokenInputs(installation, applicationId, requestType, requestUrl, jwt);
        }

        public VerifyJwtTokenInputs withRequestType(String requestType) {
            return new VerifyJwtTokenInputs(installation, applicationId, requestType, requestUrl, jwt);
        }

        public VerifyJwtTokenInputs withRequestUrl(URL requestUrl) {
            return new VerifyJwtTokenInputs(installation, applicationId, requestType, requestUrl, jwt);
        }

        public VerifyJwtTokenInputs withJwt(String jwt) {
            return new VerifyJwtTokenInputs(installation, applicationId, requestType, requestUrl, jwt);
        }
    }
}
