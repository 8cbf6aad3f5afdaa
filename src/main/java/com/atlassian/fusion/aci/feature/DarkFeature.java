/*
 * Reads two dark-feature flags for the current user through the injected manager, one gating the
 * plugin as a whole and one switching off host validation.
 */
package com.atlassian.fusion.aci.feature;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class DarkFeature {

    private final DarkFeatureManager featureManager;

    @Inject
    public DarkFeature(@ComponentImport @Nonnull final DarkFeatureManager featureManager) {
        this.featureManager = Preconditions.checkNotNull(featureManager);
    }

    /**
     * The plugin counts as disabled unless its enabling flag is on for this user, so an unset flag
     * means disabled.
     */
    public boolean isDisabled() {
        return !featureManager.isFeatureEnabledForCurrentUser("atlassian.plugin.aci.enabled");
    }

    /**
     * Not inverted: turning this flag on skips host validation, and an unset flag leaves
     * validation active.
     */
    public boolean isHostValidationDisabled() {
        return featureManager.isFeatureEnabledForCurrentUser("atlassian.plugin.aci.host.validation.disabled");
    }
}
