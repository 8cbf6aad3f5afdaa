/*
 * Unit tests for ACIJwtServiceImpl's JWT generation and verification, with the registration and
 * installation services, the installation verifier, the JWT utility and the clock all mocked.
 * Setup maps three principal ids to installations at different lifecycle stages: a real INSTALLED
 * installation built from an install payload, a PENDING_VERIFICATION mock and an UNINSTALLED mock.
 * The tests check that lookup failures propagate and that both operations hand the resolved
 * application and installation to ACIJwtUtility. They also check that verification rejects
 * installations that are not INSTALLED, and that generation for a pending installation calls the
 * verifier before the utility.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.ACIRegistrationService;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotActiveException;
import com.google.common.collect.ImmutableSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Clock;
import java.util.Optional;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static com.atlassian.fusion.aci.util.JwtTestingUtil.aciPostUninstallUrl;
import static com.atlassian.fusion.aci.util.LifeCyclePayloadTestingUtil.installPayload;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ACIJwtServiceImplTest {

  private static final String APPLICATION_ID = "application-id";
  private static final String ADDON_KEY = "addon-key";
  private static final String PRINCIPAL_ID = "{some-principal}";
  private static final URL REQUEST_URL = url("https://bitbucket.org/!api/2.0/repositories");
  /**
   * Built by the test helper from the application id; only the exception tests use it, and there
   * the lookup fails before the URL matters.
   */
  private static final URL POST_UNINSTALL_REQUEST_URL = url(aciPostUninstallUrl(APPLICATION_ID));
  private static final String GET_REQUEST = "GET";
  private static final String POST_REQUEST = "POST";
  private static final String SHARED_SECRET = "A very secret secret";
  private static final String CLIENT_KEY = "clientkey";
  private static final String PRINCIPAL_USERNAME = "principal username";
  private static final String JWT = "a valid jwt";
  private static final String PRINCIPAL_ID_PENDING_INSTALL =
      "{principal-for-install-pending-verification}";
  private static final String PRINCIPAL_ID_UNINSTALLED =
      "{principal-for-install-that-is-uninstalled}";

  /**
   * A real object rather than a mock, so the delegation tests compare it by equality in verify
   * calls; the uninstall payload is set explicitly to an empty Optional.
   */
  private static final Installation INSTALLATION =
      Installation.builder()
          .setInstallPayload(
              installPayload(
                  "https://bitbucket.org",
                  CLIENT_KEY,
                  PRINCIPAL_USERNAME,
                  PRINCIPAL_ID,
                  SHARED_SECRET))
          .setUninstallPayload(Optional.empty())
          .setLifeCycleStage(Installation.LifeCycleStage.INSTALLED)
          .build();

  /**
   * The same INSTALLATION instance is placed in the application's installation set, so both
   * lookups resolve to objects the delegation tests can match exactly.
   */
  private static final ConnectApplication CONNECT_APPLICATION =
      new ConnectApplication(
          APPLICATION_ID,
          ADDON_KEY,
          "{}",
          RemoteApplication.BITBUCKET,
          ImmutableSet.of(INSTALLATION));

  /**
   * Only getLifeCycleStage is stubbed on these two mocks in setup, so any other getter returns
   * Mockito's defaults.
   */
  private final Installation installationPendingVerification = mock(Installation.class);
  private final Installation installationThatIsUninstalled = mock(Installation.class);

  @Rule public final MockitoRule mockitoRule = MockitoJUnit.rule();

  @Rule public final ExpectedException thrown = ExpectedException.none();

  @Mock ACIInstallationService aciInstallationService;

  @Mock ACIInstallationVerifier aciInstallationVerifier;

  @Mock ACIRegistrationService aciRegistrationService;

  @Mock ACIJwtUtility aciJwtUtility;

  @Mock Clock clock;

  @InjectMocks ACIJwtServiceImpl classUnderTest;

  @Before
  public void setup() {
    when(aciRegistrationService.get(APPLICATION_ID)).thenReturn(CONNECT_APPLICATION);
    when(aciInstallationService.get(APPLICATION_ID, PRINCIPAL_ID)).thenReturn(INSTALLATION);
    when(aciRegistrationService.get(APPLICATION_ID)).thenReturn(CONNECT_APPLICATION);

    when(aciInstallationService.get(APPLICATION_ID, PRINCIPAL_ID_PENDING_INSTALL))
        .thenReturn(installationPendingVerification);
    when(installationPendingVerification.getLifeCycleStage())
        .thenReturn(Installation.LifeCycleStage.PENDING_VERIFICATION);

    when(aciInstallationService.get(APPLICATION_ID, PRINCIPAL_ID_UNINSTALLED))
        .thenReturn(installationThatIsUninstalled);
    when(installationThatIsUninstalled.getLifeCycleStage())
        .thenReturn(Installation.LifeCycleStage.UNINSTALLED);
  }

  @Test
  public void testVerifyJwtTokenWithUnknownApplication() throws Exception {
    String applicationId = "unknown application";

    // The stub fires only for this exact pair, which reaches the installation lookup with an
    // application id that no registration stub covers.
    when(aciInstallationService.get("unknown application", "{some-principal}"))
        .thenThrow(new RuntimeException());

    testVerifyJwtTokenWhenExceptionExpected(applicationId, PRINCIPAL_ID);
  }

  @Test
  public void testVerifyJwtTokenWithUnknownPrincipal() throws Exception {
    String principalUuid = "unknown principal";

    when(aciInstallationService.get(APPLICATION_ID, "unknown principal"))
        .thenThrow(new RuntimeException());

    testVerifyJwtTokenWhenExceptionExpected(APPLICATION_ID, principalUuid);
  }

  private void testVerifyJwtTokenWhenExceptionExpected(String applicationId, String principalUuid) {
    // This must be set before the call, because the thrown exception ends the method; it also
    // accepts any RuntimeException subclass, not only the one stubbed.
    thrown.expect(RuntimeException.class);

    classUnderTest.verifyJwtToken(
        applicationId, principalUuid, POST_REQUEST, POST_UNINSTALL_REQUEST_URL, JWT);
  }

  @Test
  public void testGenerateJWTWithInvalidApplicationId() throws Exception {
    thrown.expect(ConnectApplicationNotFoundException.class);

    String applicationId = "not-an-application";

    // The doThrow form stubs the registration lookup so that generateJwtToken fails at its first
    // step with this exact exception type.
    doThrow(new ConnectApplicationNotFoundException(applicationId))
        .when(aciRegistrationService)
        .get(applicationId);

    classUnderTest.generateJwtToken(applicationId, PRINCIPAL_ID, GET_REQUEST, REQUEST_URL);
  }

  @Test
  public void testGenerateJWTDelegatesToJwtUtility() throws Exception {
    classUnderTest.generateJwtToken(APPLICATION_ID, PRINCIPAL_ID, GET_REQUEST, REQUEST_URL);

    // Exact arguments with times(1) check that the service forwards the very application and
    // installation returned by the two lookups, along with the unchanged method and URL.
    verify(aciJwtUtility, times(1))
        .generateJwtToken(CONNECT_APPLICATION, INSTALLATION, GET_REQUEST, REQUEST_URL);
  }

  @Test
  public void testVerifyJWTDelegatesToJwtUtility() throws Exception {
    classUnderTest.verifyJwtToken(APPLICATION_ID, PRINCIPAL_ID, GET_REQUEST, REQUEST_URL, JWT);

    // Verification passes the installation and the application id rather than the
    // ConnectApplication, which is why the argument list differs from generation.
    verify(aciJwtUtility, times(1))
        .verifyJwtToken(INSTALLATION, APPLICATION_ID, GET_REQUEST, REQUEST_URL, JWT);
  }

  @Test(expected = InstallationNotActiveException.class)
  public void testVerifyJWTThrowsInstallationNotActiveExceptionWhenInstallationIsPendingVerification()
      throws Exception {
    // The JWT utility is not stubbed, so the exception must come from the service's own
    // lifecycle-stage check on the PENDING_VERIFICATION mock.
    classUnderTest.verifyJwtToken(
        APPLICATION_ID, PRINCIPAL_ID_PENDING_INSTALL, GET_REQUEST, REQUEST_URL, JWT);
  }

  @Test(expected = InstallationNotActiveException.class)
  public void testVerifyJWTThrowsInstallationNotActiveExceptionWhenInstallationIsUninstalled()
      throws Exception {
    classUnderTest.verifyJwtToken(
        APPLICATION_ID, PRINCIPAL_ID_UNINSTALLED, GET_REQUEST, REQUEST_URL, JWT);
  }

  @Test
  public void generateJwtToken_triesInstallationVerification_whenInstallationPendingVerification() throws Exception {

    // The verifier mock is unstubbed, so its call returns null; the test still expects the utility
    // to receive the originally fetched pending installation.
    classUnderTest.generateJwtToken(APPLICATION_ID, PRINCIPAL_ID_PENDING_INSTALL, GET_REQUEST, REQUEST_URL);

    // One InOrder over both mocks checks that the verifier call happens before the utility call,
    // not merely that both happen.
    InOrder inOrder = inOrder(aciInstallationVerifier, aciJwtUtility);

    inOrder.verify(aciInstallationVerifier, times(1)).verifyAndTransitionToInstalled(APPLICATION_ID, PRINCIPAL_ID_PENDING_INSTALL);
    inOrder.verify(aciJwtUtility, times(1)).generateJwtToken(CONNECT_APPLICATION, installationPendingVerification, GET_REQUEST, REQUEST_URL);

  }

  /**
   * Wraps the checked MalformedURLException so this helper can be used in the static final field
   * initializers above.
   */
  private static URL url(String theUrl) {
    try {
      return new URL(theUrl);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }
}
