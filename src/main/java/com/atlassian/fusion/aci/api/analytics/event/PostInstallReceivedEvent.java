/*
 * Carries the application and principal of a received install callback. The constructor passes
 * both unchanged to AbstractLifeCycleEvent, and the class adds no state of its own.
 */
package com.atlassian.fusion.aci.api.analytics.event;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.event.AbstractLifeCycleEvent;

import javax.annotation.Nonnull;

/**
 * Analytics event: an install callback was received.
 */
public class PostInstallReceivedEvent extends AbstractLifeCycleEvent {
    public PostInstallReceivedEvent(@Nonnull final ConnectApplication application, @Nonnull final String principalId) {
        super(application, principalId);
    }
}
