/*
 * Reads installations by application and principal or by client key, and moves them through
 * install and uninstall. Uninstall takes an Optional payload, which is empty when no uninstall
 * callback supplies one.
 */
package com.atlassian.fusion.aci.api.service;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.UninstallPayload;

import java.util.Optional;

/**
 * Reads and changes the installations of Connect applications. Exported to other plugins.
 */
public interface ACIInstallationService {
    Installation get(String applicationId, String principalUuid);

    Installation getByClientKey(String clientKey);

    Installation install(String applicationId, String principalUuid, InstallPayload installPayload);

    Installation uninstall(String applicationId, String principalUuid, Optional<UninstallPayload> uninstallPayload);
}
