/*
 * Event marking a finished uninstallation; it implements the uninstall event interface and gets
 * its application, principal id and argument checks from the base class.
 */
package com.atlassian.fusion.aci.event;

import com.atlassian.fusion.aci.api.event.UninstallationCompletedEvent;
import com.atlassian.fusion.aci.api.model.ConnectApplication;

import javax.annotation.Nonnull;

public final class UninstallationCompletedEventImpl extends AbstractLifeCycleEvent implements UninstallationCompletedEvent {
    public UninstallationCompletedEventImpl(@Nonnull final ConnectApplication application, @Nonnull final String principalId) {
        super(application, principalId);
    }
}
