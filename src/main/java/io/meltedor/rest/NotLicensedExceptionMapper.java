/*
 * Turns a NotLicensedException raised by a REST endpoint into an HTTP 402 Payment Required reply
 * whose JSON body is a single "error" field, not a generic server error.
 */
package io.meltedor.rest;

import io.meltedor.plugin.stamp.NotLicensedException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.HashMap;
import java.util.Map;

@Provider
public class NotLicensedExceptionMapper implements ExceptionMapper<NotLicensedException>
{

	@Override
	public Response toResponse(NotLicensedException exception) 
	{
		Map<String, String> errorResponse = new HashMap<>();
		errorResponse.put("error", "Stamp license unavailable");
		
        return Response.status(Response.Status.PAYMENT_REQUIRED).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();    
	}

}
