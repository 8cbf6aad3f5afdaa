package com.atlassian.fusion.aci.api.event;

import com.atlassian.fusion.aci.api.model.ConnectApplication;

/**
 * Published when an install callback has been received and stored.
 */
public interface InstallationCompletedEvent {
    ConnectApplication getConnectApplication();

    String getPrincipalId();
}
