/*
 * Stores Connect applications as ActiveObjects rows and returns them as ConnectApplication models.
 * Reads go through findConnectApplicationForID, which matches on the APPLICATION_ID column and
 * insists on exactly one row. The row then passes through ConnectApplicationTransformer, which
 * also converts the application's installations. Writes run inside ActiveObjects transactions, and
 * deleting an application removes its installation rows first. InstallationDao in the same package
 * reuses the lookup helper.
 */
package com.atlassian.fusion.aci.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fusion.aci.ao.ConnectApplicationMapping;
import com.atlassian.fusion.aci.ao.InstallationMapping;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.RemoteApplication;
import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@Named
public class ConnectApplicationDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectApplicationDao.class);

    private final ActiveObjects activeObjects;
    private final ConnectApplicationTransformer connectApplicationTransformer;

    @Inject
    public ConnectApplicationDao(@Nonnull @ComponentImport ActiveObjects activeObjects,
                                 @Nonnull ConnectApplicationTransformer connectApplicationTransformer) {
        checkNotNull(activeObjects);
        checkNotNull(connectApplicationTransformer);
        this.connectApplicationTransformer = connectApplicationTransformer;
        this.activeObjects = checkNotNull(activeObjects);
    }

    /**
     * Registers an application as an upsert keyed by applicationId. If a row already exists, only
     * its descriptor is replaced, so a second call for "app-1" with a different addonKey or
     * remoteApplication keeps the stored values for those two fields and returns the updated
     * model.
     */
    public ConnectApplication create(@Nonnull final String applicationId,
                                     @Nonnull final String addonKey,
                                     @Nonnull final String descriptor,
                                     @Nonnull final RemoteApplication remoteApplication) {
        checkNotNull(applicationId);
        checkNotNull(addonKey);
        checkNotNull(descriptor);
        checkNotNull(remoteApplication);
        // The lookup and the update or insert run in one transaction, so they commit or roll back
        // together.
        return activeObjects.executeInTransaction(() -> {
            try {
                // A missing row surfaces as ConnectApplicationNotFoundException, which sends
                // control into the insert branch below. More than one row throws
                // IllegalStateException out of the transaction instead.
                final ConnectApplicationMapping connectApplicationMapping = findConnectApplicationForID(applicationId);
                // ConnectApplication already exists, register the new descriptor
                connectApplicationMapping.setDescriptor(descriptor);
                // In ActiveObjects a setter change is only written to the database by save().
                connectApplicationMapping.save();
                return connectApplicationTransformer.toConnectApplication(connectApplicationMapping);
            } catch (ConnectApplicationNotFoundException e) {
                // ConnectApplication not found, create a new ConnectApplication
                ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
                // Column names come from the mapping's constants. The new row has no installations
                // yet, because installation rows are created separately and point back at it.
                builder.put(ConnectApplicationMapping.APPLICATION_ID, applicationId);
                builder.put(ConnectApplicationMapping.ADDON_KEY, addonKey);
                builder.put(ConnectApplicationMapping.DESCRIPTOR, descriptor);
                builder.put(ConnectApplicationMapping.REMOTE_APPLICATION, remoteApplication);
                final ConnectApplicationMapping connectApplicationMapping =
                        activeObjects.create(ConnectApplicationMapping.class, builder.build());
                return connectApplicationTransformer.toConnectApplication(connectApplicationMapping);
            }
        });
    }

    /**
     * Removes one application together with its installations. A null, empty or whitespace-only id
     * returns at once, and an id with no matching row is ignored without error.
     */
    public void delete(@Nullable String applicationId) {
        if (StringUtils.isBlank(applicationId)) return; // We can't delete any apps if no id is provided
        try {
            activeObjects.executeInTransaction(() -> {
                final ConnectApplicationMapping connectApplicationMapping =
                        findConnectApplicationForID(applicationId);
                // Installation rows are deleted before the application row they point to, so none
                // is left referring to a removed application.
                activeObjects.delete(connectApplicationMapping.getInstallations());
                activeObjects.delete(connectApplicationMapping);
                // flushAll drops cached entity values after the deletes, so later reads go back to
                // the database.
                activeObjects.flushAll();
                // The returned mapping only satisfies the callback's return type; delete discards
                // it.
                return connectApplicationMapping;
            });
        } catch (ConnectApplicationNotFoundException ignore) {
            // ignore this exception and carry on silently even if the application does not exist
        }
    }

    /**
     * Empties both tables in one transaction. The "1=1" condition is true for every row, and
     * installations are removed first for the same reason as in delete.
     */
    public void deleteAll() {
        activeObjects.executeInTransaction(() -> {
            activeObjects.deleteWithSQL(InstallationMapping.class, "1=1");
            activeObjects.deleteWithSQL(ConnectApplicationMapping.class, "1=1");
            activeObjects.flushAll();
            return null;
        });
    }

    /**
     * Looks up one application by id and converts it, including its installations. A missing id
     * throws ConnectApplicationNotFoundException, and duplicate rows throw IllegalStateException
     * from the helper.
     */
    public ConnectApplication get(@Nonnull final String applicationId)
            throws NullPointerException, ConnectApplicationNotFoundException, IllegalArgumentException {
        // StringUtils.isNotBlank is false for null as well as for blank text, so a null id also
        // fails here with IllegalArgumentException before any query runs.
        checkArgument(StringUtils.isNotBlank(applicationId));
        final ConnectApplicationMapping connectApplicationMapping = findConnectApplicationForID(applicationId);
        return connectApplicationTransformer.toConnectApplication(connectApplicationMapping);
    }

    /**
     * Loads every application row with no filter and converts each one; with no rows the result is
     * an empty list.
     */
    public List<ConnectApplication> getAll() {
        final ConnectApplicationMapping[] connectApplicationMappings =
                activeObjects.find(ConnectApplicationMapping.class);
        return Arrays.asList(connectApplicationMappings)
                .stream()
                .map(connectApplicationTransformer::toConnectApplication)
                .collect(Collectors.toList());
    }

    /**
     * Package-private lookup shared with InstallationDao. It returns the raw mapping so callers
     * can change and save it or read its installations. For id "app-1": no matching row logs at
     * debug and throws ConnectApplicationNotFoundException, two rows log at error and throw
     * IllegalStateException, and exactly one row is returned.
     */
    ConnectApplicationMapping findConnectApplicationForID(@Nonnull final String applicationId)
            throws ConnectApplicationNotFoundException {
        // The id is bound as a query parameter rather than concatenated into the SQL text.
        final ConnectApplicationMapping[] result = activeObjects.find(
                ConnectApplicationMapping.class,
                Query.select().from(ConnectApplicationMapping.class).where("APPLICATION_ID = ?", applicationId)
        );
        if (result.length == 0) {
            LOGGER.debug("No connect application found with id '{}'", applicationId);
            throw new ConnectApplicationNotFoundException(applicationId);
        } else if (result.length > 1) {
            String errorMessage = "Multiple Connect Applications found in database for applicationId '" +
                    applicationId + "'. applicationId must be unique.";
            LOGGER.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        return result[0];
    }
}
