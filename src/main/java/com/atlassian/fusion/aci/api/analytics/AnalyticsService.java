/*
 * Declares the three analytics hooks for an installation's lifecycle: an install callback
 * received, an uninstall callback received and an uninstall started on this side, each keyed by
 * application and principal.
 */
package com.atlassian.fusion.aci.api.analytics;

import com.atlassian.fusion.aci.api.model.ConnectApplication;

import javax.annotation.Nonnull;

/**
 * Publishes analytics events for the lifecycle of installations.
 */
public interface AnalyticsService {
    void publishPostInstallReceived(@Nonnull ConnectApplication application, @Nonnull String principalId);

    void publishPostUninstallReceived(@Nonnull ConnectApplication application, @Nonnull String principalId);

    void publishLocallyInitiatedUninstall(@Nonnull ConnectApplication application, @Nonnull String principalId);
}
