/*
 * Stand-in for Jira, the host application that loads this plug-in. It does the host's part and no
 * more: it creates the plug-in's classes as the plug-in system would, hands them the host services
 * (Active Objects on H2, an event publisher that logs, dark features from system properties and
 * the host's id and name), keeps the exported services reachable for code in the same JVM, and
 * serves the REST resources with Jersey 1 on embedded Jetty 9 under /jira/rest/aci/1.0. It is not
 * Jira.
 *
 * Settings (system properties): jira.port (default 2990, 0 for any free port), jira.database (an H2
 * database file; in memory when unset), jira.host.id (default "jira-stand-in"), jira.host.name
 * (default "Jira"), and atlassian.darkfeature.<key>=true to enable a dark feature. Each program
 * argument appId=path/to/descriptor.json registers that descriptor for Bitbucket at start.
 */
package stubs;

import com.atlassian.activeobjects.test.TestActiveObjects;
import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fusion.aci.analytics.AnalyticsServiceImpl;
import com.atlassian.fusion.aci.ao.ConnectApplicationMapping;
import com.atlassian.fusion.aci.ao.InstallationMapping;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.ACIJwtService;
import com.atlassian.fusion.aci.api.service.ACIRegistrationService;
import com.atlassian.fusion.aci.api.service.RemoteHostWhitelistService;
import com.atlassian.fusion.aci.client.RemoteApplicationClientFactory;
import com.atlassian.fusion.aci.client.bitbucket.BitbucketClient;
import com.atlassian.fusion.aci.client.bitbucket.HttpClientFactory;
import com.atlassian.fusion.aci.dao.ConnectApplicationDao;
import com.atlassian.fusion.aci.dao.ConnectApplicationTransformer;
import com.atlassian.fusion.aci.dao.InstallationDao;
import com.atlassian.fusion.aci.dao.InstallationTransformer;
import com.atlassian.fusion.aci.feature.DarkFeature;
import com.atlassian.fusion.aci.rest.DescriptorResourceExceptionHandler;
import com.atlassian.fusion.aci.rest.resource.DescriptorResource;
import com.atlassian.fusion.aci.rest.resource.HealthCheckResource;
import com.atlassian.fusion.aci.rest.util.DarkFeatureResourceFilterFactory;
import com.atlassian.fusion.aci.service.ACIInstallationServiceImpl;
import com.atlassian.fusion.aci.service.ACIInstallationVerifier;
import com.atlassian.fusion.aci.service.ACIJwtServiceImpl;
import com.atlassian.fusion.aci.service.ACIJwtUtility;
import com.atlassian.fusion.aci.service.ACIRegistrationServiceImpl;
import com.atlassian.fusion.aci.service.RemoteHostWhitelistServiceImpl;
import com.atlassian.fusion.aci.service.VariableSubstitutionService;
import com.atlassian.fusion.aci.service.registry.AciJwtIssuerRegistry;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import net.java.ao.EntityManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraStandIn {
    private static final Logger LOGGER = LoggerFactory.getLogger(JiraStandIn.class);

    // The services that the plug-in exports to other plug-ins.
    public final ACIRegistrationService registrationService;
    public final ACIInstallationService installationService;
    public final ACIJwtService jwtService;
    public final RemoteHostWhitelistService remoteHostWhitelistService;
    public final AciJwtIssuerRegistry jwtIssuerRegistry;

    private final BitbucketClient bitbucketClient;
    private final Server server;

    public JiraStandIn(final int port, final String jdbcUrl, final String hostId, final String hostName)
            throws Exception {
        final EntityManager entityManager = new EntityManager(jdbcUrl);
        entityManager.migrate(ConnectApplicationMapping.class, InstallationMapping.class);
        final TestActiveObjects activeObjects = new TestActiveObjects(entityManager);
        // Events reach no listener; they are only logged, whereas Jira's publisher delivers them
        // to the listeners registered with it.
        final EventPublisher eventPublisher =
                event -> LOGGER.info("Event published: {}", event.getClass().getSimpleName());
        // Only system properties enable a feature here; dark features that Jira lets an
        // administrator or a user turn on are not seen.
        final DarkFeatureManager darkFeatureManager =
                featureKey -> Boolean.getBoolean("atlassian.darkfeature." + featureKey);
        final InternalHostApplication hostApplication = new InternalHostApplication() {
            @Override
            public ApplicationId getId() {
                return new ApplicationId(hostId);
            }

            @Override
            public String getName() {
                return hostName;
            }
        };

        final ACIJwtUtility jwtUtility = new ACIJwtUtility();
        final AnalyticsServiceImpl analyticsService = new AnalyticsServiceImpl(eventPublisher);
        bitbucketClient = new BitbucketClient(jwtUtility, analyticsService, new HttpClientFactory());
        final RemoteApplicationClientFactory clientFactory = new RemoteApplicationClientFactory(bitbucketClient);
        final InstallationTransformer installationTransformer = new InstallationTransformer();
        final ConnectApplicationDao connectApplicationDao =
                new ConnectApplicationDao(activeObjects, new ConnectApplicationTransformer(installationTransformer));
        final InstallationDao installationDao =
                new InstallationDao(activeObjects, connectApplicationDao, installationTransformer);
        remoteHostWhitelistService = new RemoteHostWhitelistServiceImpl(new DarkFeature(darkFeatureManager));
        installationService = new ACIInstallationServiceImpl(
                connectApplicationDao, installationDao, clientFactory, remoteHostWhitelistService);
        final ACIInstallationVerifier verifier =
                new ACIInstallationVerifier(connectApplicationDao, installationDao, clientFactory);
        registrationService = new ACIRegistrationServiceImpl(connectApplicationDao, hostApplication);
        jwtService = new ACIJwtServiceImpl(installationService, verifier, jwtUtility, registrationService);
        jwtIssuerRegistry = new AciJwtIssuerRegistry(installationService);

        final DefaultResourceConfig restConfig = new DefaultResourceConfig();
        restConfig.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        restConfig.getSingletons().addAll(Arrays.asList(
                new DescriptorResource(eventPublisher, analyticsService, jwtService, installationService,
                        registrationService, new VariableSubstitutionService(hostApplication)),
                new HealthCheckResource(),
                new DescriptorResourceExceptionHandler()));
        restConfig.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES,
                Collections.singletonList(new DarkFeatureResourceFilterFactory(darkFeatureManager)));
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/jira");
        context.addServlet(new ServletHolder(new ServletContainer(restConfig)), "/rest/aci/1.0/*");
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        LOGGER.info("Jira stand-in serving {}/rest/aci/1.0", getBaseUrl());
    }

    /**
     * The base URL of this Jira, with its context path: http://localhost:&lt;port&gt;/jira.
     */
    public String getBaseUrl() {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jira";
    }

    public void stop() throws Exception {
        server.stop();
        bitbucketClient.destroy();
    }

    public static void main(final String[] args) throws Exception {
        // Without jira.database the H2 database lives in memory, so unlike Jira's database it
        // loses every registration and installation when the process ends.
        final String database = System.getProperty("jira.database");
        final JiraStandIn jira = new JiraStandIn(
                Integer.getInteger("jira.port", 2990),
                database == null ? "jdbc:h2:mem:jira" : "jdbc:h2:file:" + Paths.get(database).toAbsolutePath(),
                System.getProperty("jira.host.id", "jira-stand-in"),
                System.getProperty("jira.host.name", "Jira"));
        for (final String arg : args) {
            final String[] application = arg.split("=", 2);
            final String descriptor = new String(Files.readAllBytes(Paths.get(application[1])), StandardCharsets.UTF_8);
            jira.registrationService.register(application[0], descriptor, RemoteApplication.BITBUCKET);
            LOGGER.info("Registered {}: {}/rest/aci/1.0/installation/{}/descriptor",
                    application[0], jira.getBaseUrl(), application[0]);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                jira.stop();
            } catch (Exception e) {
                LOGGER.warn("Stopping the Jira stand-in failed", e);
            }
        }));
        jira.server.join();
    }
}
