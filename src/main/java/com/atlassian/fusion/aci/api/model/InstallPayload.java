package com.atlassian.fusion.aci.api.model;

import javax.annotation.Nonnull;

/**
 * The payload of an install callback, which also carries the installation's shared secret.
 */
public interface InstallPayload extends LifeCyclePayload {
    @Nonnull
    String getSharedSecret();
}
