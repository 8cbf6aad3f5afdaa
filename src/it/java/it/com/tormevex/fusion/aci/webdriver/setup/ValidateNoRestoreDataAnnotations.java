/*
 * Fails any test whose description carries @Restore or @ResetData with an AssertionError that
 * names the test.
 */
package it.com.tormevex.fusion.aci.webdriver.setup;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.functest.framework.util.junit.AnnotatedDescription;
import com.atlassian.jira.pageobjects.config.ResetData;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Provides validation that test is not annotated with @Restore or @ResetData
 *
 */
public class ValidateNoRestoreDataAnnotations implements TestRule {
    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The check happens when the statement is evaluated, so a test annotated this way
                // never reaches base.evaluate() and none of its body runs.
                AnnotatedDescription annotatedDescription = new AnnotatedDescription(description);

                if (annotatedDescription.isAnnotatedWith(Restore.class) || annotatedDescription.isAnnotatedWith(ResetData.class)) {
                    throw new AssertionError(String.format("Test %s is annotated with @Restore, or @ResetData, which is not allowed",
                            description.getDisplayName()));
                } else {
                    // Only reached when neither annotation is present.
                    base.evaluate();
                }
            }
        };
    }
}
