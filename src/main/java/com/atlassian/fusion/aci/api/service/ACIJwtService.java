package com.atlassian.fusion.aci.api.service;

import com.atlassian.fusion.aci.api.model.Installation;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * Signs requests to, and verifies requests from, the remote application of an installation.
 * Exported to other plugins.
 */
public interface ACIJwtService {
    String generateJwtToken(String applicationId, String principalId, String requestType, URL requestUrl);

    Installation verifyJwtToken(@Nullable String applicationId, @Nullable String principalId,
                                @Nullable String requestType, @Nullable URL requestUrl, @Nullable String jwt);

    /**
     * Returns the token of an "Authorization: JWT &lt;token&gt;" header value, or throws
     * UnauthorizedException when the header is missing, blank or of another scheme.
     */
    String extractJwt(@Nullable String authorizationHeader);
}
