/*
 * Tests that register checks a descriptor template and hands a rewritten descriptor to the DAO's
 * create call. The DAO mock answers create with a fixed ConnectApplication and uses a captor to
 * record the descriptor it receives. Most tests parse that captured string and check its key and
 * lifecycle fields. The others feed in a broken template and expect IllegalArgumentException with
 * an exact message.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.Installation;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.dao.ConnectApplicationDao;
import com.atlassian.fusion.aci.model.TestJsonFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ACIRegistrationServiceImplTest {

    @Rule
    public final ExpectedException thrown = ExpectedException.none();
    @Mock
    private ConnectApplicationDao connectApplicationDao;
    @Mock
    private InternalHostApplication hostApplication;
    @Mock
    private ApplicationId serverApplicationId;
    @Captor
    private ArgumentCaptor<String> descriptorCaptor;
    /**
     * The same file is used both as the registered template and as the base that the failure tests
     * edit.
     */
    private final String descriptorTemplate = TestJsonFactory.getJsonFromFile("ValidConnectDescriptor.json");
    private final JsonParser jsonParser = new JsonParser();
    @InjectMocks
    private ACIRegistrationServiceImpl service;
    private ConnectApplication connectApplication;
    private String applicationId;
    private String addonKey;

    @Before
    public void setup() {
        // register reads the host id through hostApplication.getId().get(), so both links of the
        // chain are stubbed.
        Mockito.when(hostApplication.getId()).thenReturn(serverApplicationId);
        final String hostApplicationId = "hosty";
        Mockito.when(serverApplicationId.get()).thenReturn(hostApplicationId);
        applicationId = "com.some.plugin.base";
        // With these values the expected key is "com.some.plugin.base.hosty".
        addonKey = applicationId + "." + hostApplicationId;
        final Collection<Installation> installations = new ArrayList<>();
        connectApplication = new ConnectApplication(applicationId, addonKey, descriptorTemplate, RemoteApplication.BITBUCKET, installations);
        // The stub matches only this applicationId and BITBUCKET, with any String for the second
        // argument; other arguments get Mockito's default null return and the equality check
        // fails. The captor records each descriptor passed in, and getValue returns the last one.
        Mockito.when(connectApplicationDao.create(Mockito.eq(applicationId), Mockito.any(String.class), descriptorCaptor.capture(), Mockito.eq(RemoteApplication.BITBUCKET)))
                .thenReturn(connectApplication);
    }

    @Test
    public void registerAConnectDescriptorReplacesTokenWithBaseURL() {
        final ConnectApplication registeredApplication = service.register(applicationId, descriptorTemplate, RemoteApplication.BITBUCKET);

        MatcherAssert.assertThat(registeredApplication, CoreMatchers.equalTo(connectApplication));

        // The captured descriptor must parse as a JSON object, or this line throws before any
        // assertion runs.
        JsonObject elements = jsonParser.parse(descriptorCaptor.getValue()).getAsJsonObject();
        MatcherAssert.assertThat(elements.get("key").getAsString(), CoreMatchers.equalTo(addonKey));
        // The expected path here is "/rest/aci/1.0/installation/com.some.plugin.base/install".
        MatcherAssert.assertThat(elements.get("lifecycle").getAsJsonObject().get("installed").getAsString(),
                CoreMatchers.equalTo("/rest/aci/1.0/installation/" + applicationId + "/" + "install"));
    }

    @Test
    public void testNotJson() {
        // The expectation must be set before register runs, because nothing after the throwing
        // call executes.
        thrown.expect(IllegalArgumentException.class);
        thrown.expectMessage(CoreMatchers.equalTo("Descriptor Template must be parseable json"));
        // This input cannot be parsed as JSON, so register is expected to reject it.
        service.register(applicationId, "sdlkjf:skdajf", RemoteApplication.BITBUCKET);
    }

    @Test
    public void testKeyIsNotString() {
        JsonObject elements = jsonParser.parse(descriptorTemplate).getAsJsonObject();
        // add replaces the existing "key" value with an empty array, which is not a JSON
        // primitive.
        elements.add("key", new JsonArray());
        thrown.expect(IllegalArgumentException.class);
        thrown.expectMessage(CoreMatchers.equalTo("Key must be a primitive"));
        service.register(applicationId, elements.toString(), RemoteApplication.BITBUCKET);
    }

    @Test
    public void testLifecycleIsAddedIfNoneProvided() {
        JsonObject noLifeCycleElements = jsonParser.parse(descriptorTemplate).getAsJsonObject();
        // With lifecycle removed, register must create the object itself, with the same installed
        // path it writes in the normal case.
        noLifeCycleElements.remove("lifecycle");
        service.register(applicationId, noLifeCycleElements.toString(), RemoteApplication.BITBUCKET);

        JsonObject elements = jsonParser.parse(descriptorCaptor.getValue()).getAsJsonObject();
        MatcherAssert.assertThat(elements.has("lifecycle"), CoreMatchers.equalTo(true));
        MatcherAssert.assertThat(elements.get("lifecycle").getAsJsonObject().get("installed").getAsString(),
                CoreMatchers.equalTo("/rest/aci/1.0/installation/" + applicationId + "/" + "install"));
    }

    @Test
    public void testExceptionIfLifecycleIsNotJsonObject() {
        JsonObject noLifeCycleElements = jsonParser.parse(descriptorTemplate).getAsJsonObject();
        // An array in place of lifecycle must be rejected, not silently replaced.
        noLifeCycleElements.add("lifecycle", new JsonArray());
        thrown.expect(IllegalArgumentException.class);
        thrown.expectMessage(CoreMatchers.equalTo("Lifecycle must be a JSON Object"));
        service.register(applicationId, noLifeCycleElements.toString(), RemoteApplication.BITBUCKET);
    }
}
