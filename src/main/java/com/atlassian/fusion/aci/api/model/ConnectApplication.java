/*
 * Holds one registered application: its id, add-on key, descriptor text, target remote application
 * and installations, all in final fields. Callers can look up an installation by principal uuid
 * without walking the list themselves.
 */
package com.atlassian.fusion.aci.api.model;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A registered Connect application: its descriptor, the remote application it is for and its
 * installations.
 */
public class ConnectApplication {
    private final String applicationId;
    private final String addonKey;
    private final String descriptor;
    private final RemoteApplication remoteApplication;
    private final Collection<Installation> installations;

    public ConnectApplication(final String applicationId,
                              final String addonKey,
                              final String descriptor,
                              final RemoteApplication remoteApplication) {
        // Starts with no installations. The empty list still goes through the copy in the other
        // constructor.
        this(applicationId, addonKey, descriptor, remoteApplication, Collections.emptyList());
    }

    public ConnectApplication(final String applicationId,
                              final String addonKey,
                              final String descriptor,
                              final RemoteApplication remoteApplication,
                              @Nonnull final Collection<Installation> installations) {
        this.applicationId = applicationId;
        this.addonKey = addonKey;
        this.descriptor = descriptor;
        this.remoteApplication = remoteApplication;
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collection do
        // not show here, and the returned collection cannot be modified. It throws
        // NullPointerException for a null collection or a null element.
        this.installations = ImmutableList.copyOf(installations);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAddonKey() {
        return addonKey;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public RemoteApplication getRemoteApplication() {
        return remoteApplication;
    }

    public Collection<Installation> getInstallations() {
        return installations;
    }

    /**
     * The installation whose principal uuid equals the given one, if there is one.
     */
    public Optional<Installation> getInstallation(final String principalUuid) {
        // Scans in list order. Objects.equals makes a null argument match only a null principal
        // uuid, and when several installations share a uuid the first one wins.
        return installations.stream()
                .filter(installation -> Objects.equals(installation.getPrincipalUuid(), principalUuid))
                .findFirst();
    }
}
