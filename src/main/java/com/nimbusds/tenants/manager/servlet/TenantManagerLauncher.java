package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.rest.Launcher;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Launcher of the tenant manager. Publishes a {@link TenantResolver} in the
 * servlet context.
 *
 * <p>The deployment is multi-tenant when the {@value #TENANTS_FILE_PARAMETER_NAME}
 * setting (a servlet context parameter, overridden by a system property of
 * the same name) names a tenants properties file, a {@code /WEB-INF}
 * resource or a file path. Each tenant there has a property
 * {@code <tid>.issuer} with its issuer URL, and its own properties
 * {@code <tid>.<name>}, laid over the common single-tenant ones.
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * The name of the servlet context attribute holding the tenant
	 * resolver.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = TenantResolver.class.getName();


	/**
	 * The name of the setting for the tenants properties file.
	 */
	public static final String TENANTS_FILE_PARAMETER_NAME = "tenants.configurationFile";


	/**
	 * Returns the tenants properties file setting.
	 *
	 * @param servletContext The servlet context. Must not be {@code null}.
	 *
	 * @return The tenants properties file, {@code null} for a
	 *         single-tenant deployment.
	 */
	public static @Nullable String getTenantsFile(final ServletContext servletContext) {

		String file = System.getProperty(TENANTS_FILE_PARAMETER_NAME, servletContext.getInitParameter(TENANTS_FILE_PARAMETER_NAME));
		return file != null && ! file.isBlank() ? file.trim() : null;
	}


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		Properties commonProps = Launcher.retrieveSingleTenantConfigurationProperties(servletContext);

		String tenantsFile = getTenantsFile(servletContext);

		if (tenantsFile == null) {
			Loggers.MAIN.info("[TM0100] Single-tenant deployment");
			servletContext.setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, new TenantResolver(new TenantContext(null, commonProps)));
			return;
		}

		Properties tenantsProps = new Properties();
		InputStream resource = servletContext.getResourceAsStream(tenantsFile);
		try (InputStream is = resource != null ? resource : Files.newInputStream(Path.of(tenantsFile))) {
			tenantsProps.load(is);
		} catch (IOException e) {
			String msg = "[TM0102] Couldn't load tenants file " + tenantsFile + ": " + e.getMessage();
			Loggers.MAIN.fatal(msg);
			throw new UncheckedIOException(msg, e);
		}

		Map<TID,TenantContext> byTenantID = new HashMap<>();
		Map<String,TenantContext> byIssuer = new HashMap<>();

		for (String name: tenantsProps.stringPropertyNames()) {

			if (! name.endsWith(".issuer") || name.indexOf('.') != name.length() - ".issuer".length()) {
				continue;
			}

			String tid = name.substring(0, name.indexOf('.'));
			Properties props = new Properties();
			props.putAll(commonProps);
			for (String tenantName: tenantsProps.stringPropertyNames()) {
				if (tenantName.startsWith(tid + ".")) {
					props.setProperty(tenantName.substring(tid.length() + 1), tenantsProps.getProperty(tenantName));
				}
			}

			TenantContext tenantCtx = new TenantContext(new TID(tid), props);
			byTenantID.put(tenantCtx.getTenantID(), tenantCtx);
			byIssuer.put(tenantsProps.getProperty(name).trim(), tenantCtx);
		}

		Loggers.MAIN.info("[TM0101] Multi-tenant deployment, tenants: {}", byTenantID.keySet());
		servletContext.setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, new TenantResolver(byTenantID, byIssuer));
	}
}
