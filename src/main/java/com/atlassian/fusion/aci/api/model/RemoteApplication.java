package com.atlassian.fusion.aci.api.model;

/**
 * The remote product that a Connect application is registered for. Stored by name in the
 * REMOTE_APPLICATION column and used to pick the client that talks to it.
 */
public enum RemoteApplication {
    BITBUCKET
}
