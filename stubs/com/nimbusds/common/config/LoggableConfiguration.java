// Stand-in for the common library's loggable configuration interface.
package com.nimbusds.common.config;

public interface LoggableConfiguration {

	// Logs the configuration settings.
	void log();
}
