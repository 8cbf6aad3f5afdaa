/*
 * Converts a stored ConnectApplicationMapping row into the ConnectApplication model, handing each
 * of the row's installations to InstallationTransformer.
 */
package com.atlassian.fusion.aci.dao;

import com.atlassian.fusion.aci.ao.ConnectApplicationMapping;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ConnectApplicationTransformer {

    private final InstallationTransformer installationTransformer;

    @Inject
    public ConnectApplicationTransformer(final InstallationTransformer installationTransformer) {
        this.installationTransformer = installationTransformer;
    }

    /**
     * Copies the four application fields unchanged and builds the installation list in the order
     * getInstallations returns it. An application with no installations yields an empty list. An
     * installation whose stored payload cannot be parsed makes the whole conversion throw.
     */
    public ConnectApplication toConnectApplication(final @Nonnull ConnectApplicationMapping connectApplicationMapping) {
        final List<Installation> installations = Arrays.asList(connectApplicationMapping.getInstallations())
                .stream()
                .map(installationTransformer::toInstallation)
                .collect(Collectors.toList());

        return new ConnectApplication(
                connectApplicationMapping.getApplicationId(),
                connectApplicationMapping.getAddonKey(),
                connectApplicationMapping.getDescriptor(),
                connectApplicationMapping.getRemoteApplication(),
                installations);
    }
}
