/*
 * Unit tests for AciJwtIssuerRegistry.getIssuer, which should turn a client key into a JWT issuer
 * only when the installation service reports that installation as installed. The Mockito rule
 * creates the mocks before each test and injects the service mocks into the registry. Setup then
 * stubs four client keys: one installed, one whose lookup throws InstallationNotFoundException,
 * one pending verification and one uninstalled. The installed key must yield an issuer named by
 * the client key and carrying the installation's shared secret; every other key must yield null
 * rather than an exception.
 */
package com.atlassian.fusion.aci.service.registry;

import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.ACIRegistrationService;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.jwt.JwtIssuer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class AciJwtIssuerRegistryTest {
	/**
	 * Each client key stands for the JWT issuer the registry is asked about, and each is tied to
	 * exactly one stubbed lookup outcome in setup.
	 */
	private static final String CLIENT_KEY = "clientKey1 (AKA iss1)";
	private static final String CLIENT_KEY_UNKNOWN = "clientKey2 (AKA iss2)";
	private static final String CLIENT_KEY_FOR_PENDING_INSTALL = "clientKey3 (AKA iss3)";
    private static final String CLIENT_KEY_FOR_UNINSTALLED_INSTALLATION = "clientKey4 (AKA iss4)";
    private static final String SHARED_SECRET = "shared secret";

    @Rule
    public final MockitoRule mockitoRule = MockitoJUnit.rule();

    @Mock
	private ACIInstallationService aciInstallationService;

	@Mock
	private ACIRegistrationService aciRegistrationService;

    @Mock
    private Installation installation;

	/**
	 * Mockito constructs the registry with the mocked services injected, so the registry sees only
	 * the lookups stubbed in setup.
	 */
	@InjectMocks
	private AciJwtIssuerRegistry aciJwtIssuerRegistry;

	@Before
	public void setup() {
		when(aciInstallationService.getByClientKey(CLIENT_KEY)).thenReturn(installation);
        when(installation.getSharedSecret()).thenReturn(SHARED_SECRET);
        when(installation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.INSTALLED);

        // The lookup throws instead of returning null, so the test covers how the registry handles
        // InstallationNotFoundException; it expects that case to give a null issuer.
        when(aciInstallationService.getByClientKey(CLIENT_KEY_UNKNOWN)).thenThrow(InstallationNotFoundException.class);

		initPendingInstallationMock();
        initUninstalledInstallationMock();
	}

    /**
     * The uninstalled and pending installations still return a shared secret, so their lifecycle
     * stage is the only thing that differs from the installed case.
     */
    private void initUninstalledInstallationMock() {
        Installation uninstalledInstallation = mock(Installation.class);
        when(uninstalledInstallation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.UNINSTALLED);

        when(aciInstallationService.getByClientKey(CLIENT_KEY_FOR_UNINSTALLED_INSTALLATION)).thenReturn(uninstalledInstallation);
        when(uninstalledInstallation.getSharedSecret()).thenReturn(SHARED_SECRET);
    }

    private void initPendingInstallationMock() {
        Installation pendingInstallation = mock(Installation.class);
        when(pendingInstallation.getLifeCycleStage()).thenReturn(Installation.LifeCycleStage.PENDING_VERIFICATION);

        when(aciInstallationService.getByClientKey(CLIENT_KEY_FOR_PENDING_INSTALL)).thenReturn(pendingInstallation);
        when(pendingInstallation.getSharedSecret()).thenReturn(SHARED_SECRET);
    }

    @Test
	public void getIssuer_returnsValidIssuer_whenMatchingInstallationExists() {
		// INVOKE
		final JwtIssuer issuer = aciJwtIssuerRegistry.getIssuer(CLIENT_KEY);

		// VERIFY
		assertThat("The returned issuer is not null", issuer != null);
		// The issuer name must equal the client key that was looked up, not some value read from
		// the installation.
		assertThat("The returned issuer name is correct", issuer.getName(), is(CLIENT_KEY));
		assertThat("The returned shared secret is correct", issuer.getSharedSecret(), is(SHARED_SECRET));
	}

	@Test
	public void getIssuer_returnsNull_whenNoSuchInstallationExists() {
		// INVOKE
		final JwtIssuer issuer = aciJwtIssuerRegistry.getIssuer(CLIENT_KEY_UNKNOWN);

		// VERIFY
		assertThat("The returned issuer is null", issuer == null);
	}

	@Test
	public void getIssuer_returnsNull_whenMatchingInstallationExists_butInPendingState() {
        // INVOKE
        final JwtIssuer issuer = aciJwtIssuerRegistry.getIssuer(CLIENT_KEY_FOR_PENDING_INSTALL);

        // VERIFY
        assertThat("The returned issuer is null", issuer == null);
    }

	@Test
	public void getIssuer_returnsNull_whenMatchingInstallationExists_butInUninstalledState() {
		// INVOKE
		final JwtIssuer issuer = aciJwtIssuerRegistry.getIssuer(CLIENT_KEY_FOR_UNINSTALLED_INSTALLATION);

		// VERIFY
		assertThat("The returned issuer is null", issuer == null);
	}
}
