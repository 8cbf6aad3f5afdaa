/*
 * Keeps the registry of Connect applications. register builds one from an id, a descriptor
 * template and the remote application it targets. unregister removes one and unregisterAll removes
 * them all. get reads one by id, and getAll lists them.
 */
package com.atlassian.fusion.aci.api.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.RemoteApplication;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers Connect applications (descriptors) for remote applications. Exported to other plugins.
 */
public interface ACIRegistrationService {
    ConnectApplication register(@Nonnull String applicationId,
                                @Nonnull String descriptorTemplate,
                                @Nonnull RemoteApplication remoteApplication);

    void unregister(@Nonnull String applicationId);

    void unregisterAll();

    ConnectApplication get(@Nonnull String applicationId);

    List<ConnectApplication> getAll();
}
