package com.atlassian.fusion.aci.api.event;

import com.atlassian.fusion.aci.api.model.ConnectApplication;

/**
 * Published when an uninstall callback has been received and stored.
 */
public interface UninstallationCompletedEvent {
    ConnectApplication getConnectApplication();

    String getPrincipalId();
}
