// Stand-in for the OAuth 2.0 SDK's error object: only the members this project calls.
package com.nimbusds.oauth2.sdk;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public class ErrorObject {


	private final String code;


	private final @Nullable String description;


	private final int httpStatusCode;


	public ErrorObject(final String code, final @Nullable String description, final int httpStatusCode) {

		this.code = code;
		this.description = description;
		this.httpStatusCode = httpStatusCode;
	}


	// Returns a new error object with the description replaced.
	public ErrorObject setDescription(final @Nullable String description) {

		return new ErrorObject(code, description, httpStatusCode);
	}


	// The "error" member and, when set, "error_description".
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("error", code);
		if (description != null) {
			o.put("error_description", description);
		}
		return o;
	}
}
