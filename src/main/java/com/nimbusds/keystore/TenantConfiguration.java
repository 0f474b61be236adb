package com.nimbusds.keystore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.JWKMetaLogger;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jose.jwk.loader.PKCS11Configuration;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKsValidator;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

/**
 * Tenant / Issuer bound key store configuration for the server instance.
 * These settings use the prefixes:
 *
 * <ul>
 *     <li>{@value #PREFIX}
 *     <li>{@code jose.}: reference to legacy JOSE JWK set parameters
 *     <li>{@code pkcs11.}: reference to legacy PKCS#11 parameters
 * </ul>
 */
@Immutable
public final class TenantConfiguration  implements LoggableConfiguration {


	/**
	 * The property prefix.
	 */
	public static final String PREFIX = "keyStore.";


	/**
	 * The property prefixes (includes additional / legacy ones).
	 */
	public static final Set<String> PREFIXES = Set.of(PREFIX, "jose.", "pkcs11.");


	/**
	 * Default RSA key size.
	 */
	public final int defaultRSAKeySize;


	/**
	 * Flag for generating missing JWKs within a &quot;use&quot; context if
	 * such are requested.
	 */
	public final Map<Context, Boolean> generateIfEmpty;


	/**
	 * JWK set (pre-generated) to import if a JWK set is requested in the
	 * corresponding &quot;use&quot; context, but not present in the key
	 * store. The JWK set may be {@code null} if not configured.
	 */
	public final Map<Context, JWKSet> importIfEmpty;


	/**
	 * Expiration date / time for the import JWK set if absent.
	 */
	public final Instant importExp;


	/**
	 * Map of PKCS#11 module configurations for each &quot;use&quot;
	 * context.
	 */
	public final Map<Context, PKCS11Configuration> pkcs11;


	/**
	 * Optional static JWK set, {@code null} if not configured. These JWK
	 * sets have precedence over any stored in the key store.
	 */
	public final Map<Context, JWKSet> staticJWKSet;


	/**
	 * The default filename of the static OpenID Connect JWK set (used if no
	 * JWK set is configured with the properties).
	 */
	public static final String STATIC_OP_JWK_SET_FILENAME = "/WEB-INF/jwkSet.json";


	/**
	 * The default static JWK set filename for OpenID Connect Federation.
	 */
	public static final String STATIC_FEDERATION_JWK_SET_FILENAME = "/WEB-INF/federationJWKSet.json";


	/**
	 * The max. JWK set cache lifetime in seconds, zero if caching is
	 * disabled.
	 */
	public final int jwkSetCacheLifetime;


	/**
	 * Default JWK set cache lifetime in seconds.
	 */
	public static final int DEFAULT_JWK_SET_CACHE_LIFETIME = 60;


	/**
	 * Max. JWK set cache lifetime in seconds.
	 */
	public static final int MAX_JWK_SET_CACHE_LIFETIME = 600;


	/**
	 * If set enables the key store REST API.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


	/**
	 * Creates a new key store configuration with the specified properties.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If the key store configuration
	 *                                              could not be constructed properly.
	 */
	public TenantConfiguration(final Properties props)
		throws ConfigurationException {

		var pr = new PropertyRetriever(props, true);

		try {
			// Defaults to 2048 bits. It is validated only after the generateIfEmpty loop, further
			// below.
			defaultRSAKeySize = pr.getOptInt(PREFIX + "defaultRSAKeySize", 2048);

			// System properties are added last, so a JVM property with the same key overrides the
			// tenant value. This layering applies only to the JWKSetLoader calls below; pr still
			// reads the tenant properties alone.
			Properties combinedProps = new Properties();
			combinedProps.putAll(props);
			combinedProps.putAll(System.getProperties());


			// generateIfEmpty
			Map<Context, Boolean> ctxBooleanMap = new HashMap<>();
			for (var context: Context.values()) {
				// Keys use the lower-case context name, e.g. keyStore.generateIfEmpty.federation.
				// Generation stays on unless the key is set to false.
				ctxBooleanMap.put(context, pr.getOptBoolean(PREFIX + "generateIfEmpty." + context, true));
			}
			generateIfEmpty = Collections.unmodifiableMap(ctxBooleanMap);

			if (! JWKsSpec.SUPPORTED_RSA_KEY_BIT_SIZES.contains(defaultRSAKeySize)) {
				throw new PropertyParseException("Unsupported RSA key size " + defaultRSAKeySize + " must be " + JWKsSpec.SUPPORTED_RSA_KEY_BIT_SIZES, PREFIX + "defaultRSAKeySize");
			}

			// importIfEmpty
			Map<Context, JWKSet> ctxJWKsMap = new HashMap<>();
			for (var context: Context.values()) {
				try {
					// A null entry means nothing is configured for that context. HashMap accepts
					// null values, and the later null checks rely on that.
					ctxJWKsMap.put(context, JWKSetLoader.loadFromProperty(combinedProps, PREFIX + "importIfEmpty." + context));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), PREFIX + "importIfEmpty." + context);
				}
			}
			importIfEmpty = Collections.unmodifiableMap(ctxJWKsMap);

