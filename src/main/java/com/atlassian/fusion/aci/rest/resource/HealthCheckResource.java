/*
 * Answers an anonymous GET on healthcheck with an empty 200, matching the healthcheck path that
 * ACIRestClient requests and reads as a status code.
 */
package com.atlassian.fusion.aci.rest.resource;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("healthcheck")
@Produces(MediaType.APPLICATION_JSON)
public class HealthCheckResource {
    @GET
    @AnonymousAllowed
    public Response healthCheck() {
        return Response.ok().build();
    }
}
