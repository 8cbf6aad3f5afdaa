/*
 * Common base for lifecycle payloads that keeps the raw JSON text beside its parsed object and
 * reads the base URL, client key and principal fields from it. The factory runs the static
 * validatePayload before building a subclass, so the getters read fields without checking that
 * they exist. Validation first confirms that every mandatory string field is present, then that
 * baseUrl parses as a URL, and it returns the first error found. Equality and hashing go by the
 * parsed object, while toString and getPayloadAsJsonString return the original text.
 */
package com.atlassian.fusion.aci.model;

import com.atlassian.fusion.aci.api.model.LifeCyclePayload;
import com.atlassian.fusion.aci.api.service.exception.InvalidBaseUrlException;
import com.atlassian.fusion.aci.api.service.exception.InvalidPayloadException;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.atlassian.fugue.Option;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public abstract class LifeCyclePayloadAbstractImpl implements LifeCyclePayload {

    @VisibleForTesting
    static final String MANDATORY_FIELDS_MUST_BE_PRESENT = String.format(
            "%s, %s, %s %s and %s must be present in payload",
            "baseUrl", "clientKey", "principal", "uuid", "username");
    private final String payload;
    /**
     * Marked transient, so serializers that honour the modifier, such as Java serialization and
     * Gson by default, write only the raw payload string.
     */
    private final transient JsonObject parsedPayload;

    protected LifeCyclePayloadAbstractImpl(@Nonnull final String payload,
                                           @Nonnull final JsonObject parsedPayload) {
        this.payload = payload;
        this.parsedPayload = parsedPayload;
    }

    /**
     * Returns none when the payload is valid. Presence is checked before the URL parse, so the
     * getAsJsonPrimitive call on baseUrl never meets a missing member. For example, a baseUrl of
     * "not a url" has no protocol, so new URL throws and an InvalidBaseUrlException comes back.
     */
    public static Option<InvalidPayloadException> validatePayload(final JsonObject jsonPayload) {
        final boolean allMandatoryFieldsPresent = validateAllMandatoryFieldsPresent(jsonPayload);
        if (!allMandatoryFieldsPresent) {
            return Option.some(new InvalidPayloadException(MANDATORY_FIELDS_MUST_BE_PRESENT));
        }

        final String baseUrlAsString = jsonPayload.getAsJsonPrimitive("baseUrl").getAsString();
        try {
            new URL(baseUrlAsString);
        } catch (MalformedURLException e) {
            return Option.some(new InvalidBaseUrlException(baseUrlAsString, e));
        }

        return Option.none();
    }

    /**
     * The && chain short-circuits, so principalObject.get() is reached only once principal is
     * known to be a JSON object; a principal given as a plain string makes the whole check false.
     */
    private static boolean validateAllMandatoryFieldsPresent(final JsonObject parsedPayload) {
        final Optional<JsonObject> principalObject = tryExtractObjectField(parsedPayload, "principal");

        return tryExtractStringField(parsedPayload, "clientKey").isPresent() &&
                tryExtractStringField(parsedPayload, "baseUrl").isPresent() &&
                principalObject.isPresent() &&
                tryExtractStringField(principalObject.get(), "username").isPresent() &&
                tryExtractStringField(principalObject.get(), "uuid").isPresent();
    }

    /*
        Returns the field as a string, or empty if the field is missing or is not a JSON primitive
        (getAsJsonPrimitive throws IllegalStateException in that case).
     */
    private static Optional<String> tryExtractStringField(@Nonnull final JsonObject jsonObject, final String fieldName) {
        final JsonElement field = jsonObject.get(fieldName);
        String fieldString = null;
        if (field != null) {
            try {
                fieldString = field.getAsJsonPrimitive().getAsString();
            } catch (IllegalStateException e) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(fieldString);
    }

    private static Optional<JsonObject> tryExtractObjectField(final JsonObject jsonObject, final String fieldName) {
        final JsonElement field = jsonObject.get(fieldName);
        if (field != null && field.isJsonObject()) {
            return Optional.of(field.getAsJsonObject());
        }

        return Optional.empty();
    }

    protected JsonObject getParsedPayload() {
        return parsedPayload;
    }

    @Nonnull
    @Override
    public String getPayloadAsJsonString() {
        return payload;
    }

    @Nonnull
    public String getPrincipalUuid() {
        return parsedPayload.getAsJsonObject("principal").getAsJsonPrimitive("uuid").getAsString();
    }

    @Nonnull
    public String getPrincipalUsername() {
        return parsedPayload.getAsJsonObject("principal").getAsJsonPrimitive("username").getAsString();
    }

    @Nonnull
    public String getBaseUrl() {
        return parsedPayload.getAsJsonPrimitive("baseUrl").getAsString();
    }

    @Nonnull
    public String getClientKey() {
        return parsedPayload.getAsJsonPrimitive("clientKey").getAsString();
    }

    @Override
    public String toString() {
        return payload;
    }

    /**
     * Two payloads whose text differs only in whitespace compare equal, while an install and an
     * uninstall payload built from the same JSON do not, because of the getClass check.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final LifeCyclePayloadAbstractImpl that = (LifeCyclePayloadAbstractImpl) o;
        return Objects.equals(parsedPayload, that.parsedPayload);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(parsedPayload);
    }
}
