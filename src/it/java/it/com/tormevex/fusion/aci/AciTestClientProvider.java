/*
 * Creates an ACI test client for the local test instance before the guarded code runs, and
 * destroys it afterwards. In vertigo mode the client is bound to the cloud tenant id from the test
 * tenant context, which must already be set. Otherwise a tenantless client is built.
 */
package it.com.tormevex.fusion.aci;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.model.InstallPayloadImpl;
import com.atlassian.fusion.aci.test.ACITestClient;
import com.atlassian.jira.functest.rule.tenant.TestTenantContext;
import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonDeserializer;

import java.net.URL;
import java.util.Map;

import org.junit.rules.ExternalResource;

public class AciTestClientProvider extends ExternalResource {
    private static final LocalTestEnvironmentData ENV = LocalTestEnvironmentData.DEFAULT;

    private ACITestClient testClient;

    @Override
    protected void before() throws Throwable {
        URL baseUrl = new URL(ENV.getBaseUrl().toString() + "/");

        Map<Class, JsonDeserializer> deserializers = ImmutableMap.of(InstallPayload.class, new InstallPayloadImpl.InstallPayloadDeserializer());

        if (ENV.isVertigoMode()) {
            // Throws IllegalStateException when no tenant id has been set, for example when no
            // tenant context rule wraps this resource.
            String cloudId = TestTenantContext.getCloudTenantId().orElseThrow(() -> new IllegalStateException("CloudTenantId has not been set"));
            testClient = ACITestClient.newTenantAwareClient(cloudId, baseUrl, deserializers);
        }
        else {
            testClient = ACITestClient.newTenantlessClient(baseUrl, deserializers);
        }
    }

    @Override
    protected void after() {
        // Called by JUnit after the wrapped statement, even when the test fails.
        testClient.destroy();
    }

    public ACITestClient getTestClient() {
        return testClient;
    }
}
