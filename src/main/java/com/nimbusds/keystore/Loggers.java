package com.nimbusds.keystore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The key store loggers.
 */
public final class Loggers {


	/**
	 * The main logger, for configuration and start-up.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * The key store operations logger.
	 */
	public static final Logger KEY_STORE = LogManager.getLogger("KEY_STORE");


	/**
	 * Prevents instantiation.
	 */
	private Loggers() {}
}
