// Stand-in for the common library's retriever of servlet context resources.
package com.nimbusds.common.servlet;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

public final class ResourceRetriever {

	// Loads the properties file that the named context parameter points to; a required one must be there.
	public static Properties getProperties(final ServletContext servletContext,
					       final String ctxParameterName,
					       final boolean required,
					       final Logger log)
		throws IOException {

		String path = servletContext.getInitParameter(ctxParameterName);
		Properties props = new Properties();
		if (path == null || path.isBlank()) {
			if (required) {
				throw new IOException("Missing servlet context parameter " + ctxParameterName);
			}
			return props;
		}
		try (InputStream is = servletContext.getResourceAsStream(path)) {
			if (is == null) {
				if (required) {
					throw new IOException("Couldn't find resource " + path);
				}
				return props;
			}
			props.load(is);
		}
		log.info("Loaded {} properties from {}", props.size(), path);
		return props;
	}

	private ResourceRetriever() {}
}
