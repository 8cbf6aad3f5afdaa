package com.atlassian.fusion.aci.api.analytics.event;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.event.AbstractLifeCycleEvent;

import javax.annotation.Nonnull;

/**
 * Analytics event: an uninstall was started on this side and sent to the remote application.
 */
public class LocallyInitiatedUninstallEvent extends AbstractLifeCycleEvent {
    public LocallyInitiatedUninstallEvent(@Nonnull final ConnectApplication application, @Nonnull final String principalId) {
        super(application, principalId);
    }
}
