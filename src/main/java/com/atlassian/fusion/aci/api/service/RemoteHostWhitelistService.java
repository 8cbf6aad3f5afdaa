package com.atlassian.fusion.aci.api.service;

import com.atlassian.fusion.aci.api.model.InstallPayload;

/**
 * Checks that an install payload's base URL is on a host we accept installs from.
 */
public interface RemoteHostWhitelistService {
    void validateBaseUrl(InstallPayload installPayload);
}
