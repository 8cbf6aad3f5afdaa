/*
 * Builds lifecycle JSON payloads for tests, either as raw strings or, for install and uninstall,
 * as parsed payload objects. Every payload starts from lifeCyclePayloadJsonObject, which holds a
 * principal with uuid and username plus baseUrl and clientKey. Install adds sharedSecret and
 * eventType "installed"; uninstall adds eventType "uninstalled". The "missing" variants build the
 * normal object and then remove a property, so that field is absent rather than present as null.
 * The typed variants pass the raw string to LifeCyclePayloadFactory and take the right side of its
 * result, so they suit only input the factory accepts.
 */
package com.atlassian.fusion.aci.util;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.model.LifeCyclePayloadFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Utility class to help create valid and invalid lifeCyclePayloads.
 */
public class LifeCyclePayloadTestingUtil {
    private static final String EVENT_TYPE = "eventType";

    public static InstallPayload installPayload(String baseUrl, String clientKey, String principalUsername, String principalUuid, String sharedSecret) {
        // The right side of the factory's result is expected to hold the parsed payload, and the
        // cast assumes it is an InstallPayload, so the arguments must form an acceptable install
        // payload.
        return (InstallPayload) LifeCyclePayloadFactory.createInstallPayload(rawInstallPayload(baseUrl, clientKey, principalUsername, principalUuid, sharedSecret)).right().get();
    }

    public static String rawInstallPayload(String baseUrl, String clientKey, String principalUsername, String principalUuid, String sharedSecret) {
        return installPayloadJsonObject(baseUrl, clientKey, principalUsername, principalUuid, sharedSecret).toString();
    }

    public static String rawInstallPayloadWithNoPrincipal(String baseUrl, String clientKey, String sharedSecret) {
        final JsonObject jsonObject = installPayloadJsonObject(baseUrl, clientKey, null, null, sharedSecret);
        // Null username and uuid build a principal with null members; removing it afterwards
        // leaves no principal key at all.
        jsonObject.remove("principal");
        return jsonObject.toString();
    }

    public static String rawInstallPayloadWithNoSharedSecret(String baseUrl, String clientKey, String principalUsername, String principalUuid) {
        final JsonObject jsonObject = installPayloadJsonObject(baseUrl, clientKey, principalUsername, principalUuid, null);
        // Gson would store the null secret as a JSON null; the removal drops the key, which is a
        // different case from an explicit null.
        jsonObject.remove("sharedSecret");
        return jsonObject.toString();
    }

    public static UninstallPayload uninstallPayload(String baseUrl, String clientKey, String principalUsername, String principalUuid) {
        return (UninstallPayload) LifeCyclePayloadFactory.createUninstallPayload(rawUninstallPayload(baseUrl, clientKey, principalUsername, principalUuid)).right().get();
    }

    public static String rawUninstallPayload(String baseUrl, String clientKey, String principalUsername, String principalUuid) {
        return uninstallPayloadJsonObject(baseUrl, clientKey, principalUsername, principalUuid).toString();
    }

    public static String lifeCyclePayloadWithMissingPrincipal(String baseUrl, String clientKey) {
        // This generic payload has neither eventType nor sharedSecret, and the removal also drops
        // the principal.
        final JsonObject jsonObject = lifeCyclePayloadJsonObject(baseUrl, clientKey, null, null);
        jsonObject.remove("principal");
        return jsonObject.toString();
    }

    public static String lifeCyclePayloadWithPrincipalMissingUuid(String baseUrl, String clientKey, String principalUsername) {
        final JsonObject jsonObject = lifeCyclePayloadJsonObject(baseUrl, clientKey, principalUsername, null);
        // Only uuid is removed from the principal; username stays, so the principal is present but
        // incomplete.
        jsonObject.get("principal").getAsJsonObject().remove("uuid");
        return jsonObject.toString();
    }

    /**
     * Reuses the fields of an uninstall JSON string and adds sharedSecret before parsing it as an
     * install payload. The eventType is left as it was in the input, for example "uninstalled".
     */
    public static InstallPayload createInstallPayloadFromUninstallPayload(String uninstallPayload, String sharedSecret) {
        final JsonObject jsonObject = new JsonParser().parse(uninstallPayload).getAsJsonObject();
        jsonObject.addProperty("sharedSecret", sharedSecret);
        return (InstallPayload) LifeCyclePayloadFactory.createInstallPayload(jsonObject.toString()).right().get();
    }

    private static JsonObject installPayloadJsonObject(String baseUrl, String clientKey, String principalUsername, String principalUuid, String sharedSecret) {
        final JsonObject jsonObject = lifeCyclePayloadJsonObject(baseUrl, clientKey, principalUsername, principalUuid);
        jsonObject.addProperty("sharedSecret", sharedSecret);
        jsonObject.addProperty(EVENT_TYPE, "installed");
        return jsonObject;
    }

    private static JsonObject uninstallPayloadJsonObject(String baseUrl, String clientKey, String principalUsername, String principalUuid) {
        final JsonObject jsonObject = lifeCyclePayloadJsonObject(baseUrl, clientKey, principalUsername, principalUuid);
        jsonObject.addProperty(EVENT_TYPE, "uninstalled");
        return jsonObject;
    }

    private static JsonObject lifeCyclePayloadJsonObject(String baseUrl, String clientKey, String principalUsername, String principalUuid) {
        final JsonObject principal = new JsonObject();
        // Null arguments become JSON null members rather than missing ones; a null principalUuid
        // gives "uuid": null.
        principal.addProperty("uuid",principalUuid);
        principal.addProperty("username",principalUsername);
        final JsonObject jsonObject = new JsonObject();
        jsonObject.add("principal", principal);
        jsonObject.addProperty("baseUrl", baseUrl);
        jsonObject.addProperty("clientKey", clientKey);
        return jsonObject;
    }
}