			// The flag becomes true once any context has a non-null import set and is never reset.
			// AtomicBoolean is used only so that the lambda can write to it.
			AtomicBoolean jwksToImportPresent = new AtomicBoolean(false);
			importIfEmpty.values().forEach(jwkSet -> {
				if (! jwksToImportPresent.get()) {
					jwksToImportPresent.set(jwkSet != null);
				}
			});

			if (jwksToImportPresent.get()) {

				// When any import set exists, importExp is mandatory and given in Unix epoch
				// seconds.
				importExp = Instant.ofEpochSecond(pr.getLong(PREFIX + "importExp"));

				// Only an upper bound is enforced: at most one day past the time of construction.
				// A value in the past passes.
				if (importExp.isAfter(Instant.now().plus(1, ChronoUnit.DAYS))) {
					throw new PropertyParseException("The import JWKs if absent expiration must not be more than 1 day ahead", PREFIX + "importExp");
				}

			} else {
				// Instant.MAX marks no expiry when there is nothing to import.
				importExp = Instant.MAX;
			}

			// pkcs11
			Map<Context, PKCS11Configuration> pkcs11Map = new HashMap<>();
			for (var context: Context.values()) {
				// Uses a per-context prefix, e.g. keyStore.pkcs11.op. It reads the tenant
				// properties only, so system properties do not apply here.
				pkcs11Map.put(context, new PKCS11Configuration(PREFIX + "pkcs11." + context + ".", props, true));
			}

			// Only OP falls back to the legacy PKCS#11 properties, and only when its per-context
			// configuration is not enabled.
			if (! pkcs11Map.get(Context.OP).isPKCS11Enabled()) {
				// load legacy pkcs11 properties
				pkcs11Map.put(Context.OP,  new PKCS11Configuration(props, true));
			}
			pkcs11 = Collections.unmodifiableMap(pkcs11Map);

