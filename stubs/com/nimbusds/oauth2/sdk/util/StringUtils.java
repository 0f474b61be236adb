// Stand-in for the OAuth 2.0 SDK's string utilities: only the members this project calls.
package com.nimbusds.oauth2.sdk.util;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class StringUtils {


	// True when not null and with at least one non-whitespace character.
	public static boolean isNotBlank(final @Nullable String s) {

		return s != null && ! s.isBlank();
	}


	private StringUtils() {}
}
