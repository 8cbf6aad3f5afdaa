/*
 * Install payload that adds the shared secret to the common lifecycle fields, along with the
 * install-only check and a Gson deserializer. The deserializer takes the string held in the
 * "payload" member of the incoming JSON and hands it to the factory. The factory parses that
 * string, runs the common and install checks, and only then builds this type.
 */
package com.atlassian.fusion.aci.model;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.service.exception.InvalidPayloadException;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Eithers;
import io.atlassian.fugue.Option;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

public final class InstallPayloadImpl extends LifeCyclePayloadAbstractImpl implements InstallPayload {

    @VisibleForTesting
    static final String MUST_CONTAIN_SHARED_SECRET =
            "The install payload must contain a shared secret";

    /**
     * Package-private, so instances come from the factory, which calls this only after both
     * validations have passed.
     */
    InstallPayloadImpl(@Nonnull final String payload, @Nonnull final JsonObject parsedPayload) {
        super(payload, parsedPayload);
    }

    /**
     * Returns the error when the sharedSecret member is absent and none otherwise; it checks only
     * that the member exists, not the type of its value.
     */
    static Option<InvalidPayloadException> validateInstallPayload(final JsonObject parsedPayload) {
        if (parsedPayload.get("sharedSecret") == null) {
            return Option.some(new InvalidPayloadException(MUST_CONTAIN_SHARED_SECRET));
        }

        return Option.none();
    }

    @Nonnull
    @Override
    public String getSharedSecret() {
        return getParsedPayload().getAsJsonPrimitive("sharedSecret").getAsString();
    }

    public static class InstallPayloadDeserializer implements JsonDeserializer<InstallPayload> {
        @Override
        public InstallPayload deserialize(final JsonElement json,
                                          final Type typeOfT,
                                          final JsonDeserializationContext context) throws JsonParseException {
            final String payloadAsString = json.getAsJsonObject().get("payload").getAsString();

            final Either<InvalidPayloadException, InstallPayload> deserialisedInstallPayload =
                    LifeCyclePayloadFactory.createInstallPayload(payloadAsString);

            // A Left result is thrown out of deserialize as its InvalidPayloadException, and a
            // Right is returned as the payload.
            return Eithers.getOrThrow(deserialisedInstallPayload);
        }
    }
}