			// staticJWKSet
			ctxJWKsMap = new HashMap<>();
			// Precedence for each context: keyStore.staticJWKSet.<context>, then the legacy jose
			// property, then the default file. Each later source is tried only while the entry is
			// still null.
			for (var context: Context.values()) {
				try {
					ctxJWKsMap.put(context, JWKSetLoader.loadFromProperty(combinedProps, PREFIX + "staticJWKSet." + context));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + context);
				}
			}

			if (ctxJWKsMap.get(Context.OP) == null) {
				// load legacy static JWK set properties
				try {
					ctxJWKsMap.put(Context.OP, JWKSetLoader.loadFromProperty(combinedProps, "jose.jwkSet"));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "jose.jwkSet");
				}
			}

			if (ctxJWKsMap.get(Context.FEDERATION) == null) {
				// load legacy static JWK set properties
				try {
					ctxJWKsMap.put(Context.FEDERATION, JWKSetLoader.loadFromProperty(combinedProps, "jose.federation.jwkSet"));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "jose.federation.jwkSet");
				}
			}

			// The default file is read only after both the new and the legacy properties gave
			// nothing.
			if (ctxJWKsMap.get(Context.OP) == null) {
				// load default static JWKs from file
				try {
					ctxJWKsMap.put(Context.OP, JWKSetLoader.loadFromProperty(combinedProps, "file:" + STATIC_OP_JWK_SET_FILENAME));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "file:" + STATIC_OP_JWK_SET_FILENAME);
				}
			}

			if (ctxJWKsMap.get(Context.FEDERATION) == null) {
				// load default static JWKs from file
				try {
					ctxJWKsMap.put(Context.FEDERATION, JWKSetLoader.loadFromProperty(combinedProps, "file:" + STATIC_FEDERATION_JWK_SET_FILENAME));
				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "file:" + STATIC_FEDERATION_JWK_SET_FILENAME);
				}
			}

			staticJWKSet = Collections.unmodifiableMap(ctxJWKsMap);


			// Validate presence of minimum required keys for a static OP JWK set

			try {
				// The minimum key check is skipped when PKCS#11 is enabled for the same context.
				if (staticJWKSet.get(Context.OP) != null && ! pkcs11.get(Context.OP).isPKCS11Enabled()) {
					JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(staticJWKSet.get(Context.OP));
				}
			} catch (JOSEException e) {
				// The error is reported under the new property key even when the set came from a
				// legacy property or the default file.
				throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + Context.OP);
			}

			// Validate presence of minimum required keys for a static Federation JWK set

			try {
				if (staticJWKSet.get(Context.FEDERATION) != null && ! pkcs11.get(Context.FEDERATION).isPKCS11Enabled()) {
					JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(staticJWKSet.get(Context.FEDERATION));
				}
			} catch (JOSEException e) {
				throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + Context.FEDERATION);
			}

			// jwkSetCacheLifetime
			jwkSetCacheLifetime = pr.getOptInt(PREFIX + "jwkSetCacheLifetime", DEFAULT_JWK_SET_CACHE_LIFETIME);

			// There is no lower bound. Zero or a negative value leaves caching disabled, and log()
			// shows any value below 1 as "disabled".
			if (jwkSetCacheLifetime > MAX_JWK_SET_CACHE_LIFETIME) {
				throw new PropertyParseException("The JWK set cache lifetime must not exceed " + MAX_JWK_SET_CACHE_LIFETIME + " seconds" , PREFIX + "jwkSetCacheLifetime");
			}

			// apiAccessTokenSHA256
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, PREFIX + "apiAccessTokenSHA256", false, PREFIX + "apiAccessTokenSHA256.");

		} catch (PropertyParseException e) {
			// Every parse error is reported with the offending property key appended.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		Loggers.MAIN.info("[KS0156] Key store default size for new generated RSA JWKs: {} bits", defaultRSAKeySize);

		for (var ctx: Context.values()) {
			Loggers.MAIN.info("[KS0154] Key store mode for {} JWK set context: {}", ctx.name(), Mode.infer(ctx, this));
		}

		for (var entry: generateIfEmpty.entrySet()) {

			// Generation flags are not logged for contexts that have a static JWK set, since
			// static sets take precedence over stored ones.
			if (this.staticJWKSet.get(entry.getKey()) != null) {
				// omit if static JWK set
				continue;
			}

			Loggers.MAIN.info("[KS0150] Key store generate {} JWK set if empty: {}", entry.getKey().name(), entry.getValue());
		}

		boolean jwksToImportPresent = false;
		for (var entry: importIfEmpty.entrySet()) {

			// Import sets are logged only for contexts without a static set; importExp is logged
			// only if at least one such set was logged.
			if (entry.getValue() != null && this.staticJWKSet.get(entry.getKey()) == null) {
				// log only non-null non-static
				Loggers.MAIN.info("[KS0151] Key store import {} JWK set if empty: ", entry.getKey().name());
				jwksToImportPresent = true;
				JWKMetaLogger.log(entry.getValue());
			}
		}

		if (jwksToImportPresent) {
			Loggers.MAIN.info("[KS0155] Key store import expiration: {}", importExp);
		}

		for (var entry: this.pkcs11.entrySet()) {
			Loggers.MAIN.info("[KS0160] Key store PKCS#11 enabled for {} JWK set: {}", entry.getKey().name(), entry.getValue().isPKCS11Enabled());

			if (entry.getValue().isPKCS11Enabled()) {
				Loggers.MAIN.info("[KS0161] Key store PKCS#11 {} configuration file: {}", entry.getKey().name(), entry.getValue().getPKCS11ConfigurationFile());
				Loggers.MAIN.info("[KS0162] Key store PKCS#11 {} password configured: {}", entry.getKey().name(), entry.getValue().hasPKCS11KeyStorePassword());
				// An empty key ID list is logged as "all".
				Loggers.MAIN.info("[KS0163] Key store PKCS#11 {} key IDs to load: {}", entry.getKey().name(), entry.getValue().getPKCS11KeyIDs().isEmpty() ? "all" : entry.getValue().getPKCS11KeyIDs());
			}
		}

		for (var entry: staticJWKSet.entrySet()) {
			if (entry.getValue() != null) {
				Loggers.MAIN.info("[KS0157] Key store static {} JWK set:", entry.getKey().name());
				JWKMetaLogger.log(entry.getValue());
			}
		}

		Loggers.MAIN.info("[KS0154] Key store JWK set cache lifetime: {}", jwkSetCacheLifetime < 1 ? "disabled" : jwkSetCacheLifetime + "s");

		Loggers.MAIN.info("[KS0152] Key store API access token configured / API enabled: {}", ! apiAccessTokenSHA256.accessIsDisabled());

		if (! apiAccessTokenSHA256.accessIsDisabled()) {
			// Subtracts one so that only the tokens beyond the first are counted.
			Loggers.MAIN.info("[KS0153] Key store API additional access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		}
	}


	/**
	 * Stores this key store configuration into the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The attribute is keyed by the class name; getCachedFrom reads the same key.
		tenantCtx.setAttribute(TenantConfiguration.class.getName(), this);
	}


	/**
	 * Looks for a cached key store configuration in the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The matching key store configuration, {@code null} if not
	 * found.
	 */
	public static TenantConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);
	}


	/**
	 * Loads a key store configuration for the specified tenant from either
	 * properties bound to a non-dynamic tenant context, or from properties
	 * loaded from a dynamic portal configuration and bound into a dynamic
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The key store configuration.
	 */
	public static TenantConfiguration from(final TenantContext tenantCtx) {

		// A cached configuration is reused for the life of the tenant context, so property changes
		// take effect only in a new context.
		var config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// A configuration error propagates from here and nothing is cached, so the next call
		// parses again.
		config = new TenantConfiguration(tenantCtx.getTenantProperties());

		config.log();

		config.cacheInto(tenantCtx);

		return config;
	}
}
