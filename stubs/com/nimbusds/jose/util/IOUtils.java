// Stand-in for the JOSE library's I/O utilities: only the members this project calls.
package com.nimbusds.jose.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils {


	// Reads the stream to its end as UTF-8, without closing it.
	public static String readInputStreamToString(final InputStream stream)
		throws IOException {

		return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
	}


	private IOUtils() {}
}
