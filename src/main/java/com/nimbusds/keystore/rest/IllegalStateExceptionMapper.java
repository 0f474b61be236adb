package com.nimbusds.keystore.rest;

import com.nimbusds.keystore.Loggers;
import com.nimbusds.oauth2.sdk.ErrorObject;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps an illegal state exception, such as a key store failure, to a HTTP
 * 500 server error response.
 */
@Provider
public class IllegalStateExceptionMapper implements ExceptionMapper<IllegalStateException> {


	@Override
	public Response toResponse(final IllegalStateException e) {

		Loggers.KEY_STORE.error("[KS0500] Internal server error: {}", e.getMessage(), e);

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorObject("server_error", "Internal server error: " + e.getMessage(), 500).toJSONObject().toJSONString())
			.build();
	}
}
