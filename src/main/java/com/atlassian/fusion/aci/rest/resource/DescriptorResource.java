/*
 * Serves a Connect application's lifecycle endpoints under installation/{applicationId}, and they
 * are only reachable when the named dark feature is on. The descriptor GET loads the stored
 * descriptor, substitutes variables into it, and writes the request's external base URL into its
 * JSON. The install POST parses the payload, records the installation, then publishes a completion
 * event and analytics. Uninstall does the same steps, but only after verifying the request's JWT
 * against the payload's principal. Failures are left to propagate as exceptions, which the
 * registered exception mapper turns into HTTP statuses.
 */
package com.atlassian.fusion.aci.rest.resource;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fusion.aci.api.analytics.AnalyticsService;
import com.atlassian.fusion.aci.api.model.ConnectApplication;
import com.atlassian.fusion.aci.api.model.InstallPayload;
import com.atlassian.fusion.aci.api.model.UninstallPayload;
import com.atlassian.fusion.aci.api.service.ACIInstallationService;
import com.atlassian.fusion.aci.api.service.ACIJwtService;
import com.atlassian.fusion.aci.api.service.ACIRegistrationService;
import com.atlassian.fusion.aci.api.service.exception.UnauthorizedException;
import com.atlassian.fusion.aci.event.InstallationCompletedEventImpl;
import com.atlassian.fusion.aci.event.UninstallationCompletedEventImpl;
import com.atlassian.fusion.aci.model.LifeCyclePayloadFactory;
import com.atlassian.fusion.aci.rest.util.RequiresDarkFeature;
import com.atlassian.fusion.aci.rest.util.RestUtil;
import com.atlassian.fusion.aci.service.VariableSubstitutionService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.atlassian.fugue.Eithers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

@Produces(MediaType.APPLICATION_JSON)
@Path("installation/{applicationId}")
@RequiresDarkFeature("atlassian.plugin.aci.enabled")
public class DescriptorResource {
    /**
     * These paths match the resource's own path, so joining the base with an id, a slash and a
     * subpath gives /rest/aci/1.0/installation/app1/install.
     */
    public static final String BASE_URL_PATH = "/rest/aci/1.0/installation/";
    public static final String INSTALL_URL_SUBPATH = "install";
    public static final String UNINSTALL_URL_SUBPATH = "uninstall";

    /**
     * This is the HTTP method passed to JWT verification; the uninstall endpoint is POST, so the
     * token is checked as signed for a POST.
     */
    private static final String POST_METHOD = "POST";

    private static final Logger LOGGER = LoggerFactory.getLogger(DescriptorResource.class);

    private final AnalyticsService analyticsService;
    private final EventPublisher eventPublisher;
    private final ACIJwtService aciJwtService;
    private final ACIInstallationService aciInstallationService;
    private final ACIRegistrationService aciRegistrationService;
    private final VariableSubstitutionService substitutionService;

    /**
     * Each dependency is null-checked at once, so a missing injection fails at construction rather
     * than on the first request.
     */
    @Inject
    public DescriptorResource(@Nonnull @ComponentImport final EventPublisher eventPublisher,
                              @Nonnull final AnalyticsService analyticsService,
                              @Nonnull final ACIJwtService aciJwtService,
                              @Nonnull final ACIInstallationService aciInstallationService,
                              @Nonnull final ACIRegistrationService aciRegistrationService,
                              @Nonnull final VariableSubstitutionService substitutionService) {
        this.eventPublisher = checkNotNull(eventPublisher);
        this.analyticsService = checkNotNull(analyticsService);
        this.aciJwtService = checkNotNull(aciJwtService);
        this.aciInstallationService = checkNotNull(aciInstallationService);
        this.aciRegistrationService = checkNotNull(aciRegistrationService);
        this.substitutionService = checkNotNull(substitutionService);
    }

