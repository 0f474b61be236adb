// Stand-in for the JOSE library's file input stream source: only the members this project calls.
package com.nimbusds.jose.jwk.loader;

import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.Nullable;

@FunctionalInterface
public interface FileInputStreamSource {


	// Opens the file at the path, null if there is none.
	@Nullable InputStream getInputStream(final String path)
		throws IOException;
}
