/*
 * Unit tests for ACIInstallationVerifier.verifyAndTransitionToInstalled, with the DAOs, the remote
 * client factory and the remote client all mocked. Setup wires one lookup chain: the application
 * DAO returns a Bitbucket ConnectApplication, the factory returns the mocked client for BITBUCKET,
 * and the installation DAO returns an INSTALLED installation whose secret matches its payload.
 * Each test then fixes only the result of the client's shared-secret check. A valid secret must
 * lead to a state transition and a non-null result, while an invalid one must raise
 * InvalidSharedSecretException before any transition is attempted.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.exception.InvalidSharedSecretException;
import com.atlassian.fusion.aci.client.RemoteApplicationClient;
import com.atlassian.fusion.aci.client.RemoteApplicationClientFactory;
import com.atlassian.fusion.aci.dao.ConnectApplicationDao;
import com.atlassian.fusion.aci.dao.InstallationDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.junit.MatcherAssert.assertThat;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ACIInstallationVerifierTest {

  private static final String APPLICATION_ID = "application id";
  private static final String PRINCIPAL_UUID = "principal uuid";
  private static final String SECRET = "a secret";

  @Rule public MockitoRule mockitoRule = MockitoJUnit.rule();

  @Rule public ExpectedException expectedException = ExpectedException.none();

  @Mock private ConnectApplicationDao connectApplicationDao;

  @Mock private InstallationDao installationDao;

  @Mock private RemoteApplicationClientFactory remoteApplicationClientFactory;

  @Mock private RemoteApplicationClient remoteApplicationClient;

  @Mock private InstallPayload installPayload;

  @InjectMocks private ACIInstallationVerifier aciInstallationVerifier;

  private ConnectApplication connectApplication;

  @Mock private Installation installation;

  @Before
  public void setup() {
    // The BITBUCKET value here has to match the factory stub below; if they differ, the unstubbed
    // factory returns Mockito's default null instead of the mocked client.
    connectApplication =
        new ConnectApplication(APPLICATION_ID, "addonkey", "descriptor", RemoteApplication.BITBUCKET);
    when(connectApplicationDao.get(APPLICATION_ID)).thenReturn(connectApplication);
    when(remoteApplicationClientFactory.createClientFor(RemoteApplication.BITBUCKET))
        .thenReturn(remoteApplicationClient);
    when(installPayload.getSharedSecret()).thenReturn(SECRET);

    when(installation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.INSTALLED);
    when(installation.getSharedSecret()).thenReturn(SECRET);
    when(installation.getInstallPayload()).thenReturn(installPayload);

    when(installationDao.get(APPLICATION_ID, PRINCIPAL_UUID)).thenReturn(installation);
    // The last two arguments are matched with any(), so a fresh mock comes back whatever
    // transition object the verifier passes, which keeps the result non-null in the valid-secret
    // test.
    when(installationDao.transitionInstallation(
            eq(APPLICATION_ID), eq(PRINCIPAL_UUID), any(), any()))
        .thenReturn(mock(Installation.class));
  }

  @Test
  public void verify_allowsVerification_whenSharedSecretIsValid() {
    when(remoteApplicationClient.isValidSharedSecret(connectApplication, installation))
        .thenReturn(true);

    Installation result = aciInstallationVerifier.verifyAndTransitionToInstalled(APPLICATION_ID, PRINCIPAL_UUID);

    // Only the class of the passed transition matters here, so a new throwaway instance is enough.
    verifyTransitionPerformed(new VerifyInstallTransition());

    assertThat(result, notNullValue());
  }

  @Test(expected = InvalidSharedSecretException.class)
  public void verify_disallowsVerification_whenSharedSecretIsInvalid() {
    when(remoteApplicationClient.isValidSharedSecret(connectApplication, installation))
        .thenReturn(false);
    // This overrides the setup stub for every argument, so a transition call surfaces a
    // RuntimeException rather than the expected InvalidSharedSecretException.
    when(installationDao.transitionInstallation(any(), any(), any(), any()))
        .thenThrow(new RuntimeException("transition shouldn't be called"));

    aciInstallationVerifier.verifyAndTransitionToInstalled(APPLICATION_ID, PRINCIPAL_UUID);
  }

    /**
     * Matches the last argument with isA on the given object's class, so any instance of that
     * transition type passes; the first two arguments must equal the test constants exactly.
     */
    private void verifyTransitionPerformed(InstallationStateTransition transition) {
    verify(installationDao)
        .transitionInstallation(
            eq(APPLICATION_ID),
            eq(PRINCIPAL_UUID),
            any(),
            isA(transition.getClass()));
  }

    private void verifyTransitionNotPerformed(InstallationStateTransition transition) {
        verify(installationDao, never())
                .transitionInstallation(
                        eq(APPLICATION_ID),
                        eq(PRINCIPAL_UUID),
                        any(),
                        isA(transition.getClass()));
    }
}
