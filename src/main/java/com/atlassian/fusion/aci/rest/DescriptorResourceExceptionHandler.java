/*
 * Turns any exception that escapes a JAX-RS resource into an HTTP response. The class is
 * registered as a provider, so the runtime sends thrown exceptions here. The checks run in order
 * and the first instanceof match wins, so an exception type listed after its own parent type would
 * never be reached. Known client-side failures map to 400, 401, 403 or 404 with debug logging, and
 * some carry a short text body. Anything that matches no check is logged as a warning and answered
 * with 500.
 */
package com.atlassian.fusion.aci.rest;

import com.atlassian.fusion.aci.api.service.exception.ConnectApplicationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.DuplicateInstallationException;
import com.atlassian.fusion.aci.api.service.exception.HostNotInWhitelistException;
import com.atlassian.fusion.aci.api.service.exception.InstallationHasBeenUninstalledException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotActiveException;
import com.atlassian.fusion.aci.api.service.exception.InstallationNotFoundException;
import com.atlassian.fusion.aci.api.service.exception.InvalidBaseUrlException;
import com.atlassian.fusion.aci.api.service.exception.InvalidPayloadException;
import com.atlassian.fusion.aci.api.service.exception.UnauthorizedException;

import java.net.MalformedURLException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

@Provider
public class DescriptorResourceExceptionHandler implements ExceptionMapper<Exception> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DescriptorResourceExceptionHandler.class);


    @Override
    public Response toResponse(final Exception e) {
        if (e instanceof WebApplicationException) {
            // Jersey's own answers, such as the dark feature filter's 404, keep their status.
            return ((WebApplicationException) e).getResponse();
        } else if (e instanceof MalformedURLException) {
            LOGGER.debug("URL was malformed: {}", e.getMessage());
            // The exception message is echoed back as the body, so the caller can see which URL
            // failed to parse.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } else if (e instanceof InvalidPayloadException) {
            LOGGER.debug("Unable to create installation details from payload: {}", e.getMessage());
            // A payload that cannot be turned into installation details is bad client input, so it
            // also gets 400 with its message as the body.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } else if (e instanceof UnauthorizedException) {
            LOGGER.debug("The request is unauthorized", e);
            // The 401 carries no body; the cause appears only in the debug log.
            return Response.status(UNAUTHORIZED).build();
        } else if (e instanceof DuplicateInstallationException) {
            LOGGER.debug("Installation already exists", e);
            // A repeated install for the same principal is answered with 403 and a fixed message,
            // not the exception text.
            return Response.status(FORBIDDEN).entity("Installation already exists for this principal").build();
        } else if (e instanceof InstallationNotFoundException) {
            LOGGER.debug("Failed to retrieve an installation", e);
            // The two not-found cases share 404 but carry different bodies, so a caller can tell a
            // missing installation from a missing application.
            return Response.status(NOT_FOUND).entity("Unknown principal").build();
        } else if (e instanceof ConnectApplicationNotFoundException) {
            LOGGER.debug("Failed to retrieve an Connect application", e);
            return Response.status(NOT_FOUND).entity("Unknown application").build();
        } else if (e instanceof NullPointerException) {
            // Null pointer and illegal argument failures are answered as bad client input (400)
            // with no body, not as server errors.
            LOGGER.debug("NPE somewhere", e);
            return Response.status(BAD_REQUEST).build();
        } else if (e instanceof IllegalArgumentException) {
            LOGGER.debug("Bad argument somewhere", e);
            return Response.status(BAD_REQUEST).build();
        } else if (e instanceof UnsupportedOperationException) {
            LOGGER.debug("Unsuported Operation, maybe bad algorithm for JWT", e);
            // An unsupported operation is answered with 401, in line with the log's reading that
            // it may come from a JWT using an unhandled algorithm.
            return Response.status(UNAUTHORIZED).build();
        } else if (e instanceof InstallationHasBeenUninstalledException) {
            LOGGER.debug("Installation was already uninstalled", e);
            return Response.status(BAD_REQUEST).build();
        } else if (e instanceof InstallationNotActiveException) {
            LOGGER.debug("Jwt-signed request denied as installation is not in the INSTALLED state", e);
            return Response.status(UNAUTHORIZED).build();
        } else if (e instanceof HostNotInWhitelistException) {
            LOGGER.debug("Host in descriptor was not in the whitelist", e);
            return Response.status(BAD_REQUEST).build();
        } else if (e instanceof InvalidBaseUrlException) {
            LOGGER.debug("Received a payload with an invalid base url", e);
            return Response.status(BAD_REQUEST).build();
        } else {
            // Only this fallback logs at warn level, because an unmatched exception is treated as
            // a server-side problem and answered with 500.
            LOGGER.warn("The was a problem processing the request", e);
            return Response.serverError().build();
        }
    }
}
