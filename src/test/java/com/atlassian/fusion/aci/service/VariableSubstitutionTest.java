/*
 * Tests that substituteVariables puts the host application's name into a descriptor template while
 * keeping the result valid JSON. Under the Theories runner, the theory method runs once for each
 * String collected from the @DataPoints lists. These lists hold JSON syntax characters, control
 * and Latin-1 code points, varied Unicode, quotes and hand-built injection strings. For each one,
 * the name must come back verbatim in the first web item, and no "injectedKey" field may appear.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.fusion.aci.model.TestJsonFactory;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.junit.experimental.theories.DataPoints;
import org.junit.experimental.theories.Theories;
import org.junit.experimental.theories.Theory;
import org.junit.runner.RunWith;
import org.mockito.Mockito;

@RunWith(Theories.class)
public class VariableSubstitutionTest {
    private final String descriptorTemplate = TestJsonFactory.getJsonFromFile("ValidConnectDescriptor.json");
    private final String descriptorTemplateWithSubstitutions = TestJsonFactory.getJsonFromFile("ConnectDescriptorWithSubstitutions.json");
    private final String applicationName = "my application name";
    private final JsonParser jsonParser = new JsonParser();
    private final InternalHostApplication hostApplication;

    private VariableSubstitutionService service;

    /**
     * These are characters with meaning in JSON syntax or string escapes, used raw as the
     * application name.
     */
    @DataPoints
    public static List<String> badCharacters = ImmutableList.of(
            "\\", "{",  "}", "[", "]",
            ",", ":", "/"
    );

    /**
     * The same characters with a leading backslash, for example "{" becomes "\{", to check that
     * existing escapes are not misread.
     */
    @DataPoints
    public static List<String> escapedBadCharacters =
            VariableSubstitutionTest.badCharacters.stream().map(s -> "\\" + s).collect(Collectors.toList());

    /**
     * range excludes its upper bound, so this covers code points 0 to 30.
     */
    @DataPoints
    public static List<String> asciiUnicodeControlCharacters = IntStream.range(0, 31).boxed().map(Character::toChars).map(String::valueOf).collect(Collectors.toList());
    /**
     * These are code points 128 to 158.
     */
    @DataPoints
    public static List<String> latin1Supplement = IntStream.range(128, 159).boxed().map(Character::toChars).map(String::valueOf).collect(Collectors.toList());

    @DataPoints
    public static List<String> meanUnicodeStrings = ImmutableList.of("Ω≈ç√∫˜µ≤≥÷", "åß∂ƒ©˙∆˚¬…æ", "œ∑´®†¥¨ˆøπ“‘", "¡™£¢∞§¶•ªº–≠", "¸˛Ç◊ı˜Â¯˘¿",
            "ÅÍÎÏ˝ÓÔ\uf8ffÒÚÆ☃", "Œ„´‰ˇÁ¨ˆØ∏”’", "`⁄€‹›\ufb01\ufb02‡°·‚—±");

    @DataPoints
    public static List<String> quotationMarks = ImmutableList.of("'", "\"", "''", "\"\"", "'\"'", "\"''''\"'\"", "\"'\"'\"''''\"");

    /**
     * The first value has the shape of a template placeholder and must come back verbatim, so
     * substituted text is not expanded again. The second tries to close the string and add an
     * "injectedKey" field.
     */
    @DataPoints
    public static List<String> hardCraftedBadStrings = ImmutableList.of("{{#applicationName}}", "\", \"injectedKey\":\"injectedValue\",\"closingValue\" :\"");



    /**
     * The constructor builds a fresh mock and service for each test instance, so stubbing getName
     * in one test does not leak into another.
     */
    public VariableSubstitutionTest() {
        hostApplication = Mockito.mock(InternalHostApplication.class);
        service = new VariableSubstitutionService(hostApplication);
    }

    @Theory
    public void testSubstitutePropertiesWithDegenerateName(String badString) {
        Mockito.when(hostApplication.getName()).thenReturn(badString);

        final String substitutedString = service.substituteVariables(descriptorTemplateWithSubstitutions);

        // Parsing succeeds only if substitution escaped the name correctly; an unescaped quote or
        // backslash makes this line throw.
        final JsonObject json = jsonParser.parse(substitutedString).getAsJsonObject();

        checkWebItemSubstitution(json, badString);
        checkJSONInjectionFailed(json);
    }

    @Test
    public void testSubstitutePropertiesHappyCase() {
        Mockito.when(hostApplication.getName()).thenReturn(applicationName);

        final JsonObject json = jsonParser.parse(service.substituteVariables(descriptorTemplateWithSubstitutions)).getAsJsonObject();
        checkWebItemSubstitution(json, applicationName);
    }

    @Test
    public void testSubstituteDoesNotChangeNonMatchingString() {
        Mockito.when(hostApplication.getName()).thenReturn(applicationName);

        // Placeholders other than the one the service knows are left exactly as written.
        MatcherAssert.assertThat(service.substituteVariables("{{#anotherString}}"), CoreMatchers.equalTo("{{#anotherString}}"));
    }

    @Test
    public void testSubstituteMakesNoChangesWhenVariableNotPresent() {
        Mockito.when(hostApplication.getName()).thenReturn(applicationName);

        // A template with no placeholders must come back unchanged, character for character.
        MatcherAssert.assertThat(service.substituteVariables(descriptorTemplate), CoreMatchers.equalTo(descriptorTemplate));
    }

    private void checkWebItemSubstitution(JsonObject json, String applicationName) {
        final JsonObject modules = json.getAsJsonObject("modules");
        // Assumes the template has a modules.webItem array whose first element has a name object
        // holding the substituted value.
        final JsonObject firstWebItem = modules.getAsJsonArray("webItem").get(0).getAsJsonObject();
        final JsonObject name = firstWebItem.getAsJsonObject("name");
        MatcherAssert.assertThat(name.getAsJsonPrimitive("value").getAsString(), CoreMatchers.equalTo(applicationName));
        checkJSONInjectionFailed(name);
    }

    private void checkJSONInjectionFailed(JsonObject json) {
        MatcherAssert.assertThat(json.get("injectedKey"), CoreMatchers.nullValue());
    }

}
