/*
 * Carries the application and principal of a received uninstall callback. The constructor passes
 * both unchanged to AbstractLifeCycleEvent, and the class adds no fields or behaviour of its own.
 */
package com.atlassian.fusion.aci.api.analytics.event;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.event.AbstractLifeCycleEvent;

import javax.annotation.Nonnull;

/**
 * Analytics event: an uninstall callback was received.
 */
public class PostUninstallReceivedEvent extends AbstractLifeCycleEvent {
    public PostUninstallReceivedEvent(@Nonnull final ConnectApplication application, @Nonnull final String principalId) {
        super(application, principalId);
    }
}
