/*
 * Contract for moving an installation between lifecycle stages: given a principal, an optional
 * lifecycle payload and the app, it returns the resulting Installation.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.LifeCyclePayload;

import io.atlassian.fugue.Option;

public interface InstallationStateTransition<T extends LifeCyclePayload> {
    Installation apply(String principalUuid, Option<T> installPayloadOption, ConnectApplication connectApplication);
}
