// Stand-in for the common library's bearer access token validator against configured SHA-256 hashes.
package com.nimbusds.common.oauth2;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class SHA256BasedAccessTokenValidator {

	private final List<byte[]> tokenHashes;

	public SHA256BasedAccessTokenValidator(final List<byte[]> tokenHashes) {
		this.tokenHashes = tokenHashes;
	}

	// Reads the hex SHA-256 of the token under the property name and more under the additional prefix.
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propertyName,
							   final boolean required,
							   final String additionalPropertyNamePrefix)
		throws PropertyParseException {

		List<byte[]> hashes = new ArrayList<>();
		String main = pr.getOptString(propertyName, null);
		if (main != null && ! main.isBlank()) {
			hashes.add(parseHash(main, propertyName));
		} else if (required) {
			throw new PropertyParseException("Missing access token SHA-256", propertyName);
		}
		for (String name: pr.getProperties().stringPropertyNames()) {
			String value = pr.getOptString(name, null);
			if (name.startsWith(additionalPropertyNamePrefix) && ! value.isBlank()) {
				hashes.add(parseHash(value, name));
			}
		}
		return new SHA256BasedAccessTokenValidator(hashes);
	}

	private static byte[] parseHash(final String hex, final String propertyName)
		throws PropertyParseException {
		try {
			byte[] hash = HexFormat.of().parseHex(hex.trim());
			if (hash.length == 32) {
				return hash;
			}
		} catch (IllegalArgumentException e) {
			// fall through
		}
		throw new PropertyParseException("The access token SHA-256 must be 64 hex characters", propertyName);
	}

	public boolean accessIsDisabled() {
		return tokenHashes.isEmpty();
	}

	public int getNumberConfiguredTokens() {
		return tokenHashes.size();
	}

	// Throws a 403 when disabled, a 401 for a missing or invalid bearer token.
	public void validateBearerAccessToken(final String authzHeader) {

		if (accessIsDisabled()) {
			throw new WebApplicationException(error(Response.Status.FORBIDDEN, "{\"error\":\"access_denied\",\"error_description\":\"Web API disabled\"}", null));
		}
		if (authzHeader == null || ! authzHeader.regionMatches(true, 0, "Bearer ", 0, 7) || authzHeader.substring(7).isBlank()) {
			throw new WebApplicationException(error(Response.Status.UNAUTHORIZED, "{\"error\":\"missing_token\",\"error_description\":\"Unauthorized: Missing Bearer access token\"}", "Bearer"));
		}
		byte[] hash = sha256(authzHeader.substring(7).trim());
		for (byte[] expected: tokenHashes) {
			if (MessageDigest.isEqual(expected, hash)) {
				return;
			}
		}
		throw new WebApplicationException(error(Response.Status.UNAUTHORIZED, "{\"error\":\"invalid_token\",\"error_description\":\"Unauthorized: Invalid Bearer access token\"}", "Bearer error=\"invalid_token\""));
	}

	private static Response error(final Response.Status status, final String json, final String wwwAuthenticate) {
		Response.ResponseBuilder builder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(json);
		return wwwAuthenticate != null ? builder.header("WWW-Authenticate", wwwAuthenticate).build() : builder.build();
	}

	private static byte[] sha256(final String token) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
