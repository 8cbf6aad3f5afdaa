/*
 * Active Objects entity for the CONNECT_APPLICATION table, with one row per application. Each row
 * holds a unique application id, an indexed add-on key, an unlimited-length descriptor and the
 * remote application kind. InstallationMapping rows point back to it through
 * getConnectApplication. The string constants name the columns for queries. The static helper
 * scans an application's installations in memory to find the single one that belongs to a
 * principal.
 */
package com.atlassian.fusion.aci.ao;

import com.atlassian.fusion.aci.api.model.RemoteApplication;

import io.atlassian.fugue.Option;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Table("CONNECT_APPLICATION")
public interface ConnectApplicationMapping extends Entity {

    Logger LOGGER = LoggerFactory.getLogger(ConnectApplicationMapping.class);

    String APPLICATION_ID = "APPLICATION_ID";
    String DESCRIPTOR = "DESCRIPTOR";
    String ADDON_KEY = "ADDON_KEY";
    String REMOTE_APPLICATION = "REMOTE_APPLICATION";

    /**
     * The unique index means no two rows can share an application id, so a lookup by this column
     * matches at most one row.
     */
    @Indexed
    @Unique
    String getApplicationId();

    void setApplicationId(String applicationId);

    @Indexed
    String getAddonKey();
    
    void setAddonKey(String addonKey);

    @StringLength(StringLength.UNLIMITED)
    String getDescriptor();

    void setDescriptor(String descriptor);

    RemoteApplication getRemoteApplication();

    void setRemoteApplication(RemoteApplication remoteApplication);

    /**
     * This is the reverse side of InstallationMapping.getConnectApplication. The array is made of
     * the installation rows that reference this application, so an installation is attached by
     * setting that field on the installation.
     */
    @OneToMany(reverse = "getConnectApplication")
    InstallationMapping[] getInstallations();

    /**
     * Returns none when no installation matches, and some when exactly one matches. When more than
     * one matches, it logs an error and throws IllegalStateException. Matching uses String.equals
     * on each installation's principal uuid, so it is exact and case-sensitive, and an
     * installation whose uuid is null throws NullPointerException.
     */
    static Option<InstallationMapping> retrieveInstallationMappingForPrincipalUuid(
            @Nonnull final ConnectApplicationMapping connectApplication,
            @Nonnull final String principalUuid) {

        List<InstallationMapping> installationMappings =
                Arrays.asList(connectApplication.getInstallations())
                        .stream()
                        .filter(installation -> installation.getPrincipalUuid().equals(principalUuid))
                        .collect(Collectors.toList());

        if (installationMappings.size() == 0) {
            return Option.none();
        }

        // There should only be one installation per principal/application.
        if (installationMappings.size() > 1) {
            final String errorMessage = String.format(
                    "There should only be one installation per principal and application but found " +
                            "two installations for applicationId %s and principal uuid %s",
                    connectApplication.getApplicationId(),
                    principalUuid);

            LOGGER.error(errorMessage);

            throw new IllegalStateException(errorMessage);
        }

        return Option.some(installationMappings.get(0));
    }
}
