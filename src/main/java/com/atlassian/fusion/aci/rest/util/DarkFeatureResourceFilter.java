/*
 * One instance is built per resource method together with a DarkFeatureManager. It returns itself
 * from getRequestFilter, so Jersey runs filter before the method. The features are checked on
 * every request, so switching one on or off applies to the next call. getResponseFilter returns
 * null, so responses pass through unfiltered.
 */
package com.atlassian.fusion.aci.rest.util;

import com.atlassian.sal.api.features.DarkFeatureManager;
import com.google.common.base.Preconditions;
import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hides a resource method unless every dark feature named by the RequiresDarkFeature annotations
 * on its resource class and on the method itself is enabled for the current user. A hidden method
 * answers 404, as if it did not exist.
 */
public class DarkFeatureResourceFilter implements ResourceFilter, ContainerRequestFilter {
    private final AbstractMethod abstractMethod;
    private final DarkFeatureManager darkFeatureManager;

    public DarkFeatureResourceFilter(@Nonnull final AbstractMethod abstractMethod,
                                     @Nonnull final DarkFeatureManager darkFeatureManager) {
        this.abstractMethod = Preconditions.checkNotNull(abstractMethod);
        this.darkFeatureManager = Preconditions.checkNotNull(darkFeatureManager);
    }

    @Override
    public ContainerRequest filter(final ContainerRequest request) {
        // Both levels must pass; a missing annotation arrives here as null. For example, if the
        // class needs feature A and the method needs feature B, then A on and B off gives 404.
        final boolean allEnabled = Stream.of(
                abstractMethod.getResource().getAnnotation(RequiresDarkFeature.class),
                abstractMethod.getMethod().getAnnotation(RequiresDarkFeature.class))
                .allMatch(this::isEnabled);
        if (!allEnabled) {
            // Jersey turns NotFoundException into a 404 response, the same as an unknown path.
            throw new NotFoundException();
        }
        return request;
    }

    private boolean isEnabled(@Nullable final RequiresDarkFeature annotation) {
        // A null annotation passes. An empty value array also passes, because allMatch on an empty
        // stream returns true.
        return annotation == null
                || Stream.of(annotation.value()).allMatch(darkFeatureManager::isFeatureEnabledForCurrentUser);
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return null;
    }
}
