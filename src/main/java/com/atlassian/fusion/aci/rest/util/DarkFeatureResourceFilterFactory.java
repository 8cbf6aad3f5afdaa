/*
 * Jersey resource filter factory, registered as a JAX-RS provider, that gives each resource method
 * a one-element filter list holding a DarkFeatureResourceFilter built from that method and the
 * injected DarkFeatureManager.
 */
package com.atlassian.fusion.aci.rest.util;

import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.base.Preconditions;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.ws.rs.ext.Provider;

@Provider
public class DarkFeatureResourceFilterFactory implements ResourceFilterFactory {
    private final DarkFeatureManager darkFeatureManager;

    @Inject
    public DarkFeatureResourceFilterFactory(@Nonnull DarkFeatureManager darkFeatureManager) {
        // A null manager fails here at construction rather than later, when a filter is created.
        this.darkFeatureManager = Preconditions.checkNotNull(darkFeatureManager);
    }

    public List<ResourceFilter> create(AbstractMethod am) {
        // An immutable single-element list is returned for every method, whatever annotations it
        // carries.
        return Collections.singletonList(new DarkFeatureResourceFilter(am, darkFeatureManager));
    }

}
