package com.nimbusds.keystore.rest;

import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jose.util.IOUtils;
import com.nimbusds.keystore.GlobalConfiguration;
import com.nimbusds.keystore.KeyStore;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.thetransactioncompany.util.PropertyFilter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Launcher of the key store, using the embedded Infinispan cache
 * manager from the servlet context.
 */
public class Launcher implements ServletContextListener {


	/**
	 * Tenanting: The name of the servlet context parameter for the
	 * configuration file / classpath resource name.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "keyStore.configurationFile";


	/**
	 * Tenanting: The name of the servlet context attribute entry
	 * holding the {@link KeyStore} instance.
	 */
	public static final String KEY_STORE_CTX_ATTRIBUTE_NAME = KeyStore.class.getName();


	/**
	 * Loads the tenant-specific key store configuration properties.
	 * System properties take precedence over the properties from the
	 * {@code keyStore.configurationFile} resource. The JWK sets in
	 * {@code /WEB-INF/jwkSet.json} and
	 * {@code /WEB-INF/federationJWKSet.json}, if present, are added.
	 *
	 * @param servletContext The servlet context.
	 *
	 * @return The tenant-specific key store configuration properties.
	 */
	public static Properties retrieveSingleTenantConfigurationProperties(final ServletContext servletContext) {

		Properties props;

		try {
			// The tenant configuration is read from the same context parameter as the global
			// configuration. Any failure to read it aborts startup as a StoreException.
			props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN);
		} catch (Exception e) {
			String msg = "Couldn't retrieve keystore tenant configuration properties: " + e.getMessage();
			Loggers.MAIN.fatal("[KS0302] {}", msg, e);
			throw new StoreException(msg, e);
		}

		// Only the system properties with these prefixes are applied, and logged.
		HashSet<String> overridingSysPropNames = new HashSet<>();

		for (String prefix: TenantConfiguration.PREFIXES) {
			overridingSysPropNames.addAll(PropertyFilter.filterWithPrefix(prefix, System.getProperties()).stringPropertyNames());
		}

		Loggers.MAIN.info("[KS0303] Overriding system properties: {}", overridingSysPropNames);

		// A prefixed system property overrides a file property of the same name.
		for (String name: overridingSysPropNames) {
			props.setProperty(name, System.getProperty(name));
		}

		// OP JWK set
		JWKSet opJWKSetFileBased;

		try {
			// If the resource is absent, a null set means no property is added for it.
			opJWKSetFileBased = JWKSetLoader.loadFromInputStream(
				servletContext.getResourceAsStream("/WEB-INF/jwkSet.json"));

		} catch (JOSEException e) {

			Loggers.MAIN.fatal("[KS0305] {}", e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}

		if (opJWKSetFileBased != null) {
			// toString(false) keeps the private key parameters. The whole set is carried as a
			// property value under its resource path.
			props.setProperty("file:/WEB-INF/jwkSet.json", opJWKSetFileBased.toString(false));
		}

		// Federation JWK set
		JWKSet federationJWKSetFileBased;

		try {
			federationJWKSetFileBased = JWKSetLoader.loadFromInputStream(
				servletContext.getResourceAsStream("/WEB-INF/federationJWKSet.json"));

		} catch (JOSEException e) {

			Loggers.MAIN.fatal("[KS0306] {}", e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}

		if (federationJWKSetFileBased != null) {
			props.setProperty("file:/WEB-INF/federationJWKSet.json", federationJWKSetFileBased.toString(false));
		}

		return props;
	}


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		// Retrieve the embedded cache manager
		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) servletContext.getAttribute("org.infinispan.manager.EmbeddedCacheManager");

		// Check it is available
		if (cacheManager == null) {
			// Without the embedded cache manager, the key store cannot be created, so startup is
			// aborted.
			String msg = "[KS0301] Infinispan cache manager not found in servlet context";
			Loggers.MAIN.fatal(msg);
			throw new StoreException(msg);
		}

		// Log Infinispan status
		Loggers.MAIN.info("[KS0300] Infinispan cache manager status: {}", cacheManager.getStatus());

		GlobalConfiguration globalConfig;

		try {
			// Load the global key store configuration
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN);

			// Load the global encryption JWK from /WEB-INF/keyStoreEncJWK.json if available
			try (InputStream is = servletContext.getResourceAsStream("/WEB-INF/keyStoreEncJWK.json")) {

				// A missing or blank encryption JWK file adds no property.
				if (is != null) {
					String jwkString;
					try {
						jwkString = IOUtils.readInputStreamToString(is);

					} catch (IOException e) {
						String msg = "Couldn't read /WEB-INF/keyStoreEncJWK.json: " + e.getMessage();
						Loggers.MAIN.fatal("[KS0309] {}", msg, e);
						throw new StoreException(msg, e);
					}

					if (! jwkString.isBlank()) {

						// Add to properties
						props.setProperty("file:/WEB-INF/keyStoreEncJWK.json", jwkString);
					}
				}
			}

			// Only system properties with the "keyStore." prefix override here. They cannot
			// replace the encryption JWK entry, whose key starts with "file:".
			Properties overriddenProps = PropertyFilter.filterWithPrefix("keyStore.", System.getProperties());
			Loggers.MAIN.info("[KS0307] Overriding system properties: {}", overriddenProps.keySet());
			props.putAll(overriddenProps);

			globalConfig = new GlobalConfiguration(props);
			globalConfig.log();

		} catch (Exception e) {
			// A StoreException thrown while reading the encryption JWK is wrapped again here, so
			// its message carries both prefixes.
			String msg = "Couldn't load global key store configuration: " + e.getMessage();
			Loggers.MAIN.fatal("[KS0308] {}", msg, e);
			throw new StoreException(msg, e);
		}

		InfinispanKeyStore keyStore = new InfinispanKeyStore(globalConfig.encJWK, cacheManager, servletContext::getResourceAsStream);

		// The instance is published only after construction succeeds. KeyStoreWebAPI reads this
		// attribute and fails if it is absent, so this listener must run first.
		Loggers.MAIN.info("[KS0304] Started key store");

		// Expose via the servlet context
		servletContext.setAttribute(KEY_STORE_CTX_ATTRIBUTE_NAME, keyStore);
	}
}
