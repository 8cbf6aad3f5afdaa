package it.com.tormevex.fusion.aci.webdriver.setup;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Helper class so that we can give a better name to those rule chains.
 *
 */
public class AbstractRuleChainDecorator implements TestRule
{

    protected final RuleChain chain;

    protected AbstractRuleChainDecorator(@Nonnull RuleChain chain)
    {
        // Null is rejected at construction so apply() never meets a missing chain.
        this.chain = Preconditions.checkNotNull(chain, "chain");
    }

    /**
     * This is final so subclasses only choose the chain and cannot change how it is applied.
     */
    @Override
    public final Statement apply(Statement base, Description description)
    {
        return chain.apply(base, description);
    }
}
