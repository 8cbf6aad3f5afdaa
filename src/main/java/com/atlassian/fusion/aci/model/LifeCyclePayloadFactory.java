/*
 * Builds install and uninstall payloads from raw JSON text and returns either the first validation
 * error or the payload. Both paths check the size, parse the text to a JSON object and run the
 * common field validation; installs then add the shared-secret check. Each flatMap stops at the
 * first Left.
 */
package com.atlassian.fusion.aci.model;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.api.service.exception.InvalidPayloadException;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifeCyclePayloadFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(LifeCyclePayloadFactory.class);
    /**
     * The limit counts characters as String.length reports them, not bytes, so a 50,001-character
     * string is rejected.
     */
    private static final int MAX_INCOMING_PAYLOAD_SIZE = 50_000;

    private static final JsonParser jsonParser = new JsonParser();

    @VisibleForTesting
    static final String PAYLOAD_IS_BLANK = "The payload is blank";

    @VisibleForTesting
    static final String PAYLOAD_IS_TOO_BIG = "The payload is too big";


    @VisibleForTesting
    static final String PROBLEM_PARSING_JSON = "There was a problem parsing the json";

    private LifeCyclePayloadFactory() {
    }

    /**
     * For example, a payload lacking both clientKey and sharedSecret fails at the common
     * validation and reports only the mandatory-fields message. The stored text is the original
     * json argument.
     */
    public static Either<InvalidPayloadException, InstallPayload> createInstallPayload(final String json) {
        return parsePayload(json)
                .flatMap(jsonObject -> LifeCyclePayloadAbstractImpl.validatePayload(jsonObject).toLeft(() -> jsonObject))
                .flatMap(jsonObject -> InstallPayloadImpl.validateInstallPayload(jsonObject).toLeft(() -> jsonObject))
                .map((jsonObject) -> new InstallPayloadImpl(json, jsonObject));
    }

    public static Either<InvalidPayloadException, UninstallPayload> createUninstallPayload(final String json) {
        return parsePayload(json)
                .flatMap(jsonObject -> LifeCyclePayloadAbstractImpl.validatePayload(jsonObject).toLeft(() -> jsonObject))
                .map((jsonObject) -> new UninstallPayloadImpl(json, jsonObject));
    }

    static Either<InvalidPayloadException, JsonObject> parsePayload(final String json) {
        try {
            // toLeft runs the parse supplier only after the size check passes, and it runs inside
            // this try, so a blank or oversized string is never parsed.
            return validatePayloadSize(json).toLeft(() -> jsonParser.parse(json).getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            LOGGER.info("failed to parse a payload into a JsonObject");
            return Either.left(new InvalidPayloadException(PROBLEM_PARSING_JSON, e));
        }

    }

    private static Option<InvalidPayloadException> validatePayloadSize(@Nullable final String payload) {

        if (StringUtils.isBlank(payload)) {
            return Option.some(new PayloadSizeException(PAYLOAD_IS_BLANK));
        }
        if (payload.length() > MAX_INCOMING_PAYLOAD_SIZE) {
            return Option.some(new PayloadSizeException(PAYLOAD_IS_TOO_BIG));
        }
        return Option.none();
    }

    /**
     * Callers see it only as an InvalidPayloadException carrying the blank or too-big message.
     */
    private static class PayloadSizeException extends InvalidPayloadException {

        public PayloadSizeException(final String message) {
            super(message);
        }
    }
}
