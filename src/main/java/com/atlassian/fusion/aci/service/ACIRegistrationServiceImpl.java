/*
 * Registers connect applications by turning a JSON descriptor template into a stored descriptor.
 * The application id is length-checked and the template parsed. The template's key then gets the
 * host application's id appended, and its lifecycle installed and uninstalled paths are set. The
 * DAO persists the rewritten JSON together with the new key. Unregister, get and list calls pass
 * straight through to the same DAO, so this class adds no state of its own beyond its two injected
 * collaborators.
 */
package com.atlassian.fusion.aci.service;

import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.ACIRegistrationService;
import com.atlassian.fusion.aci.dao.ConnectApplicationDao;
import com.atlassian.fusion.aci.rest.resource.DescriptorResource;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link ACIRegistrationService}.
 */
@ExportAsService({ACIRegistrationService.class})
@Named
public class ACIRegistrationServiceImpl implements ACIRegistrationService {
    // Upper bound on applicationId length, checked before any parsing; an id of 43 characters is
    // rejected, 42 is accepted.
    @VisibleForTesting
    static final int MAX_APPLICATION_ID_LENGTH = 42;

    private static final Logger log = LoggerFactory.getLogger(ACIRegistrationService.class);
    private final ConnectApplicationDao connectApplicationDao;
    private final InternalHostApplication hostApplication;

    @Inject
    public ACIRegistrationServiceImpl(
        ConnectApplicationDao connectApplicationDao,
        @ComponentImport InternalHostApplication hostApplication
    ) {
        this.connectApplicationDao = Preconditions.checkNotNull(connectApplicationDao);
        this.hostApplication = Preconditions.checkNotNull(hostApplication);
    }

    /**
     * Registers an {@link ConnectApplication}.
     * <p>
     * The descriptor's key gets the host id appended and its install/uninstall lifecycle paths are filled in.
     *
     * @param applicationId      the applicationId used to uniquely identify this application
     * @param descriptorTemplate descriptor as a JSON string
     * @param remoteApplication  the application defining this descriptor
     *
     * @return the created {@link ConnectApplication}
     */
    @Override
    public ConnectApplication register(
        @Nonnull String applicationId,
        @Nonnull String descriptorTemplate,
        @Nonnull RemoteApplication remoteApplication
    ) {
        // Validation runs before parsing, so an over-long id fails with its own message even when
        // the template is also broken.
        validateApplicationId(applicationId);
        Preconditions.checkNotNull(descriptorTemplate);
        Preconditions.checkNotNull(remoteApplication);

        // Only JsonSyntaxException is converted here; its cause is logged at debug level and not
        // attached to the IllegalArgumentException that is thrown.
        try {
            JsonObject descriptorJson = populateDescriptorTemplate(applicationId, descriptorTemplate);
            String descriptor = descriptorJson.toString();
            // The key is read after populateKey has rewritten it, so a template key "app" is
            // stored as "app." followed by the host id.
            String addonKey = descriptorJson.get("key").getAsString();
            return connectApplicationDao.create(applicationId, addonKey, descriptor, remoteApplication);
        } catch (JsonSyntaxException e) {
            log.debug("There was a problem with the JSON syntax in the descriptor", e);
            throw new IllegalArgumentException("Descriptor Template must be parseable json");
        }
    }

    // Null is rejected first, then only length is checked; an empty id passes this method.
    private void validateApplicationId(String applicationId) {
        Preconditions.checkNotNull(applicationId);
        if (applicationId.length() > MAX_APPLICATION_ID_LENGTH) {
            throw new IllegalArgumentException(
                String.format(
                    "ApplicationId cannot exceed %d characters: '%s' has %d",
                    MAX_APPLICATION_ID_LENGTH,
                    applicationId,
                    applicationId.length()
                )
            );
        }
    }

    @VisibleForTesting
    JsonObject populateDescriptorTemplate(
        String applicationId,
        String descriptorTemplate
    ) {
        JsonParser jsonParser = new JsonParser();
        JsonElement elements = jsonParser.parse(descriptorTemplate);
        // A root that is an array or primitive, for example "[]", fails here with
        // IllegalArgumentException, which register does not catch, so it reaches the caller
        // unchanged.
        Preconditions.checkArgument(elements.isJsonObject(), "Root element must be a JSON Object");

        JsonObject elementsJsonObject = elements.getAsJsonObject();
        // Both steps mutate the same JsonObject in place, and that mutated object is what register
        // serialises and stores.
        populateKey(elementsJsonObject);
        populateInstallLifecycle(elementsJsonObject, applicationId);
        return elementsJsonObject;
    }

    private void populateKey(JsonObject parent) {
        JsonElement keyElement = parent.get("key");
        // A missing key, or a key holding an object or array, is rejected; a numeric key passes
        // because getAsString converts the primitive to text.
        Preconditions.checkArgument(keyElement != null && keyElement.isJsonPrimitive(), "Key must be a primitive");
        String connectKeyBase = keyElement.getAsString();
        // addProperty replaces the original key value, so running this twice on the same object
        // would append the host id twice.
        parent.addProperty("key", connectKeyBase + "." + hostApplication.getId().get());
    }

    private void populateInstallLifecycle(JsonObject parent, String applicationId) {
        // An existing lifecycle object is reused so its other entries survive; a lifecycle value
        // that is not an object is rejected rather than replaced.
        if (parent.has("lifecycle")) {
            Preconditions.checkArgument(parent.get("lifecycle").isJsonObject(), "Lifecycle must be a JSON Object");
        } else {
            parent.add("lifecycle", new JsonObject());
        }

        JsonObject lifecycleElement = parent.getAsJsonObject("lifecycle");
        // Each path is the DescriptorResource base path, then the application id, a slash and the
        // install or uninstall subpath; any earlier values for these two entries are overwritten.
        lifecycleElement.addProperty(
            "installed",
            DescriptorResource.BASE_URL_PATH + applicationId + "/" + DescriptorResource.INSTALL_URL_SUBPATH
        );
        lifecycleElement.addProperty(
            "uninstalled",
            DescriptorResource.BASE_URL_PATH + applicationId + "/" + DescriptorResource.UNINSTALL_URL_SUBPATH
        );
    }

    /**
     * Used to delete the {@link ConnectApplication}.
     */
    @Override
    public void unregister(@Nonnull String applicationId) {
        // Deletion is delegated entirely to the DAO, so its behaviour for an unknown id is
        // whatever the DAO does.
        connectApplicationDao.delete(applicationId);
    }

    /**
     * Used to delete all {@link ConnectApplication}.
     */
    @Override
    public void unregisterAll() {
        connectApplicationDao.deleteAll();
    }

    /**
     * Returns an application by its ID.
     * @param applicationId of the application to get
     * @return an {@link ConnectApplication}
     */
    @Override
    public ConnectApplication get(@Nonnull String applicationId) {
        return connectApplicationDao.get(applicationId);
    }

    /**
     * Returns all applications.
     *
     * @return a list of {@link ConnectApplication}s
     */
    @Override
    public List<ConnectApplication> getAll() {
        return connectApplicationDao.getAll();
    }
}
