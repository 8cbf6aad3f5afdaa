/*
 * Uninstall payload carrying only the common lifecycle fields; the factory builds it after the
 * common validation, with no shared-secret check.
 */
package com.atlassian.fusion.aci.model;

import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

public final class UninstallPayloadImpl extends LifeCyclePayloadAbstractImpl implements UninstallPayload {

    UninstallPayloadImpl(@Nonnull final String payload, @Nonnull final JsonObject parsedPayload) {
        super(payload, parsedPayload);
    }
}
