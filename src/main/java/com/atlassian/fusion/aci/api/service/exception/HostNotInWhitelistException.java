package com.atlassian.fusion.aci.api.service.exception;

import java.util.Collection;

/**
 * Thrown when an install payload's base URL is on a host that is not in the whitelist.
 */
public class HostNotInWhitelistException extends RuntimeException {
    public HostNotInWhitelistException(final String host, final Collection<String> hosts) {
        super(String.format("Host '%s' is not one of %s", host, hosts));
    }
}
