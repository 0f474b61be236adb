// Stand-in for the OAuth 2.0 SDK's standard errors: only the members this project calls.
package com.nimbusds.oauth2.sdk;

public final class OAuth2Error {


	public static final ErrorObject INVALID_REQUEST = new ErrorObject("invalid_request", "Invalid request", 400);


	private OAuth2Error() {}
}
