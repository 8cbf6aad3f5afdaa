/*
 * Integration tests that run InstallationDao against a real database schema for the two mapping
 * entities, with a ConnectApplicationDao alongside it. Each test first creates one or more connect
 * applications. It then drives installations through createOrUpdate or transitionInstallation,
 * using PendingVerificationTransition, UninstallTransition and VerifyInstallTransition objects,
 * and checks the results or the exceptions thrown. The private helpers read state back through
 * ConnectApplicationDao.get, so they check what was stored rather than what a DAO call returned.
 * Because every test is @NonTransactional, setup rebuilds the DAOs and migrates the schema before
 * each one.
 */
package com.atlassian.fusion.aci.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.test.TestActiveObjects;
import com.atlassian.fusion.aci.ao.ConnectApplicationMapping;
import com.atlassian.fusion.aci.ao.InstallationMapping;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.InstallationHasBeenUninstalledException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.InstallationVerificationException;
import com.atlassian.fusion.aci.service.PendingVerificationTransition;
import com.atlassian.fusion.aci.service.UninstallTransition;
import com.atlassian.fusion.aci.service.VerifyInstallTransition;
import com.atlassian.fusion.aci.util.LifeCyclePayloadTestingUtil;

import java.sql.SQLException;
import java.util.Optional;

import net.java.ao.test.ActiveObjectsIntegrationTest;
import net.java.ao.test.jdbc.NonTransactional;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static com.atlassian.fusion.aci.api.model.Installation.LifeCycleStage.INSTALLED;
import static com.atlassian.fusion.aci.api.model.Installation.LifeCycleStage.PENDING_VERIFICATION;
import static com.atlassian.fusion.aci.api.model.Installation.LifeCycleStage.UNINSTALLED;
import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static junit.framework.TestCase.fail;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.core.Is.is;

/**
 * Runs on the ActiveObjects integration test base, which supplies the entityManager used in setup.
 */
public class InstallationDaoDBTestIgnore extends ActiveObjectsIntegrationTest {

    /**
     * Identity of the first connect application. Several tests pass the literals "FOO", "BLAH" and
     * "ABBDF" instead, which are the same values.
     */
    private static final String APPLICATION_ID = "FOO";
    private static final String ADDON_KEY = "BLAH";
    private static final String DESCRIPTOR = "ABBDF";

    /**
     * A second application, used to show that installations and client-key lookups are kept apart
     * per application.
     */
    private static final String OTHER_APPLICATION_ID = "BAR";
    private static final String OTHER_ADDON_KEY = "BLERGH";
    private static final String OTHER_DESCRIPTOR = "GHHLM";

