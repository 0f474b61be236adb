// Stand-in for the JWT library's date utilities: only the members this project calls.
package com.nimbusds.jwt.util;

import java.util.Date;

public final class DateUtils {


	// The current time truncated to whole seconds.
	public static Date nowWithSecondsPrecision() {

		return new Date(System.currentTimeMillis() / 1000L * 1000L);
	}


	private DateUtils() {}
}
