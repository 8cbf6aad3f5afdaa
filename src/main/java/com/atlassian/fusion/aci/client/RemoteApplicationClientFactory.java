/*
 * Returns the client that talks to a given kind of remote application. The lookup map is built
 * once at construction and holds only a Bitbucket entry, so every other RemoteApplication value is
 * rejected.
 */
package com.atlassian.fusion.aci.client;

import com.atlassian.annotations.tenancy.TenancyScope;
import com.atlassian.annotations.tenancy.TenantAware;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.client.bitbucket.BitbucketClient;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class RemoteApplicationClientFactory {
    @TenantAware(value = TenancyScope.TENANTLESS, comment = "Map of named stateless client services, universal across tenants")
    private final ImmutableMap<RemoteApplication, RemoteApplicationClient> remoteApplicationClients;

    @Inject
    public RemoteApplicationClientFactory(@Nonnull final BitbucketClient bitbucketClient) {
        remoteApplicationClients = ImmutableMap.of(
                RemoteApplication.BITBUCKET, bitbucketClient
        );
    }

    public RemoteApplicationClient createClientFor(@Nonnull final RemoteApplication remoteApplication) {
        // The explicit check is needed because ImmutableMap.get returns null for a missing key.
        // Without it, callers would receive null instead of an IllegalArgumentException that names
        // the requested value.
        if (!remoteApplicationClients.containsKey(remoteApplication)) {
            throw new IllegalArgumentException("Unknown remoteApplication: " + remoteApplication);
        }

        return remoteApplicationClients.get(remoteApplication);
    }
}