    /**
     * Open to anonymous callers. It returns the stored descriptor with variables filled in and
     * baseUrl set for this request. The substituted text must parse as a JSON object; otherwise
     * getAsJsonObject throws IllegalStateException, which the mapper answers with 500.
     */
    @AnonymousAllowed
    @GET
    @Path("descriptor")
    public Response getDescriptor(@PathParam("applicationId") String applicationId, @Context HttpServletRequest request) throws MalformedURLException {
        final ConnectApplication connectApplication = this.aciRegistrationService.get(applicationId);
        final String storedDescriptor = connectApplication.getDescriptor();
        // Substitution runs on the raw text before parsing, so substituted values become part of
        // the JSON that is then parsed.
        final String descriptorWithVariableSubstitution = this.substitutionService.substituteVariables(storedDescriptor);

        JsonParser jsonParser = new JsonParser();

        JsonElement descriptorRoot = jsonParser.parse(descriptorWithVariableSubstitution);
        // Any baseUrl already in the descriptor is replaced, because addProperty overwrites an
        // existing member of the same name.
        populateBaseUrl(descriptorRoot.getAsJsonObject(), request);

        return Response.ok(descriptorRoot.toString()).build();
    }

    private void populateBaseUrl(JsonObject parent, HttpServletRequest request) throws MalformedURLException {
        // The base URL is derived from the incoming request by RestUtil, so the descriptor reports
        // whichever host the caller reached.
        parent.addProperty("baseUrl", RestUtil.getExternalBaseUrl(request).toExternalForm());
    }

    @AnonymousAllowed
    @POST
    @Path(INSTALL_URL_SUBPATH)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response postInstallHook(@PathParam("applicationId") String applicationId, String payload) {
        // A blank id is rejected with 400 before the payload is parsed or anything is stored.
        if (StringUtils.isBlank(applicationId)) {
            return Response.status(BAD_REQUEST).entity("Missing an application id").build();
        }

        // getOrThrow throws the exception held on the left side, so a payload that cannot be
        // parsed escapes to the exception mapper and nothing is installed.
        final InstallPayload installPayload = Eithers.getOrThrow(LifeCyclePayloadFactory.createInstallPayload(payload));
        final String principalUuid = installPayload.getPrincipalUuid();
        // Install runs first, so the event and analytics below are published only if it returns
        // without throwing.
        aciInstallationService.install(applicationId, principalUuid, installPayload);

        final ConnectApplication connectApplication = this.aciRegistrationService.get(applicationId);

        eventPublisher.publish(new InstallationCompletedEventImpl(connectApplication, principalUuid));
        analyticsService.publishPostInstallReceived(connectApplication, principalUuid);
        LOGGER.debug("Install successful");
        // A successful install answers 204 with no body.
        return Response.noContent().build();
    }

    @AnonymousAllowed
    @POST
    @Path(UNINSTALL_URL_SUBPATH)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response postUninstallHook(@Context UriInfo uriInfo,
                                      @PathParam("applicationId") String applicationId,
                                      @HeaderParam(HttpHeaders.AUTHORIZATION) String authHeader,
                                      final String payload) throws MalformedURLException, UnauthorizedException {
        URL url;

        if (StringUtils.isBlank(applicationId)) {
            return Response.status(BAD_REQUEST).entity("Missing an application id").build();
        }

        // The full request URI, query included, is the URL the JWT is checked against, so it must
        // match what the caller signed.
        url = uriInfo.getRequestUri().toURL();
        final String jwt = aciJwtService.extractJwt(authHeader);
        final UninstallPayload uninstallPayload = Eithers.getOrThrow(LifeCyclePayloadFactory.createUninstallPayload(payload));

        final ConnectApplication connectApplication = this.aciRegistrationService.get(applicationId);

        // will throw exception if verification fails
        aciJwtService.verifyJwtToken(applicationId, uninstallPayload.getPrincipalUuid(), POST_METHOD, url, jwt);

        return performUninstall(connectApplication, uninstallPayload);
    }

    /**
     * The id comes from the fetched application rather than the path value. The method removes the
     * principal's installation, passing the payload along, then publishes the completion event and
     * analytics. If uninstall throws, both are skipped and the exception reaches the mapper.
     */
    private Response performUninstall(ConnectApplication connectApplication, final UninstallPayload uninstallPayload) {
        final String applicationId = connectApplication.getApplicationId();

        final String principalUuid = uninstallPayload.getPrincipalUuid();
        aciInstallationService.uninstall(applicationId, principalUuid, Optional.of(uninstallPayload));

        eventPublisher.publish(new UninstallationCompletedEventImpl(connectApplication, uninstallPayload.getPrincipalUuid()));

        analyticsService.publishPostUninstallReceived(connectApplication, principalUuid);
        LOGGER.debug("Uninstall successful");
        return Response.noContent().build();
    }
}
