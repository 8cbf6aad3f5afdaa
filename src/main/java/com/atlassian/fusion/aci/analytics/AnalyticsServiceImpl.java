/*
 * Turns lifecycle notifications about a ConnectApplication into events on the platform
 * EventPublisher. Each of the three publish methods wraps the application and principal id in its
 * own event type and hands it to the publisher, so listeners decide what to record. The publisher
 * is injected once and checked at construction, and the class keeps no other state.
 */
package com.atlassian.fusion.aci.analytics;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fusion.aci.api.analytics.AnalyticsService;
import com.atlassian.fusion.aci.api.analytics.event.LocallyInitiatedUninstallEvent;
import com.atlassian.fusion.aci.api.analytics.event.PostInstallReceivedEvent;
import com.atlassian.fusion.aci.api.analytics.event.PostUninstallReceivedEvent;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AnalyticsServiceImpl implements AnalyticsService {
    private final EventPublisher eventPublisher;

    @Inject
    public AnalyticsServiceImpl(@ComponentImport @Nonnull final EventPublisher eventPublisher) {
        // Fails with NullPointerException while the component is wired, rather than on the first
        // publish.
        this.eventPublisher = Preconditions.checkNotNull(eventPublisher);
    }

    @Override
    public void publishPostInstallReceived(@Nonnull final ConnectApplication application,
                                           @Nonnull final String principalId) {
        eventPublisher.publish(new PostInstallReceivedEvent(application, principalId));
    }

    @Override
    public void publishPostUninstallReceived(@Nonnull final ConnectApplication application,
                                             @Nonnull final String principalId) {
        eventPublisher.publish(new PostUninstallReceivedEvent(application, principalId));
    }

    @Override
    public void publishLocallyInitiatedUninstall(@Nonnull final ConnectApplication application,
                                                 @Nonnull final String principalId) {
        // BitbucketClient calls this before it builds or sends its DELETE request, so the event is
        // published even when that request later fails.
        eventPublisher.publish(new LocallyInitiatedUninstallEvent(application, principalId));
    }
}
