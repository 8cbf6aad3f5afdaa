package com.atlassian.fusion.aci.api.model;

/**
 * The payload of an uninstall callback.
 */
public interface UninstallPayload extends LifeCyclePayload {
}
