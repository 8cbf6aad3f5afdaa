/*
 * Exercises ACIInstallationServiceImpl's install, uninstall and client-key lookup against mocked
 * DAOs, a mocked remote client and a mocked whitelist service. setup wires one application to one
 * installation that is INSTALLED and whose shared secret matches the payload. It also makes each
 * transitionInstallation call for that application and principal return a new mock, so a test can
 * tell a reused installation from a freshly transitioned one by identity. Tests then change the
 * lifecycle stage, the payload secret or the DAO lookup, and check which transition was recorded
 * and what was returned or thrown.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.RemoteHostWhitelistService;
import com.atlassian.fusion.aci.api.service.exception.DuplicateInstallationException;
import com.atlassian.fusion.aci.api.service.exception.HostNotInWhitelistException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.RemoteApplicationClientException;
import com.atlassian.fusion.aci.client.RemoteApplicationClient;
import com.atlassian.fusion.aci.client.RemoteApplicationClientFactory;
import com.atlassian.fusion.aci.dao.ConnectApplicationDao;
import com.atlassian.fusion.aci.dao.InstallationDao;

import io.atlassian.fugue.Option;

import java.util.Collections;
import java.util.Optional;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.junit.MatcherAssert.assertThat;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ACIInstallationServiceImplTest
{
    private static final String APPLICATION_ID = "application id";
    private static final String PRINCIPAL_UUID = "principal uuid";
    private static final String SECRET = "a secret";

    /**
     * Built as a real object. The DAO stub hands this same instance to the service, so
     * verifications on the remote client can match it.
     */
    private ConnectApplication connectApplication;

    @Mock private Installation installation;

    @Mock private RemoteApplicationClient remoteApplicationClient;

    @Rule public MockitoRule mockitoRule = MockitoJUnit.rule();

    /**
     * A test using this rule must register the expected exception before the call that throws it.
     */
    @Rule public ExpectedException expectedException = ExpectedException.none();

    @Mock private ConnectApplicationDao connectApplicationDao;

    @Mock private InstallationDao installationDao;

    @Mock private RemoteApplicationClientFactory remoteApplicationClientFactory;

    @Mock private InstallPayload installPayload;

    @Mock private RemoteHostWhitelistService remoteHostWhitelistService;

    @InjectMocks private ACIInstallationServiceImpl aciInstallationService;

    @Before
    public void setup()
    {
        connectApplication = new ConnectApplication(APPLICATION_ID, "addonkey", "descriptor", RemoteApplication.BITBUCKET);
        when(connectApplicationDao.get(APPLICATION_ID)).thenReturn(connectApplication);
        // The service is expected to get its remote client from the factory by the application's
        // remote type; this stub returns the mock client.
        when(remoteApplicationClientFactory.createClientFor(RemoteApplication.BITBUCKET))
                .thenReturn(remoteApplicationClient);
        // Payload and stored installation share one secret, which the install tests treat as the
        // same installation.
        when(installPayload.getSharedSecret()).thenReturn(SECRET);
        when(installation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.INSTALLED);
        when(installation.getSharedSecret()).thenReturn(SECRET);
        when(installation.getInstallPayload()).thenReturn(installPayload);

        when(installationDao.get(APPLICATION_ID, PRINCIPAL_UUID)).thenReturn(installation);
        // Any transition for this application and principal returns a fresh mock and never the
        // stored installation, which lets the install tests tell the two apart.
        when(installationDao.transitionInstallation(eq(APPLICATION_ID), eq(PRINCIPAL_UUID),
                any(), any()))
                .thenReturn(mock(Installation.class));
    }


    @Test
    public void testUpdateInstallationWithNullPayload()
    {
        expectedException.expect(NullPointerException.class);
        // The application id and principal are unstubbed; the test only checks that a null payload
        // ends in a NullPointerException.
        aciInstallationService.install("not-the-key", "some principal", null);
    }

    @Test
    public void testUninstallationWithNullPayload()
    {
        expectedException.expect(NullPointerException.class);
        // Here the null is the Optional argument itself, not an empty Optional.
        aciInstallationService.uninstall("not-the-key", "some principal", null);
    }

    @Test
    public void uninstallShouldBeANoopIfInstallationIsAlreadyUninstalled()
    {
        when(this.installation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.UNINSTALLED);

        aciInstallationService.uninstall(APPLICATION_ID, PRINCIPAL_UUID, Optional.empty());

        verify(remoteApplicationClient, never()).doRemoteUninstall(connectApplication, installation);
        // Raw arguments are matched with equals. The empty Optional passed in is expected to reach
        // the DAO as Option.none(), and a new UninstallTransition matches only if that class
        // treats separate instances as equal.
        verify(installationDao, never()).transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, Option.none(),
                new UninstallTransition());
    }

    @Test
    public void uninstallShouldTransitionInstallationAndInformRemote()
    {
        aciInstallationService.uninstall(APPLICATION_ID, PRINCIPAL_UUID, Optional.empty());

        // An installed installation must be reported to the remote side once and moved to the
        // uninstalled state once.
        verify(remoteApplicationClient, times(1)).doRemoteUninstall(connectApplication, installation);
        verify(installationDao, times(1)).transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, Option.none(),
                new UninstallTransition());
    }

    @Test
    public void uninstall_stillTransitionsInstallation_ifClientThrowsRemoteApplicationClientException() throws Exception
    {
        // A failing remote call must not stop the local transition, which is still verified below.
        doThrow(new RemoteApplicationClientException(new RuntimeException()))
                .when(remoteApplicationClient).doRemoteUninstall(connectApplication, installation);

        aciInstallationService.uninstall(APPLICATION_ID, PRINCIPAL_UUID, Optional.empty());

        verify(remoteApplicationClient, times(1)).doRemoteUninstall(connectApplication, installation);
        verify(installationDao, times(1)).transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, Option.none(),
                new UninstallTransition());
    }

    @Test
    public void uninstall_catchesRemoteApplicationClientException() throws Exception
    {
        doThrow(new RemoteApplicationClientException(new RuntimeException()))
                .when(remoteApplicationClient).doRemoteUninstall(connectApplication, installation);
        // Passes only if uninstall returns normally, so the client exception must not escape.
        aciInstallationService.uninstall(APPLICATION_ID, PRINCIPAL_UUID, Optional.empty());
    }

    @Test(expected = InstallationNotFoundException.class)
    public void getByClientKey_throwsInstallationNotFoundException_whenNoInstallationMatchesClientKey()
    {
        // Given
        String clientKey = "clientKey";
        // The DAO's not-found exception is expected to propagate unchanged.
        when(installationDao.getByClientKey("clientKey")).thenThrow(InstallationNotFoundException.class);

        // When
        aciInstallationService.getByClientKey(clientKey);
    }

    @Test
    public void getByClientKey_returnsCorrectInstallation_whenOnlyOneMatchingProvidedClientKey()
    {
        // Given
        String clientKey = "somekey";
        String clientKey2 = "someotherkey";
        Installation i1 = mock(Installation.class);
        Installation i2 = mock(Installation.class);

        // Each mock reports the other key, so the assertion shows the service returns whatever the
        // DAO gives for the requested key. Asking for someotherkey yields i2, even though i2's own
        // client key is somekey.
        when(i1.getClientKey()).thenReturn(clientKey2);
        when(i2.getClientKey()).thenReturn(clientKey);
        when(installationDao.getByClientKey(clientKey)).thenReturn(i1);
        when(installationDao.getByClientKey(clientKey2)).thenReturn(i2);

        // When
        Installation installation = aciInstallationService.getByClientKey(clientKey2);

        // Then
        assertThat(installation, is(notNullValue()));
        assertThat(installation, is(i2));
    }

    /**
     * Null and empty keys both lead to IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void getByClientKey_throwsIllegalArgumentException_whenClientKeyNull()
    {
        // Given
        String clientKey = null;
        // When
        aciInstallationService.getByClientKey(clientKey);
    }

    @Test(expected = IllegalArgumentException.class)
    public void getByClientKey_throwsIllegalArgumentException_whenClientKeyEmpty()
    {
        // Given
        String clientKey = "";
        // When
        aciInstallationService.getByClientKey(clientKey);
    }

    /**
     * With no stored installation the lookup throws not-found, and install must start a
     * pending-verification transition.
     */
    @Test
    public void install_doesInstallation_whenNoneExists()
    {
        // Given
        when(installationDao.get(APPLICATION_ID, PRINCIPAL_UUID))
                .thenThrow(InstallationNotFoundException.class);

        // When
        Installation result = aciInstallationService.install(APPLICATION_ID, PRINCIPAL_UUID, installPayload);

        // Then
        verifyTransitionPerformed(new PendingVerificationTransition());
        assertThat(result, notNullValue());
    }

    @Test
    public void install_doesNotDoInstallation_whenSameInstallationExists()
    {
        // When
        Installation result = aciInstallationService.install(APPLICATION_ID, PRINCIPAL_UUID, installPayload);

        // Then
        verifyTransitionNotPerformed(new PendingVerificationTransition());
        // An installed installation with the same secret is returned as is, with no transition.
        assertThat(result, notNullValue());
        assertThat(result, is(installation));
    }

    @Test
    public void install_doesInstallation_whenUninstalledInstallationExists()
    {
        // Given
        when(installation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.UNINSTALLED);

        // When
        Installation result = aciInstallationService.install(APPLICATION_ID, PRINCIPAL_UUID, installPayload);

        // Then
        verifyTransitionPerformed(new PendingVerificationTransition());
        assertThat(result, notNullValue());
        // An uninstalled installation is replaced. The result is the fresh mock from the
        // transition stub, not the stored one.
        assertThat(result, not(installation));
    }

    @Test
    public void install_fails_whenInstallationExistsWithDifferentPayload()
    {
        // Given
        when(installPayload.getSharedSecret()).thenReturn("A different secret");

        try
        {
            // When
            aciInstallationService.install(APPLICATION_ID, PRINCIPAL_UUID, installPayload);
            // fail throws an AssertionError, which the catch below does not intercept, so the test
            // fails if install returns normally.
            fail("Expected a DuplicateInstallationException but did not catch one.");
        }
        catch(DuplicateInstallationException e)
        {
            // Then
            verifyTransitionNotPerformed(new PendingVerificationTransition());
        }
    }

    @Test
    public void install_doesInstallation_whenUninstalledInstallationExistsWithDifferentPayload()
    {
        // Given
        when(installation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.UNINSTALLED);
        // Once the installation is uninstalled, a different secret is no longer a duplicate, and
        // install proceeds.
        when(installPayload.getSharedSecret()).thenReturn("A different secret");

        // When
        Installation result = aciInstallationService.install(APPLICATION_ID, PRINCIPAL_UUID, installPayload);

        // Then
        verifyTransitionPerformed(new PendingVerificationTransition());
        assertThat(result, notNullValue());
    }

    /**
     * Matches the transition by class with isA, so any instance of the same transition type
     * counts. verify with no count means exactly one call.
     */
    private void verifyTransitionPerformed(InstallationStateTransition transition)
    {
        verify(installationDao).transitionInstallation(eq(APPLICATION_ID), eq(PRINCIPAL_UUID),
                any(), isA(transition.getClass()));
    }

    private void verifyTransitionNotPerformed(InstallationStateTransition transition)
    {
        // The never() form of the same class-based check; the transition argument only supplies
        // its class.
        verify(installationDao, never()).transitionInstallation(eq(APPLICATION_ID), eq(PRINCIPAL_UUID),
                any(), isA(transition.getClass()));
    }

    @Test
    public void install_throwsHostNotInWhitelistException_whenRemoteHostServiceSaysSo()
    {
        // Given
        doThrow(new HostNotInWhitelistException("whitelist", Collections.emptyList())).when(remoteHostWhitelistService)
            .validateBaseUrl(any(InstallPayload.class));
        // Registered before install is called, as the rule requires.
        expectedException.expect(HostNotInWhitelistException.class);
        // With no stored installation the call takes the fresh-install path, where the whitelist
        // check is expected to reject the payload.
        when(installationDao.get(APPLICATION_ID, PRINCIPAL_UUID))
                .thenThrow(new InstallationNotFoundException("foop"));
        // When
        aciInstallationService.install(APPLICATION_ID, PRINCIPAL_UUID, installPayload);
    }
}
