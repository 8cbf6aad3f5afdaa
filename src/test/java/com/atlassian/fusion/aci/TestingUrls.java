/*
 * Host name and https base URL constants shared by tests.
 */
package com.atlassian.fusion.aci;

public class TestingUrls {
    public static final String BITBUCKET_HOST = "bitbucket.org";
    /**
     * Built from the host, so changing it updates both.
     */
    public static final String BITBUCKET_BASE_URL_AS_STRING = "https://" + BITBUCKET_HOST;
}
