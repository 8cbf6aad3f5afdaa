/*
 * Tests the static creators of LifeCyclePayloadFactory. These turn an install or uninstall JSON
 * string into an Either holding an InvalidPayloadException on the left or a payload on the right.
 * Success cases load a fixture through TestJsonFactory and read the expected clientKey and
 * principal uuid from that same fixture with Gson, so the expected values follow the fixture. Most
 * failure cases start from the valid install fixture and remove or replace one member before
 * serialising it back, so each Left can be traced to a single change. The expected errors are the
 * blank-payload message, the parse message, the shared mandatory-fields constant, the
 * shared-secret message and the InvalidBaseUrlException subtype.
 */
package com.atlassian.fusion.aci.model;

import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.api.service.exception.InvalidBaseUrlException;
import com.atlassian.fusion.aci.api.service.exception.InvalidPayloadException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.atlassian.fugue.Either;

import org.junit.Test;

import static com.atlassian.fusion.aci.model.LifeCyclePayloadFactory.createInstallPayload;
import static com.atlassian.fusion.aci.model.LifeCyclePayloadFactory.createUninstallPayload;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.MatcherAssert.assertThat;

public class LifeCyclePayloadFactoryTest {
    @Test
    public void testCreateFromValidInstallJson() {
        // clientKey is a top-level member, while uuid sits inside the nested principal object;
        // both are read here to compare with the parsed payload.
        final String json = TestJsonFactory.getJsonFromFile("validInstallationDetails.json");
        final JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        final String expectedClientKey = jsonObject.getAsJsonPrimitive("clientKey").getAsString();
        final String expectedPrincipalUuid =
                jsonObject.getAsJsonObject("principal").getAsJsonPrimitive("uuid").getAsString();

        // Failures come back as a Left value rather than a thrown exception, so the tests check
        // isRight before reading right().get().
        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(json);
        assertThat(result.isRight(), equalTo(true));
        assertThat(result.right().get().getClientKey(), equalTo(expectedClientKey));
        assertThat(result.right().get().getPrincipalUuid(), equalTo(expectedPrincipalUuid));
    }

    @Test
    public void testCreateFromActualInstallJson() {
        // The same checks as above run against a second install fixture, so the parser must accept
        // both documents.
        final String json = TestJsonFactory.getJsonFromFile("actualInstallationDetails.json");
        final JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        final String expectedClientKey = jsonObject.getAsJsonPrimitive("clientKey").getAsString();
        final String expectedPrincipalUuid =
                jsonObject.getAsJsonObject("principal").getAsJsonPrimitive("uuid").getAsString();

        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(json);
        assertThat(result.isRight(), equalTo(true));
        assertThat(result.right().get().getClientKey(), equalTo(expectedClientKey));
        assertThat(result.right().get().getPrincipalUuid(), equalTo(expectedPrincipalUuid));
    }

    @Test
    public void testCreateFromActualUnInstallJson() {
        // The uninstall path has its own creator and payload type, but the same clientKey and
        // principal uuid must come through.
        final String json = TestJsonFactory.getJsonFromFile("actualUninstallPayload.json");
        final JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        final String expectedClientKey = jsonObject.getAsJsonPrimitive("clientKey").getAsString();
        final String expectedPrincipalUuid =
                jsonObject.getAsJsonObject("principal").getAsJsonPrimitive("uuid").getAsString();

        Either<InvalidPayloadException, UninstallPayload> result = createUninstallPayload(json);
        assertThat(result.isRight(), equalTo(true));
        assertThat(result.right().get().getClientKey(), equalTo(expectedClientKey));
        assertThat(result.right().get().getPrincipalUuid(), equalTo(expectedPrincipalUuid));
    }

    @Test
    public void testCreateFromInValidJson() {
        // Input that is not JSON at all still gives a Left with a fixed parse message; nothing is
        // thrown.
        final String json = "I am not Json";

        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(json);
        assertThat(result.isLeft(), equalTo(true));
        assertThat(result.left().get().getMessage(), equalTo("There was a problem parsing the json"));
    }

    @Test
    public void testCreateFromValidJsonMissingClient() {
        // Dropping only clientKey from an otherwise valid body must fail with the shared
        // mandatory-fields constant.
        final String json = getValidInstallJsonMinusElement("clientKey");
        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(json);

        assertThat(result.isLeft(), equalTo(true));
        assertThat(
                result.left().get().getMessage(),
                equalTo(LifeCyclePayloadAbstractImpl.MANDATORY_FIELDS_MUST_BE_PRESENT));
    }

    @Test
    public void testCreateFromValidJsonMissingUuid() {
        final String jsonString = TestJsonFactory.getJsonFromFile("validInstallationDetails.json");
        final JsonParser jsonParser = new JsonParser();
        final JsonObject jsonObject = jsonParser.parse(jsonString).getAsJsonObject();
        // getAsJsonObject returns the child that lives inside jsonObject, so removing uuid here
        // changes the object serialised below.
        JsonObject principal = jsonObject.getAsJsonObject("principal");
        principal.remove("uuid");

        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(jsonObject.toString());

        assertThat(result.isLeft(), equalTo(true));
        assertThat(
                result.left().get().getMessage(),
                equalTo(LifeCyclePayloadAbstractImpl.MANDATORY_FIELDS_MUST_BE_PRESENT));
    }

