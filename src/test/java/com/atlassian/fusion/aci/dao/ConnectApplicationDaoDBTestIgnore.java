/*
 * Checks ConnectApplicationDao against a real Active Objects database from the test base class,
 * with an InstallationDao built on top of it so the tests can attach installations to stored
 * applications. Before each test, setup recreates both tables and builds fresh DAOs, so every test
 * starts from empty tables. The tests cover creating, overwriting, reading, listing and deleting
 * applications, and check that deleting applications also removes their installations. Most tests
 * are marked NonTransactional, so the runner does not wrap them in a transaction.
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
import com.atlassian.fusion.aci.api.service.RemoteHostWhitelistService;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.service.PendingVerificationTransition;

import java.sql.SQLException;
import java.util.List;

import net.java.ao.test.ActiveObjectsIntegrationTest;
import net.java.ao.test.jdbc.NonTransactional;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static com.atlassian.fusion.aci.util.LifeCyclePayloadTestingUtil.installPayload;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.core.Is.is;

/**
 * DB tests for ConnectApplicationDao
 */
public class ConnectApplicationDaoDBTestIgnore extends ActiveObjectsIntegrationTest {
    /**
     * Ids shared by tests that store a single application; the descriptor is only ever compared
     * for equality, so any string works.
     */
    private static final String APPLICATION_ID = "FOO";
    private static final String ADDON_KEY = "BLAH";
    private static final String DESCRIPTOR = "ABBDF";

    /**
     * These principal and client values only feed INSTALL_PAYLOAD below.
     */
    private static final String PRINCIPAL_USERNAME = "username";
    private static final String CLIENT_KEY = "clientkey";
    private static final String PRINCIPAL_UUID = "{123AAA}";
    private static final String SHARED_SECRET = "sharedsecret";

    /**
     * Built once and shared read-only by the two tests that create an installation before
     * deleting.
     */
    private static final InstallPayload INSTALL_PAYLOAD = installPayload("https://bitbucket.org",
            CLIENT_KEY, PRINCIPAL_USERNAME, PRINCIPAL_UUID, SHARED_SECRET);

    /**
     * Both DAOs are reassigned in setup before every test, so no test sees another test's
     * instances.
     */
    private ConnectApplicationDao connectApplicationDao;
    private InstallationDao installationDao;


    @Mock
    private RemoteHostWhitelistService remoteHostWhitelistService;

    /**
     * With none(), a test fails on any exception unless it first calls thrown.expect.
     */
    @Rule
    public final ExpectedException thrown = ExpectedException.none();

    @Rule
    public final MockitoRule mockitoJUnit = MockitoJUnit.rule();

    @Before
    public void setup() throws SQLException {
        // Drops and recreates both tables. Installations must be included because two tests write
        // them and then read them back through installationDao.
        entityManager.migrateDestructively(ConnectApplicationMapping.class, InstallationMapping.class);
        final ActiveObjects activeObjects = new TestActiveObjects(entityManager);
        // One transformer instance is passed both to the application transformer and to the
        // installation DAO, so both sides map installations the same way.
        final InstallationTransformer installationTransformer = new InstallationTransformer();
        final ConnectApplicationTransformer connectApplicationTransformer =
                new ConnectApplicationTransformer(installationTransformer);

        connectApplicationDao = new ConnectApplicationDao(activeObjects, connectApplicationTransformer);
        // The installation DAO takes the application DAO as an argument, so it has to be built
        // second.
        installationDao = new InstallationDao(activeObjects, connectApplicationDao, installationTransformer);

    }

    @NonTransactional
    @Test
    public void testCreate() {
        final ConnectApplication connectApplication = connectApplicationDao.create(APPLICATION_ID,
                ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);

        assertThat(connectApplication.getApplicationId(), equalTo(APPLICATION_ID));
        assertThat(connectApplication.getAddonKey(), equalTo(ADDON_KEY));
        assertThat(connectApplication.getDescriptor(), equalTo(DESCRIPTOR));
        // A newly created application starts with an empty installation list.
        assertThat(connectApplication.getInstallations(), is(empty()));
    }

