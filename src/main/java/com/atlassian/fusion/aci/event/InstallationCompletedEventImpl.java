/*
 * Event marking a finished installation; it implements the install event interface and gets its
 * application, principal id and argument checks from the base class.
 */
package com.atlassian.fusion.aci.event;

import com.atlassian.fusion.aci.api.event.InstallationCompletedEvent;
import com.atlassian.fusion.aci.api.model.ConnectApplication;

import javax.annotation.Nonnull;

public final class InstallationCompletedEventImpl extends AbstractLifeCycleEvent implements InstallationCompletedEvent {
    public InstallationCompletedEventImpl(@Nonnull final ConnectApplication application, @Nonnull final String principalId) {
        super(application, principalId);
    }
}
