/*
 * Base class for webdriver acceptance tests that ProductContextRunner runs against Jira. The
 * runner injects the product, page binder, backdoor and both rules. The static test data rule
 * applies once per class, and the browser rules apply around every test method.
 */
package it.com.tormevex.fusion.aci.webdriver.atslat;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.runner.ProductContextRunner;

import javax.inject.Inject;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.runner.RunWith;

@TestedProductClass(value = JiraTestedProduct.class)
@RunWith(ProductContextRunner.class)
public abstract class BaseJiraAcceptanceTest {

    @Inject
    protected JiraTestedProduct jira;
    @Inject
    protected PageBinder pageBinder;
    @Inject
    protected Backdoor backdoor;
    @ClassRule
    @Inject
    public static SetupAcceptanceTestData setupAcceptanceTestData;
    @Rule
    @Inject
    public AcceptanceTestBrowserRules browserRules;
}
