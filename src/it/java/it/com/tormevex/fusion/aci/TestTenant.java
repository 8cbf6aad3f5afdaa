/*
 * Builds a JUnit rule that sets up a tenant around the tests and exposes the ACI client made by
 * the wrapped provider. The provision method picks the chain once, from the environment's vertigo
 * flag. In vertigo mode the tenant context rule is outermost, so the tenant id exists before the
 * provider reads it, and the SQL import rule runs innermost, after the client is built. Otherwise
 * only the client provider is applied.
 */
package it.com.tormevex.fusion.aci;

import com.atlassian.fusion.aci.test.ACITestClient;
import com.atlassian.jira.functest.framework.BackdoorModule;
import com.atlassian.jira.functest.rule.data.ImportSqlRule;
import com.atlassian.jira.functest.rule.data.SqlDataImporter;
import com.atlassian.jira.functest.rule.tenant.DynamicTenantDatabaseProvisioner;
import com.atlassian.jira.functest.rule.tenant.TestTenantContextRule;

import java.util.Objects;

import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Creates a tenant fixture and provides an ACI test client.
 */
public final class TestTenant implements TestRule {
    private AciTestClientProvider resource;
    private RuleChain ruleChain;

    public static TestTenant provision() {
        BackdoorModule backdoorModule = new BackdoorModule();
        SqlDataImporter sqlDataImporter = new SqlDataImporter();
        AciTestClientProvider resource = new AciTestClientProvider();
        RuleChain ruleChain;
        if (backdoorModule.getEnvironmentData().isVertigoMode()) {
            ruleChain = RuleChain.outerRule(new TestTenantContextRule()).around(resource)
                                 .around(new ImportSqlRule(new DynamicTenantDatabaseProvisioner(sqlDataImporter)));
        } else {
            ruleChain = RuleChain.outerRule(resource);
        }
        return new TestTenant(resource, ruleChain);
    }

    private TestTenant(AciTestClientProvider resource, RuleChain ruleChain) {
        this.resource = Objects.requireNonNull(resource);
        this.ruleChain = Objects.requireNonNull(ruleChain);
    }

    /**
     * Returns null until the chain's before step has run, because the provider creates its client
     * only then.
     */
    public ACITestClient getTestClient() {
        return resource.getTestClient();
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return ruleChain.apply(base, description);
    }
}
