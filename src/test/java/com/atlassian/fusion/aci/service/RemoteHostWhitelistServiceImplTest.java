/*
 * Tests the Bitbucket host whitelist and base URL checks against install payloads. The host list
 * comes from the JVM-wide system property BITBUCKET_HOSTS_OVERRIDE; when the property is unset, a
 * default set of four hosts is used. validateBaseUrl takes the host from the payload's base URL
 * and checks it against that list. Because system properties are shared by the whole JVM, tearDown
 * clears the property so that no test sees a value left by another.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.service.exception.HostNotInWhitelistException;
import com.atlassian.fusion.aci.api.service.exception.InvalidBaseUrlException;
import com.atlassian.fusion.aci.feature.DarkFeature;

import java.net.MalformedURLException;
import java.util.Collection;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

public class RemoteHostWhitelistServiceImplTest {

    private static final String HOST_1 = "host-one.example";
    private static final String HOST_2 = "host-two.example";
    @Mock
    private DarkFeature darkFeature;
    @Mock
    private InstallPayload installPayload;

    /**
     * The rule creates the mocks and injects them into the service before each test, in place of a
     * Mockito runner.
     */
    @Rule
    public MockitoRule mockitoJUnit = MockitoJUnit.rule();
    @Rule
    public final ExpectedException thrown = ExpectedException.none();
    @InjectMocks
    private RemoteHostWhitelistServiceImpl remoteHostWhitelistService;

    /**
     * Without this, an override set in one test would leak into later ones, for example removing
     * bitbucket.org from the list for the default-host tests.
     */
    @After
    public void tearDown() {
        System.clearProperty("BITBUCKET_HOSTS_OVERRIDE");
    }

    @Test
    public void getHosts_returnsDefaultBitbucket_whenNoPropertySet() {
        // Clearing the property here as well guards against a value left by code that runs before
        // this class.
        System.clearProperty("BITBUCKET_HOSTS_OVERRIDE");
        final Collection<String> hosts = remoteHostWhitelistService.getHosts();

        MatcherAssert.assertThat(hosts,
                Matchers.containsInAnyOrder("bitbucket.org", "staging.bb-inf.net", "dev.bitbucket.org", "localhost"));
    }

    @Test
    public void getHosts_returnsOverridenBitbucket_whenPropertySet() {
        System.setProperty("BITBUCKET_HOSTS_OVERRIDE", HOST_1);
        final Collection<String> hosts = remoteHostWhitelistService.getHosts();

        MatcherAssert.assertThat(hosts, Matchers.containsInAnyOrder(HOST_1));
    }

    @Test
    public void getHosts_returnsMultipleOverridenBitbucket_whenPropertySetWithMultiple() {
        System.setProperty("BITBUCKET_HOSTS_OVERRIDE", HOST_1 + "," + HOST_2);
        final Collection<String> hosts = remoteHostWhitelistService.getHosts();

        MatcherAssert.assertThat(hosts, Matchers.containsInAnyOrder(HOST_1, HOST_2));
    }

    @Test
    public void getHosts_returnsHosts_whenProvidedJunk() {
        final String foo = "foo";
        final String bah = "bah";
        final String wibble = "wibble";
        // Entries split on commas only: "foo,bah;wibble,wibble" keeps "bah;wibble" whole, beside a
        // separate "wibble" entry.
        System.setProperty("BITBUCKET_HOSTS_OVERRIDE", foo + "," + bah + ";" + wibble + "," + wibble);
        final Collection<String> hosts = remoteHostWhitelistService.getHosts();

        MatcherAssert.assertThat(hosts, Matchers.containsInAnyOrder(foo, bah + ";" + wibble, wibble));
    }

    @Test
    public void validateHost_throwsHostNotInWhitelistException_whenHostNotInWhitelist() {
        // An override replaces the defaults rather than adding to them, so bitbucket.org is no
        // longer listed.
        System.setProperty("BITBUCKET_HOSTS_OVERRIDE", "dsflkj");

        thrown.expect(HostNotInWhitelistException.class);
        Mockito.when(installPayload.getBaseUrl()).thenReturn("https://bitbucket.org");
        remoteHostWhitelistService.validateBaseUrl(installPayload);
    }

    @Test
    public void validateHost_doesNotThrowException_whenHostInWhitelist() {
        // No property is set here, so the default list applies and bitbucket.org passes.
        Mockito.when(installPayload.getBaseUrl()).thenReturn("https://bitbucket.org");
        remoteHostWhitelistService.validateBaseUrl(installPayload);
    }

    @Test
    public void validateHost_doesNotThrowException_whenHostContainsSubPath() throws MalformedURLException {
        // Only the host part is compared; the path /foo/bah does not affect the check.
        Mockito.when(installPayload.getBaseUrl()).thenReturn("https://bitbucket.org/foo/bah");
        remoteHostWhitelistService.validateBaseUrl(installPayload);
    }

    @Test
    public void validateHost_doesNotThrowException_whenHostIsIP() throws MalformedURLException {
        final String ipHost = "192.168.1.150";
        // The override list can hold a bare IP address, which is then matched as the URL host.
        System.setProperty("BITBUCKET_HOSTS_OVERRIDE", ipHost);
        Mockito.when(installPayload.getBaseUrl()).thenReturn("http://" + ipHost);
        remoteHostWhitelistService.validateBaseUrl(installPayload);
    }

    @Test
    public void validateHost_throwsInvalidBaseUrlException_whenUrlIsNotUrl() throws MalformedURLException {
        // "foop" has no scheme, so it is expected to fail as a base URL before any host
        // comparison.
        Mockito.when(installPayload.getBaseUrl()).thenReturn("foop");
        thrown.expect(InvalidBaseUrlException.class);
        remoteHostWhitelistService.validateBaseUrl(installPayload);
    }
}
