/*
 * Checks that an install payload's base URL points at an allowed host, unless a dark feature
 * switches the check off. The allowed hosts come from a comma-separated system property when it is
 * set and not blank, otherwise from the built-in default list. The base URL must parse as a URL.
 * Its host is compared case-insensitively against each allowed entry, and a host matching none is
 * logged and rejected.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.service.RemoteHostWhitelistService;
import com.atlassian.fusion.aci.api.service.exception.HostNotInWhitelistException;
import com.atlassian.fusion.aci.api.service.exception.InvalidBaseUrlException;
import com.atlassian.fusion.aci.feature.DarkFeature;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
@Named
@ExportAsService(value = {RemoteHostWhitelistService.class})
public class RemoteHostWhitelistServiceImpl implements RemoteHostWhitelistService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHostWhitelistServiceImpl.class);

    /*
     * System property to override the default list of hosts.
     * Comma-separated list of hosts it is acceptable to install into, e.g.
     * bitbucket.org,staging.bb-inf.net,dev.bitbucket.org,localhost
     */
    @VisibleForTesting
    static final String BITBUCKET_HOSTS_OVERRIDE = "BITBUCKET_HOSTS_OVERRIDE";

    @VisibleForTesting
    static final String BITBUCKET_ORG_HOST = "bitbucket.org";
    @VisibleForTesting
    static final String BITBUCKET_STAGING_HOST = "staging.bb-inf.net";
    @VisibleForTesting
    static final String BITBUCKET_DEV_HOST = "dev.bitbucket.org";
    @VisibleForTesting
    static final String LOCALHOST_DEV_HOST = "localhost";

    // Whitelist used whenever the override property is absent or blank.
    private static final ImmutableList<String> BITBUCKET_DEFAULT_HOST_LIST = ImmutableList.of(
        BITBUCKET_ORG_HOST,
        BITBUCKET_STAGING_HOST,
        BITBUCKET_DEV_HOST,
        LOCALHOST_DEV_HOST
    );

    private final DarkFeature darkFeature;

    @Inject
    public RemoteHostWhitelistServiceImpl(DarkFeature darkFeature) {
        this.darkFeature = Objects.requireNonNull(darkFeature);
    }

    /*
     * If our override property is not present, return our default list.
     */
    @VisibleForTesting
    Collection<String> getHosts() {
        String hostsOverride = System.getProperty(BITBUCKET_HOSTS_OVERRIDE);
        if (StringUtils.isBlank(hostsOverride)) {
            return BITBUCKET_DEFAULT_HOST_LIST;
        }
        // Entries are used exactly as split on commas, so any surrounding whitespace stays part of
        // an entry and is compared as such.
        List<String> hosts = Arrays.asList(hostsOverride.split(","));
        return ImmutableList.copyOf(hosts);
    }

    @Override
    public void validateBaseUrl(InstallPayload installPayload) {
        // When disabled, the URL is not even parsed, so a malformed base URL also passes.
        if (darkFeature.isHostValidationDisabled()) {
            return;
        }

        Collection<String> hosts = getHosts();
        String baseUrlAsString = installPayload.getBaseUrl();

        URL baseUrl;
        try {
            // A missing or unknown protocol makes the constructor throw, which is wrapped together
            // with the raw string.
            baseUrl = new URL(baseUrlAsString);
        } catch (MalformedURLException e) {
            throw new InvalidBaseUrlException(baseUrlAsString, e);
        }

        final String host = baseUrl.getHost();

        Long numberOfValidHosts = hosts
            .stream()
            .filter(validHost -> validHost.equalsIgnoreCase(host))
            .collect(Collectors.counting());

        // Duplicate override entries can push the count above one, but only a count of zero causes
        // rejection.
        if (numberOfValidHosts < 1) {
            LOGGER.debug("host {} from base url {} was not in whitelist {}", host, baseUrl, hosts);
            throw new HostNotInWhitelistException(host, hosts);
        }
    }
}
