/*
 * Unit tests for DarkFeature that check how its two queries map the per-user answers of a mocked
 * DarkFeatureManager. Each test stubs one flag key and checks the boolean result, so each test
 * covers exactly one flag.
 */
package com.atlassian.fusion.aci.feature;

import com.atlassian.sal.api.features.DarkFeatureManager;

import org.junit.Rule;
import org.junit.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

public class DarkFeatureTest {

    @Rule
    public final MockitoRule mockitoRule = MockitoJUnit.rule();

    @Mock
    private DarkFeatureManager darkFeatureManager;
    @InjectMocks
    private DarkFeature classUnderTest;

    @Test
    public void testWhenDisabled() {
        // isDisabled reports the inverse of the enabled flag: a stubbed false must come back as
        // true.
        when(darkFeatureManager.isFeatureEnabledForCurrentUser("atlassian.plugin.aci.enabled")).thenReturn(false);

        assertTrue(classUnderTest.isDisabled());
    }

    @Test
    public void testWhenEnabled() {
        when(darkFeatureManager.isFeatureEnabledForCurrentUser("atlassian.plugin.aci.enabled")).thenReturn(true);

        assertFalse(classUnderTest.isDisabled());
    }

    @Test
    public void hostValidationEnabled_returnsTrue_whenDarkFeatureDisabled() {
        // Unlike isDisabled, this flag is passed straight through: a stubbed true must come back
        // as true.
        when(darkFeatureManager.isFeatureEnabledForCurrentUser("atlassian.plugin.aci.host.validation.disabled"))
                .thenReturn(true);

        assertTrue(classUnderTest.isHostValidationDisabled());
    }

    @Test
    public void hostValidationEnabled_returnsFalse_whenDarkFeatureEnabled() {
        when(darkFeatureManager.isFeatureEnabledForCurrentUser("atlassian.plugin.aci.host.validation.disabled"))
                .thenReturn(false);

        assertFalse(classUnderTest.isHostValidationDisabled());
    }
}
