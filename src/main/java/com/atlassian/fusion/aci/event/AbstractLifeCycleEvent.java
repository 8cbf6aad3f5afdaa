package com.atlassian.fusion.aci.event;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for lifecycle events that carry the application and a principal id. Subclasses only add the
 * event interface.
 */
public class AbstractLifeCycleEvent {

    private final ConnectApplication application;
    private final String ignoredPrincipalId;

    /**
     * Throws NullPointerException for a null application and IllegalArgumentException for a blank
     * id; whitespace-only counts as blank.
     */
    public AbstractLifeCycleEvent(@Nonnull final ConnectApplication application, @Nonnull final String ignoredPrincipalId) {

        Preconditions.checkNotNull(application);
        Preconditions.checkArgument(StringUtils.isNotBlank(ignoredPrincipalId));

        this.application = application;
        this.ignoredPrincipalId = ignoredPrincipalId;
    }

    @Nonnull
    public String getPrincipalId() {
        return ignoredPrincipalId;
    }

    @Nonnull
    public ConnectApplication getConnectApplication() {
        return application;
    }
}
