/*
 * Smoke test that passes when the REST client's health check returns status 200; the client comes
 * from the class-level acceptance test data rule.
 */
package it.com.tormevex.fusion.aci.webdriver.atslat;

import com.atlassian.test.categories.OnDemandAcceptanceTest;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(OnDemandAcceptanceTest.class)
public class ACISmokeTest extends BaseJiraAcceptanceTest {

    @Test
    public void checkThatPluginIsRunning() throws Exception {
        MatcherAssert.assertThat(setupAcceptanceTestData.getRestClient().healthCheck(), CoreMatchers.equalTo(200));
    }
}