    @NonTransactional
    @Test
    public void testCreateOverwrites() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);

        final String someOtherDescriptor = "hello";

        // A second create with the same application id succeeds and returns the new descriptor
        // instead of failing on the duplicate id.
        final ConnectApplication connectApplication = connectApplicationDao.create(APPLICATION_ID,
                ADDON_KEY, someOtherDescriptor, RemoteApplication.BITBUCKET);

        assertThat(connectApplication.getApplicationId(), equalTo(APPLICATION_ID));
        assertThat(connectApplication.getAddonKey(), equalTo(ADDON_KEY));
        assertThat(connectApplication.getDescriptor(), equalTo(someOtherDescriptor));
        assertThat(connectApplication.getInstallations(), is(empty()));
    }

    @NonTransactional
    @Test
    public void testGetWithValue() {
        final ConnectApplication createdConnectApplication = connectApplicationDao.create(APPLICATION_ID,
                ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        // Compares field by field with the created instance, not by object identity.
        final ConnectApplication connectApplication = connectApplicationDao.get(APPLICATION_ID);

        assertThat(connectApplication.getApplicationId(), equalTo(createdConnectApplication.getApplicationId()));
        assertThat(connectApplication.getAddonKey(), equalTo(createdConnectApplication.getAddonKey()));
        assertThat(connectApplication.getDescriptor(), equalTo(createdConnectApplication.getDescriptor()));
    }

    @Test
    public void testGetWithNoValue() {
        // The expectation must be registered before the call, because the exception ends the
        // method and nothing after it runs.
        thrown.expect(ConnectApplicationNotFoundException.class);
        connectApplicationDao.get(APPLICATION_ID);
    }

    @Test
    public void testGetAllWithNoValue() {
        // Nothing was created, so this checks that listing an empty table gives an empty list
        // rather than failing.
        final List<ConnectApplication> retrievedConnectApplication = connectApplicationDao.getAll();
        assertThat(retrievedConnectApplication.isEmpty(),equalTo(true));
    }

    @NonTransactional
    @Test
    public void testGetAllWithValues() {
        // Both rows share "addon1" and still count as two, so a repeated addon key does not merge
        // or replace applications; only the application id does.
        connectApplicationDao.create("application1", "addon1", "descriptor1",
                RemoteApplication.BITBUCKET);
        connectApplicationDao.create("application2", "addon1", "descriptor2",
                RemoteApplication.BITBUCKET);

        final List<ConnectApplication> retrievedConnectApplication = connectApplicationDao.getAll();

        assertThat(retrievedConnectApplication.size(), equalTo(2));
    }

    @NonTransactional
    @Test
    public void testDeleteAllWithNoValue() {
        // Deleting from an empty table must not throw.
        connectApplicationDao.deleteAll();
        final List<ConnectApplication> retrievedConnectApplication = connectApplicationDao.getAll();
        assertThat(retrievedConnectApplication.isEmpty(),equalTo(true));
    }

    @NonTransactional
    @Test
    public void testDeleteAllWithValues() {
        connectApplicationDao.create("application1", "addon1", "descriptor1",
                RemoteApplication.BITBUCKET);
        connectApplicationDao.create("application2", "addon1", "descriptor2",
                RemoteApplication.BITBUCKET);

        // Gives application2 one installation in the pending-verification state, so the assertions
        // below check that deleteAll also clears installations.
        installationDao.transitionInstallation("application2",
                PRINCIPAL_UUID, some(INSTALL_PAYLOAD),
                new PendingVerificationTransition());

        connectApplicationDao.deleteAll();

        final List<ConnectApplication> retrievedConnectApplication = connectApplicationDao.getAll();
        final List<Installation> retrievedInstallations = installationDao.getAll();
        assertThat(retrievedConnectApplication.isEmpty(),equalTo(true));
        assertThat(retrievedInstallations.isEmpty(),equalTo(true));
    }

    @NonTransactional
    @Test
    public void testDeleteWithInvalidKey() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);
        // Deleting an unknown id is silently ignored: the stored row stays and no exception is
        // raised.
        connectApplicationDao.delete("not-the-application-id");

        final List<ConnectApplication> retrievedConnectApplication = connectApplicationDao.getAll();

        assertThat(retrievedConnectApplication.size(), equalTo(1));
    }

    @NonTransactional
    @Test
    public void testDeleteWithValidKey() {
        connectApplicationDao.create(APPLICATION_ID, ADDON_KEY, DESCRIPTOR, RemoteApplication.BITBUCKET);

        // Attaches one installation so the delete by id is checked to remove the application's
        // installations along with it.
        installationDao.transitionInstallation(APPLICATION_ID,
                PRINCIPAL_UUID, some(INSTALL_PAYLOAD),
                new PendingVerificationTransition());

        connectApplicationDao.delete(APPLICATION_ID);

        final List<ConnectApplication> retrievedConnectApplication = connectApplicationDao.getAll();
        final List<Installation> retrievedInstallations = installationDao.getAll();
        // Both lists must be empty: the only application and its single installation are gone.
        assertThat(retrievedConnectApplication.isEmpty(),equalTo(true));
        assertThat(retrievedInstallations.isEmpty(),equalTo(true));
    }
}
