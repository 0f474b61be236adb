package com.nimbusds.keystore.rest;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.infinispan.configuration.parsing.ParserRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Launcher of the embedded Infinispan cache manager, from the Infinispan
 * configuration file named by the {@value #CONFIG_PARAMETER_NAME} setting (a
 * servlet context parameter, overridden by a system property of the same
 * name), a {@code /WEB-INF} resource or a file path. The {@code ${...}}
 * expressions in the file are resolved from the servlet context parameters
 * and the system properties, and {@code ${tenants.multiTenant}} from the
 * deployment's tenancy.
 */
public class CacheManagerLauncher implements ServletContextListener {


	/**
	 * The name of the setting for the Infinispan configuration file.
	 */
	public static final String CONFIG_PARAMETER_NAME = "infinispan.configurationFile";


	/**
	 * The name of the servlet context attribute holding the cache manager.
	 */
	public static final String CACHE_MANAGER_CTX_ATTRIBUTE_NAME = "org.infinispan.manager.EmbeddedCacheManager";


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		Properties props = new Properties();
		for (String name: Collections.list(servletContext.getInitParameterNames())) {
			props.setProperty(name, servletContext.getInitParameter(name));
		}
		props.putAll(System.getProperties());
		props.setProperty("tenants.multiTenant", String.valueOf(TenantManagerLauncher.getTenantsFile(servletContext) != null));

		String file = props.getProperty(CONFIG_PARAMETER_NAME);

		EmbeddedCacheManager cacheManager;
		try {
			URL url = servletContext.getResource(file);
			if (url == null) {
				url = Path.of(file).toUri().toURL();
			}
			cacheManager = new DefaultCacheManager(new ParserRegistry(getClass().getClassLoader(), false, props).parse(url), true);
		} catch (Exception e) {
			String msg = "[KS0310] Couldn't start Infinispan from " + file + ": " + e.getMessage();
			Loggers.MAIN.fatal(msg, e);
			throw new StoreException(msg, e);
		}

		Loggers.MAIN.info("[KS0311] Started Infinispan cache manager from {}", file);
		servletContext.setAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME, cacheManager);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) sce.getServletContext().getAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME);

		if (cacheManager != null) {
			cacheManager.stop();
			Loggers.MAIN.info("[KS0312] Stopped Infinispan cache manager");
		}
	}
}