    /**
     * Within one application, the principal UUID is the key an installation is stored and fetched
     * by. The client key inside a payload is what getByClientKey searches on.
     */
    private static final String PRINCIPAL_USERNAME = "username";
    private static final String CLIENT_KEY = "clientkey";
    private static final String OTHER_CLIENT_KEY = "otherclientkey";
    private static final String PRINCIPAL_UUID = "{123AAA}";
    private static final String OTHER_UUID = "{456BBB}";
    private static final String SHARED_SECRET = "sharedsecret";
    private static final String OTHER_SHARED_SECRET = "othersharedsecret";
    /**
     * Both shared payloads are built from CLIENT_KEY and PRINCIPAL_UUID, so UNINSTALL_PAYLOAD
     * refers to the same installation that INSTALL_PAYLOAD creates.
     */
    private static final InstallPayload INSTALL_PAYLOAD = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID, SHARED_SECRET);
    private static final UninstallPayload UNINSTALL_PAYLOAD = LifeCyclePayloadTestingUtil.uninstallPayload("https://bitbucket.org", CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID);

    /**
     * Rebuilt in setup with the INSTALLED stage. Only the createOrUpdate tests use it; the others
     * go through transitionInstallation.
     */
    private Installation installation;
    private ConnectApplicationDao connectApplicationDao;
    private InstallationDao installationDao;

    /**
     * With this rule a test passes only if an exception of the declared type leaves the test
     * method after expect is called. No statement after the throwing call runs.
     */
    @Rule
    public final ExpectedException thrown = ExpectedException.none();

    @Rule
    public final MockitoRule mockitoJUnit = MockitoJUnit.rule();

    @Before
    public void setup() throws SQLException {
        // The schema must match both entity classes before TestActiveObjects wraps the entity
        // manager and any DAO touches the tables.
        entityManager.migrateDestructively(ConnectApplicationMapping.class, InstallationMapping.class);
        ActiveObjects activeObjects = new TestActiveObjects(entityManager);

        // One transformer instance is handed both to ConnectApplicationTransformer and to
        // InstallationDao, so both DAOs convert installation rows through the same object.
        InstallationTransformer installationTransformer = new InstallationTransformer();
        ConnectApplicationTransformer connectApplicationTransformer = new ConnectApplicationTransformer(installationTransformer);

        // ConnectApplicationDao is built first because InstallationDao takes it as a constructor
        // argument.
        connectApplicationDao = new ConnectApplicationDao(activeObjects, connectApplicationTransformer);
        installationDao = new InstallationDao(activeObjects, connectApplicationDao, installationTransformer);

        installation = Installation.builder()
                .setInstallPayload(INSTALL_PAYLOAD)
                .setLifeCycleStage(Installation.LifeCycleStage.INSTALLED)
                .build();
    }

    @Test
    @NonTransactional
    public void testCreateInstallation() {
        // The application must exist before an installation can be attached to its id.
        connectApplicationDao.create("FOO", "BLAH", "ABBDF", RemoteApplication.BITBUCKET);
        // The returned installation should carry the same install payload that was passed in.
        Installation result = installationDao.createOrUpdate(APPLICATION_ID, installation);
        assertThat(result.getInstallPayload(), equalTo(INSTALL_PAYLOAD));
    }

    @Test
    @NonTransactional
    public void testUpdateInstallation() {
        connectApplicationDao.create("FOO", "BLAH", "ABBDF", RemoteApplication.BITBUCKET);
        Installation createResult = installationDao.createOrUpdate(APPLICATION_ID, installation);
        // Installation.from copies the stored result into a builder, and only the uninstall
        // payload is added. The second createOrUpdate call under the same application id then
        // exercises the update path.
        Installation updateInstallation = Installation.from(createResult).setUninstallPayload(UNINSTALL_PAYLOAD).build();
        Installation updateResult = installationDao.createOrUpdate(APPLICATION_ID, updateInstallation);
        // getUninstallPayload is an Optional, so get() throws instead of failing an assertion if
        // the update did not keep the payload.
        assertThat(updateResult.getUninstallPayload().get(), equalTo(UNINSTALL_PAYLOAD));
    }

    @Test
    @NonTransactional
    public void testUpdateInstallationWithInvalidKey() {
        connectApplicationDao.create("FOO", "BLAH", "ABBDF", RemoteApplication.BITBUCKET);

        // "not-the-key" names no created application, so the transition is expected to fail on the
        // application lookup.
        thrown.expect(ConnectApplicationNotFoundException.class);
        installationDao.transitionInstallation("not-the-key", PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());
    }

    @Test
    @NonTransactional
    public void testUpdateInstallationWithValidKey() {
        connectApplicationDao.create("FOO", "BLAH", "ABBDF", RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());

        // One PendingVerification transition for a new principal creates exactly one installation.
        // It is stored in PENDING_VERIFICATION with the given payload.
        assertThatApplicationHasCorrectNumberOfInstances(APPLICATION_ID, 1);
        assertThatInstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, INSTALL_PAYLOAD);
        assertThatInstallationIsInState(APPLICATION_ID, PRINCIPAL_UUID, PENDING_VERIFICATION);
    }

    @Test
    @NonTransactional
    public void testUpdateInstallationWithMultipleChanges() {
        connectApplicationDao.create("FOO", "BLAH", "ABBDF", RemoteApplication.BITBUCKET);

        // Payloads 1 and 3 share PRINCIPAL_UUID, and payload 2 uses OTHER_UUID.
        InstallPayload installPayload1 = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", "first key", PRINCIPAL_USERNAME, PRINCIPAL_UUID, SHARED_SECRET);
        InstallPayload installPayload2 = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", "second key", PRINCIPAL_USERNAME, OTHER_UUID, SHARED_SECRET);
        InstallPayload installPayload3 = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", "third key", PRINCIPAL_USERNAME, PRINCIPAL_UUID, OTHER_SHARED_SECRET);

        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(installPayload1), new PendingVerificationTransition());
        installationDao.transitionInstallation(APPLICATION_ID, OTHER_UUID, some(installPayload2), new PendingVerificationTransition());
        // The third transition reuses PRINCIPAL_UUID. It therefore updates the first installation
        // rather than adding one, so three calls leave two installations: PRINCIPAL_UUID with
        // payload 3 and OTHER_UUID with payload 2.
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(installPayload3), new PendingVerificationTransition());

        assertThatApplicationHasCorrectNumberOfInstances(APPLICATION_ID, 2);
        assertThatInstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, installPayload3);
        assertThatInstallationIsInState(APPLICATION_ID, PRINCIPAL_UUID, PENDING_VERIFICATION);
        assertThatInstallPayloadIsCorrectForInstallation(APPLICATION_ID, OTHER_UUID, installPayload2);
        assertThatInstallationIsInState(APPLICATION_ID, OTHER_UUID, PENDING_VERIFICATION);
    }

    @Test
    @NonTransactional
    public void testUpdateInstallationDetailsWithMultipleApplications() {
        // Each application receives one installation under a different principal. A count of 1 for
        // each shows that installations are attached only to the application id they were
        // transitioned under.
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        connectApplicationDao.create(OTHER_APPLICATION_ID, OTHER_ADDON_KEY, OTHER_DESCRIPTOR, RemoteApplication.BITBUCKET);

        InstallPayload installPayload1 = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID, SHARED_SECRET);
        InstallPayload installPayload2 = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", OTHER_CLIENT_KEY, PRINCIPAL_USERNAME, OTHER_UUID, OTHER_SHARED_SECRET);

        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(installPayload1), new PendingVerificationTransition());
        installationDao.transitionInstallation(OTHER_APPLICATION_ID, OTHER_UUID, some(installPayload2), new PendingVerificationTransition());

        assertThatApplicationHasCorrectNumberOfInstances(APPLICATION_ID, 1);
        assertThatInstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, installPayload1);
        assertThatInstallationIsInState(APPLICATION_ID, PRINCIPAL_UUID, PENDING_VERIFICATION);

        assertThatApplicationHasCorrectNumberOfInstances(OTHER_APPLICATION_ID, 1);
        assertThatInstallPayloadIsCorrectForInstallation(OTHER_APPLICATION_ID, OTHER_UUID, installPayload2);
        assertThatInstallationIsInState(OTHER_APPLICATION_ID, OTHER_UUID, PENDING_VERIFICATION);
    }

    @Test
    @NonTransactional
    public void testUninstallWithPayloadThatDoesntMatchAnInstallation() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);

        InstallPayload installPayload = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID, SHARED_SECRET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(installPayload), new PendingVerificationTransition());

        // Neither OTHER_UUID nor OTHER_CLIENT_KEY matches the existing installation, so there is
        // nothing to uninstall.
        UninstallPayload uninstallPayload = LifeCyclePayloadTestingUtil.uninstallPayload("https://bitbucket.org", OTHER_CLIENT_KEY, PRINCIPAL_USERNAME, OTHER_UUID);

        thrown.expect(InstallationNotFoundException.class);
        // The catch block checks the stored state after the failure, then rethrows so the
        // expected-exception rule still sees the exception. fail is reached only if no exception
        // was thrown.
        try {
            installationDao.transitionInstallation(APPLICATION_ID, OTHER_UUID, some(uninstallPayload), new UninstallTransition());
        } catch (InstallationNotFoundException e) {
            // The failed uninstall must leave the existing installation untouched: it stays in its
            // stage and keeps its install payload.
            assertThatInstallationIsInState(APPLICATION_ID, PRINCIPAL_UUID, PENDING_VERIFICATION);
            assertThatInstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, installPayload);
            throw e;
        }
        fail("expected exception did not occur");
    }

    @Test
    @NonTransactional
    public void testUninstallWithPayloadThatMatchesAnInstallation() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());

        // Uninstalling an existing installation moves it to UNINSTALLED. The original install
        // payload is kept and the uninstall payload is recorded next to it.
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(UNINSTALL_PAYLOAD), new UninstallTransition());

        assertThatInstallationIsInState(APPLICATION_ID, PRINCIPAL_UUID, UNINSTALLED);
        assertThatInstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, INSTALL_PAYLOAD);
        assertThatUninstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, UNINSTALL_PAYLOAD);
    }

    @Test
    @NonTransactional
    public void uninstallingAnApplicationAlreadyInTheUninstalledStateShouldNotOverrideTheUninstallPayload() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());

        // The two uninstall payloads differ only in client key, so the stored uninstall payload
        // shows which of the two calls took effect.
        UninstallPayload uninstallPayload1 = LifeCyclePayloadTestingUtil.uninstallPayload("https://bitbucket.org", CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID);
        UninstallPayload uninstallPayload2 = LifeCyclePayloadTestingUtil.uninstallPayload("https://bitbucket.org", OTHER_CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID);

        thrown.expect(InstallationHasBeenUninstalledException.class);
        // The first uninstall acts on a PENDING_VERIFICATION installation and is expected to
        // succeed. Only the second call, on an installation already UNINSTALLED, is meant to
        // throw.
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(uninstallPayload1), new UninstallTransition());

        try {
            installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(uninstallPayload2), new UninstallTransition());
        } catch (InstallationHasBeenUninstalledException e) {
            assertThatInstallationIsInState(APPLICATION_ID, PRINCIPAL_UUID, UNINSTALLED);
            assertThatInstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, INSTALL_PAYLOAD);
            // The stored uninstall payload must still be the first one, showing that the rejected
            // second call did not overwrite it.
            assertThatUninstallPayloadIsCorrectForInstallation(APPLICATION_ID, PRINCIPAL_UUID, uninstallPayload1);
            throw e;
        }

        fail("expected exception did not occur");
    }

    @Test
    @NonTransactional
    public void getInstallationShouldReturnTheCorrectInstallation() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());

        // The expected value has an empty uninstall payload and the PENDING_VERIFICATION stage.
        // The is() matcher compares it with the fetched installation through equals.
        Installation expectedInstallation =
                Installation.builder()
                        .setInstallPayload(INSTALL_PAYLOAD)
                        .setUninstallPayload(Optional.empty())
                        .setLifeCycleStage(PENDING_VERIFICATION)
                        .build();

        Installation installation1 = installationDao.get(APPLICATION_ID, PRINCIPAL_UUID);

        assertThat("We got the expected installation", installation1, is(expectedInstallation));
    }

    @Test
    @NonTransactional
    public void getInstallationShouldThrowExceptionApplicationId() {
        // No application is created in this test, so get fails at the application lookup rather
        // than the installation lookup.
        thrown.expect(ConnectApplicationNotFoundException.class);

        installationDao.get(APPLICATION_ID, PRINCIPAL_UUID);
    }

    @Test
    @NonTransactional
    public void getInstallationShouldThrowExceptionForMissingPrincipal() {
        thrown.expect(InstallationNotFoundException.class);

        // The application exists and holds an installation for PRINCIPAL_UUID. Asking for
        // OTHER_UUID therefore fails at the installation level.
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());

        installationDao.get(APPLICATION_ID, OTHER_UUID);
    }

    @Test
    @NonTransactional
    public void getByClientKey_shouldThrowInstallationNotFoundException_whenNoInstallationMatchesKey() {
        thrown.expect(InstallationNotFoundException.class);

        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());

        // A client key stored on no installation is expected to give
        // InstallationNotFoundException, not an empty result.
        installationDao.getByClientKey("some unknown client key");
    }

    @Test
    @NonTransactional
    public void getByClientKey_shouldThrowIllegalArgumentException_whenClientKeyIsNull() {
        thrown.expect(IllegalArgumentException.class);

        // No data is created, so the only way this test passes is by rejecting the null argument.
        installationDao.getByClientKey(null);
    }

    @Test
    @NonTransactional
    public void getByClientKey_shouldThrowIllegalArgumentException_whenClientKeyIsEmptyString() {
        thrown.expect(IllegalArgumentException.class);

        // An empty client key is rejected the same way as null.
        installationDao.getByClientKey("");
    }

    @Test
    @NonTransactional
    public void getByClientKey_shouldReturnInstallation_whenClientKeyMatchesAnInstallation() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        // transitionInstallation returns the resulting installation, which serves as the expected
        // value for the later lookup.
        Installation expected = installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());

        InstallPayload otherPayload = LifeCyclePayloadTestingUtil.installPayload("https://bitbucket.org", OTHER_CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID, OTHER_SHARED_SECRET);
        // A second application with an installation under OTHER_CLIENT_KEY. Looking up CLIENT_KEY
        // must pick the first installation even though another one exists.
        connectApplicationDao.create(OTHER_APPLICATION_ID, OTHER_ADDON_KEY, OTHER_DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(OTHER_APPLICATION_ID, OTHER_UUID, some(otherPayload), new PendingVerificationTransition());


        Installation installation1 = installationDao.getByClientKey(CLIENT_KEY);

        assertThat("The correct installation was retrieved", expected, is(installation1));
    }

    @Test
    @NonTransactional
    public void verifyInstallTransition_movesInstallationToInstalledState_whenInstallationIsInPendingVerificationState() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());


        // Verification takes no payload, hence none(). It moves the PENDING_VERIFICATION
        // installation to INSTALLED.
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, none(), new VerifyInstallTransition());


        // Read back by the client key from INSTALL_PAYLOAD, so the check goes through the stored
        // row rather than the transition's return value.
        Installation installation2 = installationDao.getByClientKey(CLIENT_KEY);
        assertThat("The correct installation was retrieved", installation2.getLifeCycleStage(), is(INSTALLED));
    }

    /**
     * After the first verify the installation is INSTALLED. A second verify is expected to throw
     * InstallationVerificationException because the installation is no longer pending.
     */
    @Test(expected = InstallationVerificationException.class)
    @NonTransactional
    public void verifyInstallTransition_throwsInstallationVerificationException_whenInstallationNotInPendingVerificationState() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, none(), new VerifyInstallTransition());

        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, none(), new VerifyInstallTransition());
    }

    /**
     * Here the uninstall is given none() instead of a payload. The later verify must report the
     * uninstalled state with InstallationHasBeenUninstalledException, not a verification failure.
     */
    @Test(expected = InstallationHasBeenUninstalledException.class)
    @NonTransactional
    public void verifyInstallTransition_throwsUninstalledException_whenInstallationUninstalled() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, some(INSTALL_PAYLOAD), new PendingVerificationTransition());
        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, none(), new UninstallTransition());

        installationDao.transitionInstallation(APPLICATION_ID, PRINCIPAL_UUID, none(), new VerifyInstallTransition());
    }

    /**
     * Presence is asserted before get() so that a missing installation shows up as an assertion
     * failure rather than a NoSuchElementException.
     */
    private void assertThatInstallPayloadIsCorrectForInstallation(String applicationId, String principalUuid, InstallPayload installPayload) {
        ConnectApplication result = connectApplicationDao.get(applicationId);
        assertThat(result.getInstallation(principalUuid).isPresent(), equalTo(true));
        Installation installation = result.getInstallation(principalUuid).get();
        assertThat(installation.getInstallPayload(), is(installPayload));
    }

    /**
     * The same reload-and-check pattern as the install-payload helper. Here get() on the uninstall
     * Optional also throws if no uninstall payload was stored.
     */
    private void assertThatUninstallPayloadIsCorrectForInstallation(String applicationId, String principalUuid, UninstallPayload uninstallPayload) {
        ConnectApplication connectApplication = connectApplicationDao.get(applicationId);
        assertThat(connectApplication.getInstallation(principalUuid).isPresent(), equalTo(true));
        Installation installation = connectApplication.getInstallation(principalUuid).get();
        assertThat(installation.getUninstallPayload().get(), is(uninstallPayload));
    }

    /**
     * The stage is read from the reloaded application, so it reflects what the last transition
     * stored for this principal.
     */
    private void assertThatInstallationIsInState(String applicationId, String principalUuid, Installation.LifeCycleStage lifeCycleStage) {
        ConnectApplication connectApplication = connectApplicationDao.get(applicationId);
        assertThat(connectApplication.getInstallation(principalUuid).isPresent(), equalTo(true));
        Installation installation = connectApplication.getInstallation(principalUuid).get();
        assertThat(installation.getLifeCycleStage(), is(lifeCycleStage));
    }

    /**
     * Counts every installation attached to the application, whatever its stage. For example, an
     * UNINSTALLED installation still counts toward numInstances.
     */
    private void assertThatApplicationHasCorrectNumberOfInstances(String applicationId, int numInstances) {
        ConnectApplication connectApplication = connectApplicationDao.get(applicationId);
        assertThat(connectApplication.getInstallations().size(), is(numInstances));
    }


}