    @Test
    public void testCreateFromValidJsonMissingUsername() {
        // This case starts from the uninstall fixture: without principal.username the uninstall
        // creator must reject it with the mandatory-fields message.
        final String jsonString = TestJsonFactory.getJsonFromFile("actualUninstallPayload.json");
        final JsonParser jsonParser = new JsonParser();
        final JsonObject jsonObject = jsonParser.parse(jsonString).getAsJsonObject();
        JsonObject principal = jsonObject.getAsJsonObject("principal");
        principal.remove("username");

        Either<InvalidPayloadException, UninstallPayload> result = LifeCyclePayloadFactory.createUninstallPayload(
                jsonObject.toString());

        assertThat(result.isLeft(), equalTo(true));
        assertThat(
                result.left().get().getMessage(),
                equalTo(LifeCyclePayloadAbstractImpl.MANDATORY_FIELDS_MUST_BE_PRESENT));
    }

    @Test
    public void testCreateFromValidJsonMissingPrincipal() {
        // Removing the whole principal gives the same message as removing only its uuid, so the
        // result does not show which level was missing.
        final String json = getValidInstallJsonMinusElement("principal");

        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(json);
        assertThat(result.isLeft(), equalTo(true));
        assertThat(
                result.left().get().getMessage(),
                equalTo(LifeCyclePayloadAbstractImpl.MANDATORY_FIELDS_MUST_BE_PRESENT));
    }

    @Test
    public void testCreateFromValidJsonMissingBaseUrl() {
        // A missing baseUrl counts as a missing mandatory field; a present but malformed one is
        // handled differently in the next test.
        final String json = getValidInstallJsonMinusElement("baseUrl");

        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(json);
        assertThat(result.isLeft(), equalTo(true));
        assertThat(
                result.left().get().getMessage(),
                equalTo(LifeCyclePayloadAbstractImpl.MANDATORY_FIELDS_MUST_BE_PRESENT));
    }

    @Test
    public void
            createInstallPayload_throwsInvalidBaseUrlException_whenUrlIsMalformed() {
        final JsonObject jsonObject = getValidInstallJsonObject();
        // addProperty overwrites the fixture's baseUrl. The Left is typed InvalidPayloadException,
        // so this shows InvalidBaseUrlException is a subtype that the factory returns rather than
        // throws.
        jsonObject.addProperty("baseUrl", "jslkdfjsl");

        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(jsonObject.toString());
        assertThat(result.isLeft(), equalTo(true));
        assertThat(result.left().get(), instanceOf(InvalidBaseUrlException.class));
    }

    @Test
    public void testCreateInstallPayloadFromValidInstallJsonMissingSecret() {
        // A missing sharedSecret gets its own message instead of the mandatory-fields constant, so
        // the install path checks it separately.
        final String json = getValidInstallJsonMinusElement("sharedSecret");

        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(json);
        assertThat(result.isLeft(), equalTo(true));
        assertThat(result.left().get().getMessage(), equalTo("The install payload must contain a shared secret"));
    }

    /**
     * A fresh object is parsed on every call, so one test's removals and overwrites never reach
     * another test.
     */
    private JsonObject getValidInstallJsonObject() {
        final String json = TestJsonFactory.getJsonFromFile("validInstallationDetails.json");
        final JsonParser jsonParser = new JsonParser();
        return jsonParser.parse(json).getAsJsonObject();
    }

    /**
     * Only top-level members can be removed this way; nested fields such as principal.uuid are
     * removed by hand in their own tests.
     */
    private String getValidInstallJsonMinusElement(String elementName) {
        final JsonObject jsonObject = getValidInstallJsonObject();
        jsonObject.remove(elementName);
        return jsonObject.toString();
    }

    @Test
    public void testFromJSONWithBadJSON() {

        // Text inside braces is still unparseable and gets the same parse message as plain text;
        // the instanceOf check pins the base exception type.
        final String badJSON = "{This is not JSON}";
        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(badJSON);

        assertThat(result.isLeft(), equalTo(true));
        assertThat(result.left().get(), instanceOf(InvalidPayloadException.class));
        assertThat(result.left().get().getMessage(), equalTo("There was a problem parsing the json"));
    }

    @Test
    public void testCreateLifeCyclePayloadWithNullPayload() {
        // A null input gives the blank-payload message rather than a NullPointerException or a
        // parse error.
        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload(null);

        assertThat(result.isLeft(), equalTo(true));
        assertThat(result.left().get(), instanceOf(InvalidPayloadException.class));
        assertThat(result.left().get().getMessage(), equalTo("The payload is blank"));
    }

    @Test
    public void testCreateLifeCyclePayloadWithBlankPayload() {
        // An empty string is treated the same as null.
        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload("");

        assertThat(result.isLeft(), equalTo(true));
        assertThat(result.left().get(), instanceOf(InvalidPayloadException.class));
        assertThat(result.left().get().getMessage(), equalTo("The payload is blank"));
    }

    @Test
    public void testCreateLifeCyclePayloadWithEmptyPayload() {
        // "{}" is valid JSON and not blank, so it passes the blank and parse checks and fails only
        // at the mandatory-fields check.
        Either<InvalidPayloadException, InstallPayload> result = createInstallPayload("{}");

        assertThat(result.isLeft(), equalTo(true));

        assertThat(result.left().get(), instanceOf(InvalidPayloadException.class));
        assertThat(
                result.left().get().getMessage(),
                equalTo(LifeCyclePayloadAbstractImpl.MANDATORY_FIELDS_MUST_BE_PRESENT));
    }
}
