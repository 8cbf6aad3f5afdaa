/*
 * Suite that groups the descriptor resource tests as a web test tagged with the
 * VERTIGO_INCOMPATIBLE category.
 */
package it.com.tormevex.jira;

import com.atlassian.fusion.aci.rest.resource.DescriptorResourceTest;
import com.atlassian.jira.functest.framework.suite.Category;
import com.atlassian.jira.functest.framework.suite.WebTest;

import org.junit.runners.Suite;

@WebTest({Category.VERTIGO_INCOMPATIBLE})
@Suite.SuiteClasses (
        {
                  DescriptorResourceTest.class

        })
public class AciJiraFuncTest {
}
