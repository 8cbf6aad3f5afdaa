/*
 * Checks that the REST filter returns a request unchanged when every dark feature named by
 * RequiresDarkFeature on the resource class or on the resource method is enabled for the current
 * user, and throws NotFoundException when one is not. Each test overrides the defaults from setup
 * with small stubbing helpers. The method-level cases use real reflected methods of this class
 * rather than a mocked annotation.
 */
package com.atlassian.fusion.aci.rest.util;

import com.atlassian.sal.api.features.DarkFeatureManager;
import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.spi.container.ContainerRequest;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.when;

public class DarkFeatureResourceFilterTest
{
    private static final String FEATURE_KEY = "feature.key";

    @Rule
    public final MockitoRule mockitoRule = MockitoJUnit.rule();

    @Mock
    private AbstractMethod abstractMethod;

    @Mock
    private AbstractResource resource;

    @Mock
    private DarkFeatureManager darkFeatureManager;

    @Mock
    private ContainerRequest request;

    /**
     * Mocked annotation instance that the resource class reports; setResourceAnnotation stubs its
     * value() array.
     */
    @Mock
    private RequiresDarkFeature annotation;

    /**
     * Mockito builds the filter from the mocks above, matched by type, so it sees abstractMethod
     * and darkFeatureManager.
     */
    @InjectMocks
    private DarkFeatureResourceFilter classUnderTest;

    @Before
    public void setup()
    {
        // Makes the mocked resource reachable from the mocked method, where a resource-level
        // annotation can be looked up.
        when(abstractMethod.getResource()).thenReturn(resource);

        // Defaults are nothing annotated and the default key disabled. A test's later stubbing
        // replaces these, because Mockito answers with the most recent matching stub.
        setFeatureEnabled(false);
        setResourceAnnotated(false);
        setMethodAnnotated(false);
        setResourceAnnotation(FEATURE_KEY);
    }

    @Test
    public void testFilterWithNoAnnotations()
    {
        // With no annotation anywhere, the filter must hand back the very same request object.
        assertThat(classUnderTest.filter(request), equalTo(request));
    }

    @Test
    public void testFilterWithResourceAnnotationAndFeatureEnabled()
    {
        setFeatureEnabled(true);
        setResourceAnnotated(true);
        setMethodAnnotated(false);

        assertThat(classUnderTest.filter(request), equalTo(request));
    }

    @Test(expected = NotFoundException.class)
    public void testFilterWithResourceAnnotationAndFeatureDisabled()
    {
        setFeatureEnabled(false);
        setResourceAnnotated(true);
        setMethodAnnotated(false);

        classUnderTest.filter(request);
    }

    @Test
    public void testFilterWithMethodAnnotationAndFeatureEnabled()
    {
        setFeatureEnabled(true);
        setResourceAnnotated(false);
        setMethodAnnotated(true);

        assertThat(classUnderTest.filter(request), equalTo(request));
    }

    @Test(expected = NotFoundException.class)
    public void testFilterWithMethodAnnotationAndFeatureDisabled()
    {
        setFeatureEnabled(false);
        setResourceAnnotated(false);
        setMethodAnnotated(true);

        classUnderTest.filter(request);
    }

    @Test
    public void testFilterWithMultipleKeysRequiredAndAllEnabled()
    {
        setResourceAnnotated(true);
        // Both keys must be enabled. Setup still stubs the default key as disabled, but no
        // annotation names it here, so it takes no part.
        setResourceAnnotation("feature1", "feature2");
        setFeatureEnabled("feature1", true);
        setFeatureEnabled("feature2", true);

        assertThat(classUnderTest.filter(request), equalTo(request));
    }

    @Test(expected = NotFoundException.class)
    public void testFilterWithMultipleKeysRequiredAndNotAllEnabled()
    {
        setResourceAnnotated(true);
        setResourceAnnotation("feature1", "feature2");
        setFeatureEnabled("feature1", true);
        // One disabled key out of two is enough to reject the request.
        setFeatureEnabled("feature2", false);

        classUnderTest.filter(request);
    }

    private void setFeatureEnabled(final boolean enabled)
    {
        setFeatureEnabled(FEATURE_KEY, enabled);
    }

    private void setFeatureEnabled(final String key, final boolean enabled)
    {
        when(darkFeatureManager.isFeatureEnabledForCurrentUser(eq(key))).thenReturn(enabled);
    }

    private void setResourceAnnotated(final boolean annotated)
    {
        when(resource.getAnnotation(eq(RequiresDarkFeature.class))).thenReturn(annotated ? annotation : null);
    }

    private void setResourceAnnotation(final String... keys)
    {
        when(annotation.value()).thenReturn(keys);
    }

    private void setMethodAnnotated(final boolean annotated)
    {
        // Picks one of the two real public methods below, so the method annotation is read by
        // reflection rather than from a mock.
        when(abstractMethod.getMethod()).thenReturn(annotated ? getMethod("annotatedMethod") : getMethod("nonAnnotatedMethod"));
    }

    private Method getMethod(final String name)
    {
        try
        {
            // getMethod finds only public methods, which is why both targets below are public;
            // both exist, so the null branch is not reached here.
            return getClass().getMethod(name);
        }
        catch (final NoSuchMethodException e)
        {
            return null;
        }
    }

    /**
     * Serves only as an annotated reflection target for setMethodAnnotated.
     */
    @RequiresDarkFeature(FEATURE_KEY)
    public void annotatedMethod()
    {
    }

    public void nonAnnotatedMethod()
    {
    }
}
