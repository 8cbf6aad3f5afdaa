package com.atlassian.fusion.aci.api.model;

import javax.annotation.Nonnull;

/**
 * A lifecycle callback payload as the remote application sent it.
 */
public interface LifeCyclePayload {
    @Nonnull
    String getPayloadAsJsonString();

    @Nonnull
    String getPrincipalUuid();

    @Nonnull
    String getPrincipalUsername();

    @Nonnull
    String getBaseUrl();

    @Nonnull
    String getClientKey();
}
