/*
 * Shared base for lifecycle events that pair a Connect application with the principal id behind
 * the change; the subclasses add only an event type.
 */
package com.atlassian.fusion.aci.event;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class AbstractLifeCycleEvent {

    private final ConnectApplication application;
    private final String principalId;

    /**
     * A null application throws NullPointerException, while a null, empty or whitespace-only
     * principalId fails isNotBlank and throws IllegalArgumentException instead.
     */
    public AbstractLifeCycleEvent(@Nonnull final ConnectApplication application, @Nonnull final String principalId) {

        Preconditions.checkNotNull(application);
        Preconditions.checkArgument(StringUtils.isNotBlank(principalId));

        this.application = application;
        this.principalId = principalId;
    }

    @Nonnull
    public String getPrincipalId() {
        return principalId;
    }

    @Nonnull
    public ConnectApplication getConnectApplication() {
        return application;
    }
}
