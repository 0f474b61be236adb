package com.nimbusds.keystore.impl;

import static com.nimbusds.keystore.RSAKeyBitSize.resolveBitSize;
import static com.nimbusds.tenants.manager.utils.LogUtils.log;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.loader.FileInputStreamSource;
import com.nimbusds.jose.jwk.loader.JWKMetaLogger;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.keystore.ConcurrentJWKSetModificationException;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.InvalidJWKSetException;
import com.nimbusds.keystore.JWKIDNotFoundException;
import com.nimbusds.keystore.JWKNotInRevokedStateException;
import com.nimbusds.keystore.JWKSetAlreadyPresentException;
import com.nimbusds.keystore.JWKSetNotPresentException;
import com.nimbusds.keystore.KeyStore;
import com.nimbusds.keystore.KeyStoreHistory;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.Mode;
import com.nimbusds.keystore.NoEdDSAKey;
import com.nimbusds.keystore.Option;
import com.nimbusds.keystore.RevokeAllActiveKeysAsCompromised;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.TimeStampedContext;
import com.nimbusds.keystore.util.JWKSetUtils;
import com.nimbusds.openid.connect.provider.jwkset.gen.JWKsGenerator;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKsValidator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Key store implemented with Infinispan.
 */
@ThreadSafe
public class InfinispanKeyStore implements KeyStore, KeyStoreHistory {
	
	
	/**
	 * The name of the Infinispan cache holding the current JWK sets.
	 */
	public static final String JWKS_MAP_NAME = "keyStore.jwkSetMap";
	
	
	/**
	 * The name of the Infinispan cache holding the history of JWK sets.
	 */
	public static final String JWKS_HISTORY_MAP_NAME = "keyStore.jwkSetHistoryMap";
	
	
	/**
	 * The Infinispan cache for encrypted JWK sets.
	 */
	private final Cache<ContextKey, TimeStampedEncryptedJWKSet> jwksMap;
	
	
	/**
	 * Infinispan work-arounds.
	 */
	private final CacheWorkArounds<ContextKey, TimeStampedEncryptedJWKSet> jwksMapWorkArounds;
	
	
	/**
	 * The Infinispan cache for encrypted JWK set history.
	 */
	private final Cache<TimeStampedContextKey, EncryptedJWKSet> jwksHistoryMap;
	
	
	/**
	 * JWK set encryption.
	 */
	private final JWKSetEncryption enc;
	
	
	/**
	 * Source for reading local files from disk, if any.
	 */
	private final FileInputStreamSource fisSource;


	/**
	 * Returns Instant.now with second precision.
	 *
	 * @return Instant.now with second precision.
	 */
	static Instant nowWithSecondPrecision() {
		// Timestamps are truncated to whole seconds. History keys built from them therefore
		// collide for writes within the same second, which storeHistory retries around.
		return DateUtils.nowWithSecondsPrecision().toInstant();
	}


	/**
	 * Creates a new Infinispan key store.
	 *
	 * @param encJWK         The symmetric JWK to use for encrypting the
	 *                       keys in the key store, {@code null} if no
	 *                       encryption is needed.
	 * @param cacheManager   The embedded Infinispan cache manager. Must
	 *                       not be {@code null}.
	 * @param fisSource      Source for reading local files from the
	 *                       permitted directory. Must not be
	 *                       {@code null}.
	 */
	public InfinispanKeyStore(final @Nullable OctetSequenceKey encJWK, final EmbeddedCacheManager cacheManager, final FileInputStreamSource fisSource) {
		
		jwksMap = cacheManager.getCache(JWKS_MAP_NAME);
		jwksMapWorkArounds = new CacheWorkArounds<>(jwksMap, Loggers.MAIN);
		
		jwksHistoryMap = cacheManager.getCache(JWKS_HISTORY_MAP_NAME);
		
		enc = new JWKSetEncryption(encJWK);
		
		// Fails fast with NullPointerException on a null file source.
		this.fisSource = Objects.requireNonNull(fisSource);

		Loggers.MAIN.info("[KS1000] Initialized key store");
	}
	
	
	/**
	 * Gets the JWK set encryption utility.
	 *
	 * @return The encryption utility.
	 */
	public JWKSetEncryption getJWKSetEncryption() {
		return enc;
	}
	
	
	/** Loaded PKCS#11 only JWK sets for single-tenant deployments. */
	private final ConcurrentMap<Context, JWKSet> singleTenantPKCS11JWKSets = new ConcurrentHashMap<>();
	
	
	/**
	 * Attempts to load a PKCS#11 JWK set for the specified context.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The loaded PKCS#11 JWK set, {@code null} if none.
	 *
	 * @throws StoreException If loading from the PKCS#11 provider
	 *                        failed.
	 */
	@Nullable JWKSet loadPKCS11Keys(final Context ctx, final TenantContext tenantCtx) {
		
		// PKCS#11 keys apply to single-tenant deployments only; multi-tenant calls always get
		// null.
		if (tenantCtx.isMultiTenantDeployment()) {
			// Not supported
			return null;
		}
		
		final JWKSet pkcs11JWKSet;
		
		try {
			pkcs11JWKSet = JWKSetLoader.loadFromPKCS11(TenantConfiguration.from(tenantCtx).pkcs11.get(ctx), fisSource);
			
		} catch (JOSEException e) {
			
			final String msg = "Couldn't load PKCS#11 JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS0165]{} {}", log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}
		
		if (pkcs11JWKSet == null) {
			return null;
		}
		
		// Cache single-tenant JWK set in memory
		singleTenantPKCS11JWKSets.put(ctx, pkcs11JWKSet);
		
		Loggers.KEY_STORE.info("[KS0164]{} Key store loaded PKCS#11 {} JWK set:", log(tenantCtx), ctx);
		JWKMetaLogger.log(pkcs11JWKSet);
		
		return pkcs11JWKSet;
	}
	
	
	/**
	 * Asserts the presence of the minimum required keys in the
	 * specified JWK set.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param jwkSet    The JWK set, {@code null} if not available.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws StoreException The JWK set representation was invalid. The
	 *                        cached PKCS#11 JWK set for the context, if
	 *                        any, is then dropped.
	 */
	private void validatePresenceOfMinimumRequiredKeys(final Context ctx,
				                                       	  final @Nullable JWKSet jwkSet,
		                                                  final TenantContext tenantCtx) {
		
		if (jwkSet == null) {
			return;
		}
		
		try {
			switch (ctx) {
				case OP:
					JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(jwkSet);
					break;
				case FEDERATION:
					JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(jwkSet);
					break;
				default:
					// Only OP and FEDERATION are validated. With assertions disabled, any other
					// context passes unchecked.
					assert false;
			}
			
		} catch (JOSEException e) {
			final String msg = "Invalid JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS20124]{} {}", log(tenantCtx), msg);
			singleTenantPKCS11JWKSets.remove(ctx);
			throw new StoreException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Prepends PKCS#11 JWKs to the supplied JWK set (if any) and/or
	 * load local PKCS#11 private keys and convert then to a JWK set
	 * if not done previously, if the inferred mode is
	 * {@link Mode#PKCS11} or {@link Mode#PKCS11_WITH_STATIC}.
	 *
	 * @param ctx          The context. Must not be {@code null}.
	 * @param staticJWKSet The configured static JWK set if the mode is
	 *                     {@link Mode#PKCS11_WITH_STATIC}, {@code null}
	 *                     if not present.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The JWK set prepended with the PKCS#11 JWK set if the
	 * inferred mode is {@link Mode#PKCS11} or
	 * {@link Mode#PKCS11_WITH_STATIC}, otherwise the static JWK set if
	 * the mode is {@link Mode#STATIC}.
	 */
	private @Nullable JWKSet prependPKCS11Keys(final Context ctx, final @Nullable JWKSet staticJWKSet, final TenantContext tenantCtx) {
		
		if (tenantCtx.isMultiTenantDeployment()) {
			// Not supported
			return staticJWKSet;
		}
		
		final Mode mode = Mode.infer(ctx, TenantConfiguration.from(tenantCtx));
		
		switch (mode) {
			case STATIC:
				return staticJWKSet;
			
			case PKCS11:
				// A set found here was validated when it was first loaded and is returned without
				// validating it again.
				JWKSet pkcs11JWKSet = singleTenantPKCS11JWKSets.get(ctx);
				if (pkcs11JWKSet != null) {
					return pkcs11JWKSet;
				}
				// else load from PKCS#11
				pkcs11JWKSet = loadPKCS11Keys(ctx, tenantCtx);
				// A null set passes validation. The null return then lets peek() and get() fall
				// through to the Infinispan store. An invalid set is dropped from the cache.
				validatePresenceOfMinimumRequiredKeys(ctx, pkcs11JWKSet, tenantCtx);
				return pkcs11JWKSet;
			
			case PKCS11_WITH_STATIC:
				
				JWKSet pkcs11JWKSet2 = singleTenantPKCS11JWKSets.get(ctx);
				if (pkcs11JWKSet2 != null) {
					// The cached PKCS#11 set is merged with the current static set on each call,
					// so the merged result is not cached itself.
					return JWKSetUtils.merge(pkcs11JWKSet2, staticJWKSet);
				}
				// else load from PKCS#11
				pkcs11JWKSet2 = loadPKCS11Keys(ctx, tenantCtx);
				final JWKSet merged = JWKSetUtils.merge(pkcs11JWKSet2, staticJWKSet);
				// Only the merged set must hold the minimum keys; the PKCS#11 part alone need not.
				// If it doesn't, the PKCS#11 set is dropped from the cache.
				validatePresenceOfMinimumRequiredKeys(ctx, merged, tenantCtx);
				return merged;
			
			default:
				assert false;
		}
		
		// Reached only for a mode not handled above, when assertions are disabled.
		return null;
	}


	/** The short time JWK set cache. */
	private final ConcurrentMap<ContextKey, TimeStampedJWKSet> shortCache = new ConcurrentHashMap<>();
	
	
	/**
	 * Returns the cache JWK set to the specified context, provided it
	 * has not expired.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached JWK set, {@code null} if none available or
	 * it has expired.
	 */
	private JWKSet loadFromCache(final Context ctx, final TenantContext tenantCtx) {
		
		// Short cache entries are keyed by both context and tenant ID, so tenants never see each
		// other's sets.
		final TimeStampedJWKSet timeStamped = shortCache.get(new ContextKey(ctx, tenantCtx.getTenantID()));
		
		if (timeStamped == null) {
			return null;
		}
		
		// The timestamp in the short cache is the expiry time, not the time the entry was stored.
		if (Instant.now().isAfter(timeStamped.ts())) {
			// Has expired
			return null;
		}
		
		Loggers.KEY_STORE.debug("[KS2060]{} Cache hit: ctx={} exp={}", log(tenantCtx), ctx, timeStamped.ts().getEpochSecond());
		
		return timeStamped.jwkSet();
	}
	
	
	/**
	 * Caches a JWK set.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param jwkSet    The JWK set to cache. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	private void cache(final Context ctx, final JWKSet jwkSet, final TenantContext tenantCtx) {
		
		final int cacheLifetime = TenantConfiguration.from(tenantCtx).jwkSetCacheLifetime;
		
		// A lifetime of zero or less disables the short cache for this tenant.
		if (cacheLifetime < 1) {
			return;
		}
		
		// For example, a lifetime of 60 gives an entry that stops being served 60 seconds from
		// now.
		Instant exp = Instant.now().plusSeconds(cacheLifetime);
		Loggers.KEY_STORE.debug("[KS2061]{} Cache put: ctx={} exp={}", log(tenantCtx), ctx, exp.getEpochSecond());
		shortCache.put(new ContextKey(ctx, tenantCtx.getTenantID()), new TimeStampedJWKSet(exp, jwkSet));
	}
	
	
	/**
	 * Clears the cached JWK set, if any, for the specified context.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	private void clearCache(final Context ctx, final TenantContext tenantCtx) {
		shortCache.remove(new ContextKey(ctx, tenantCtx.getTenantID()));
	}
	
	
	/**
	 * Gets a preconfigured static JWK set or locally stored PKCS#11
	 * JWK set for the given context. If neither is available obtains
	 * a cached JWK set for the specified context.
	 *
	 * <p>If the inferred key store mode is {@link Mode#STATIC} or
	 * {@link Mode#PKCS11} returns the appropriate static or PKCS#11
	 * JWK set, ignoring the {@code skipCache} flag.
	 *
	 * <p>If the static or PKCS#11 JWK set is not available attempts
	 * to load it from the short-time cache.
	 *
	 * <p>The returned JWK sets should be treated as read-only,
	 * otherwise undefined behaviour may result. The reason for this
	 * is that the returned JWK sets could be cached.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param skipCache If {@code true} the short-time JWK set cache
	 *                  will be skipped for the specified context.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The static, PKCS#11 or cached JWK set for the specified
	 * context, {@code null} if none is configured or cached, or if
	 * {@code skipCache} was specified and a static or PKCS#11 JWK
	 * set is not configured for the specified context.
	 */
	private JWKSet loadStaticOrPKCS11OrCached(final Context ctx, final boolean skipCache, final TenantContext tenantCtx) {
		
		final TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		final Mode mode = Mode.infer(ctx, config);
		
		if (mode == Mode.STATIC) {
			// In static mode the configured set is returned directly. Both skipCache and the
			// Infinispan store are bypassed, and a null here still lets the callers fall through
			// to the store.
			return config.staticJWKSet.get(ctx);
		}
		
		if (mode.includesPKCS11()) {
			
			// Use statics and PKCS#11 keys if so configured
			final JWKSet staticJWKSet = config.staticJWKSet.get(ctx);
			return prependPKCS11Keys(ctx, staticJWKSet, tenantCtx);
		}
		
		// skipCache affects only the short cache; callers still go on to the Infinispan store.
		if (skipCache) {
			return null;
		}
		
		return loadFromCache(ctx, tenantCtx);
	}
	
	
	/**
	 * Unlike get(), this never imports or generates a set when the store is empty.
	 */
	@Override
	public @Nullable JWKSet peek(final Context ctx, final boolean skipCache, final TenantContext tenantCtx) {
		
		// Check configured or (short-cache) cached static JWK set
		final JWKSet jwkSet = loadStaticOrPKCS11OrCached(ctx, skipCache, tenantCtx);
		
		if (jwkSet != null) {
			return jwkSet;
		}
		
		// Load from Infinispan
		final TimeStampedJWKSet timeStampedJWKSet = loadFromStore(ctx, tenantCtx);
		
		if (timeStampedJWKSet != null) {
			return timeStampedJWKSet.jwkSet();
		}
		
		return null;
	}
	
	
	@Override
	public @Nullable JWKSet get(final Context ctx, final TenantContext tenantCtx) {
		
		// Check configured or (short-cache) cached static JWK set
		final JWKSet jwkSet = loadStaticOrPKCS11OrCached(ctx, false, tenantCtx);
		
		if (jwkSet != null) {
			return jwkSet;
		}
		
		// Load from Infinispan
		TimeStampedJWKSet timeStampedJWKSet = loadFromStore(ctx, tenantCtx);
		
		if (timeStampedJWKSet != null) {
			return timeStampedJWKSet.jwkSet();
		}
		
		//  Attempt to bootstrap
		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		// Importing is only attempted while importExp lies in the future. After that, an empty
		// store falls through to generation or null.
		if (config.importIfEmpty.get(ctx) != null && config.importExp.isAfter(Instant.now())) {
			
			// Import
			JWKSet jwkSetToImport = TenantConfiguration.from(tenantCtx).importIfEmpty.get(ctx);
			
			try {
				validateAndImport(ctx, jwkSetToImport, tenantCtx);
				return jwkSetToImport;
			} catch (InvalidJWKSetException e) {
				throw new StoreException("Couldn't import JWK set for " + ctx.name() + " context: " + e.getMessage(), e);
			} catch (JWKSetAlreadyPresentException e) {
				// Stored concurrently, load below
			} catch (StaticJWKSetException e) {
				assert false;
			}
			
		} else if (config.generateIfEmpty.get(ctx)) {
			
			// Generate
			try {
				return generate(ctx, Set.of(), tenantCtx);
			} catch (JWKSetAlreadyPresentException e) {
				// Stored concurrently, load below
			} catch (StaticJWKSetException e) {
				assert false;
			}
		} else {
			// With neither import nor generation configured, an empty store yields null.
			return null;
		}
		
		// Try to load again as someone else (another instance)
		// may have stored it in the meantime
		timeStampedJWKSet = loadFromStore(ctx, tenantCtx);
		
		return timeStampedJWKSet != null ? timeStampedJWKSet.jwkSet() : null;
	}
	
	
	@Override
	public JWKSet generate(final Context ctx, final Set<Option> options, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetAlreadyPresentException {
		
		// Static or PKCS#11 modes forbid generating a set; the same check guards import, rotate,
		// revoke and remove.
		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}
		
		// Revoke any previously active keys
		
		if (options.contains(RevokeAllActiveKeysAsCompromised.INSTANCE)) {
			try {
				// Revocation removes the current set. Without this option, an existing set makes
				// store() below throw JWKSetAlreadyPresentException.
				revokeAllAsCompromised(ctx, tenantCtx);
			} catch (JWKSetNotPresentException e) {
				Loggers.KEY_STORE.info("[KS2004]{} Found no keys to revoke for {} context", log(tenantCtx), ctx.name());
			}
		}
		
		Loggers.KEY_STORE.info("[KS2010]{} Generating JWK set for {} context", log(tenantCtx), ctx.name());
		
		final JWKSet jwkSet;
		
		try {
			if (Context.OP.equals(ctx)) {
				
				jwkSet = JWKsGenerator.OP.generate(
					resolveBitSize(options, TenantConfiguration.from(tenantCtx).defaultRSAKeySize),
					options.contains(NoEdDSAKey.INSTANCE),
					message -> Loggers.KEY_STORE.info("[KS2000]{} {}", log(tenantCtx), message)
				);
			
			} else if (Context.FEDERATION.equals(ctx)) {
			
				jwkSet = JWKsGenerator.Federation.generate(
					resolveBitSize(options, TenantConfiguration.from(tenantCtx).defaultRSAKeySize),
					message -> Loggers.KEY_STORE.info("[KS2001]{} {}", log(tenantCtx), message)
				);
			
			} else {
				throw new UnknownContextException(ctx);
			}
			
		} catch (JOSEException e) {
			
			String msg = "Couldn't generate JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2013]{} {}", log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}
		
		// The store timestamp and the first history timestamp are the same second-precision
		// instant.
		store(ctx, new TimeStampedJWKSet(nowWithSecondPrecision(), jwkSet), tenantCtx);
		
		return jwkSet;
	}
	
	
	@Override
	public void validateAndImport(final Context ctx, final JWKSet jwkSet, final TenantContext tenantCtx)
		throws StaticJWKSetException, InvalidJWKSetException, JWKSetAlreadyPresentException {
		
		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}
		
		Loggers.KEY_STORE.info("[KS2009]{} Importing JWK set for {} context", log(tenantCtx), ctx.name());
		
		try {
			if (Context.OP.equals(ctx)) {
				JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(jwkSet);
				
			} else if (Context.FEDERATION.equals(ctx)) {
				JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(jwkSet);
			
			} else {
				throw new UnknownContextException(ctx);
			}
		} catch (JOSEException e) {
			
			String msg = "Couldn't import JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2012]{} {}", log(tenantCtx), msg);
			throw new InvalidJWKSetException(msg, e);
		}
		
		// Validation above runs before anything is written, so an invalid set never reaches the
		// store or the history.
		store(ctx, new TimeStampedJWKSet(nowWithSecondPrecision(), jwkSet), tenantCtx);
	}
	
	
	/**
	 * Loads the encrypted JWK set with timestamp for the specified
	 * context, including any previously revoked keys.
	 *
	 * @param ctx      The context. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The encrypted time-stamped JWK set, {@code null} if
	 * none is found for the specified context.
	 */
	private @Nullable TimeStampedEncryptedJWKSet loadEncrypted(final Context ctx, final @Nullable TID tenantID) {
		
		// Flush cache if stateless
		jwksMapWorkArounds.clearCacheIfStateless();
		
		return jwksMap.get(new ContextKey(ctx, tenantID));
	}
	
	
	/**
	 * Loads the JWK set with timestamp for the specified context,
	 * including any previously revoked keys.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The time-stamped JWK set, {@code null} if none is found
	 * for the specified context.
	 */
	private @Nullable TimeStampedJWKSet loadFromStore(final Context ctx, final TenantContext tenantCtx) {
		
		final TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());
		
		if (loaded == null) {
			return null;
		}
		
		final JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());
		
		// Every read from the store refreshes the short cache entry.
		cache(ctx, jwkSet, tenantCtx);
		
		return new TimeStampedJWKSet(loaded.ts(), jwkSet);
	}
	
	
	/**
	 * Stores the specified timestamped JWK set for the specified
	 * context. Any previous JWK set is not overwritten.
	 *
	 * <p>Stores an encrypted copy of the JWK set in the history.
	 *
	 * @param ctx                 The context. Must not be
	 *                            {@code null}.
	 * @param timeStampedJWKSet   The JWK set with timestamp to store.
	 *                            Must not be {@code null}.
	 * @param tenantCtx           The tenant context. Must not be
	 *                            {@code null}.
	 *
	 * @throws JWKSetAlreadyPresentException A JWK set is already
	 *                                       stored for the specified
	 *                                       context.
	 */
	private void store(final Context ctx,
			   final TimeStampedJWKSet timeStampedJWKSet,
			   final TenantContext tenantCtx)
		throws JWKSetAlreadyPresentException {
		
		// Flush cache if stateless
		jwksMapWorkArounds.clearCacheIfStateless();
		
		EncryptedJWKSet encryptedJWKSet = enc.encryptJWKSet(timeStampedJWKSet.jwkSet());
		
		// putIfAbsent makes the first writer win. A concurrent bootstrap in get() surfaces here as
		// JWKSetAlreadyPresentException, which get() catches before reloading.
		if (jwksMap.putIfAbsent(new ContextKey(ctx, tenantCtx.getTenantID()), new TimeStampedEncryptedJWKSet(timeStampedJWKSet.ts(), encryptedJWKSet)) != null) {
			throw new JWKSetAlreadyPresentException(ctx);
		}
		
		cache(ctx, timeStampedJWKSet.jwkSet(), tenantCtx);
		
		Loggers.KEY_STORE.info("[KS2007]{} Stored JWK set for {} context", log(tenantCtx), ctx.name());
		
		// History is written only after the current set has been stored. A conflict in the history
		// after five tries throws, even though the current set is already in place.
		storeHistory(ctx, new TimeStampedEncryptedJWKSet(timeStampedJWKSet.ts(), encryptedJWKSet), tenantCtx.getTenantID());
	}
	
	
	/**
	 * Stores the specified timestamped JWK set for the specified
	 * context in the history.
	 *
	 * @param ctx                        The context. Must not be
	 *                                   {@code null}.
	 * @param timeStampedEncryptedJWKSet The encrypted JWK set with
	 *                                   timestamp to add to the
	 *                                   history. Must not be
	 *                                   {@code null}.
	 * @param tenantID                   The tenant ID, {@code null}
	 *                                   if none.
	 */
	private void storeHistory(final Context ctx,
				  final TimeStampedEncryptedJWKSet timeStampedEncryptedJWKSet,
				  final @Nullable TID tenantID) {
		
		// Store in history, retry several times in case of concurrent additions
		
		int attempts = 0;
		Instant ts = timeStampedEncryptedJWKSet.ts();
		
		// Up to 5 attempts, with a one-second sleep after each failed one (including the last),
		// before giving up with a StoreException.
		while (attempts++ < 5) {
			
			// The first attempt keeps the caller's timestamp. Retries take the current time
			// instead, and the one-second sleep below makes sure that second differs from the one
			// that just collided.
			ts = attempts == 1 ? ts : nowWithSecondPrecision();
			
			// History keys are (second-precision timestamp, context, tenant), so two writes for
			// the same context within one second collide. putIfAbsent keeps the earlier entry
			// rather than overwriting it.
			if (jwksHistoryMap.putIfAbsent(new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID)), timeStampedEncryptedJWKSet.encryptedJWKSet()) == null) {
				return;
			}
			
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		
		final String msg = "Couldn't store JWK set history for " + ctx.name() + " context: " + "Concurrency conflict";
		Loggers.KEY_STORE.error("[KS2011]{} {}", log(tenantID), msg);
		throw new StoreException(msg);
	}
	
	
	@Override
	public JWKSet rotate(final Context ctx, final Set<Option> options, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, ConcurrentJWKSetModificationException {
		
		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		if (Mode.infer(ctx, config).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}
		
		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());
		
		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}
		
		// Decrypted from the store value rather than the short cache, so that 'loaded' is the same
		// value replace() compares against.
		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());
		
		Loggers.KEY_STORE.info("[KS2008]{} Rotating JWK set for {} context", log(tenantCtx), ctx.name());
		
		final JWKSet newJWKSet;
		
		try {
			if (Context.OP.equals(ctx)) {
				
				newJWKSet = JWKsGenerator.OP.generateAndPrefixNewRotatingKeys(
					jwkSet, resolveBitSize(options, config.defaultRSAKeySize),
					options.contains(NoEdDSAKey.INSTANCE),
					message -> Loggers.KEY_STORE.info("[KS2002]{} {}", log(tenantCtx), message));
			
			} else if (Context.FEDERATION.equals(ctx)) {
				
				newJWKSet = JWKsGenerator.Federation.generateAndPrefixNewRotatingKeys(
					jwkSet, resolveBitSize(options, config.defaultRSAKeySize),
					message -> Loggers.KEY_STORE.info("[KS2003]{} {}", log(tenantCtx), message));
			} else {
				
				throw new UnknownContextException(ctx);
			}
			
		} catch (JOSEException e) {
			throw new StoreException("Couldn't generate JWK set for " + ctx.name() + " context: " + e.getMessage(), e);
		}
		
		// The replacement set gets a fresh timestamp, which also becomes its first history key.
		replace(ctx, newJWKSet,
			new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), enc.encryptJWKSet(newJWKSet)),
			loaded,
			tenantCtx);
		
		return JWKSetUtils.difference(jwkSet, newJWKSet);
	}
	
	
	@Override
	public void revokeAllAsCompromised(final Context ctx, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException {
		
		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}

		TimeStampedJWKSet loaded = loadFromStore(ctx, tenantCtx);

		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}

		JWKSet jwkSet = loaded.jwkSet();
		
		// Revocation times are truncated to whole seconds, like the store timestamps.
		jwkSet = JWKSetUtils.revokeAllActiveAsCompromised(jwkSet, DateUtils.nowWithSecondsPrecision());

		EncryptedJWKSet encryptedJWKSet = enc.encryptJWKSet(jwkSet);

		// Remove the current JWK set, the revoked keys are kept in the history
		jwksMapWorkArounds.clearCacheIfStateless();
		// Removing the current set lets a later generate() or bootstrap in get() store a fresh one
		// through putIfAbsent. The revoked keys survive only in the history.
		jwksMap.remove(new ContextKey(ctx, tenantCtx.getTenantID()));
		
		// Cleared after the store removal, because loadFromStore above has just re-cached the now
		// revoked set.
		clearCache(ctx, tenantCtx);

		// The revoked set gets its own new history timestamp, distinct from the set that was
		// current.
		storeHistory(ctx,
			new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), encryptedJWKSet),
			tenantCtx.getTenantID());
		
		Loggers.KEY_STORE.info("[KS2005]{} Revoked all keys for {} context as compromised", log(tenantCtx), ctx.name());
	}
	
	
	@Override
	public void remove(final Context ctx, final String keyID, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKIDNotFoundException, JWKNotInRevokedStateException,
		       ConcurrentJWKSetModificationException {
		
		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}
		
		// Read straight from the store so the later replace() compares against the current stored
		// value, not a cached copy.
		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());
		
		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}
		
		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());
		
		JWK jwk = jwkSet.getKeyByKeyId(keyID);
		
		if (jwk == null) {
			throw new JWKIDNotFoundException();
		}
		
		// Only keys already carrying revocation data may be removed.
		if (jwk.getKeyRevocation() == null) {
			throw new JWKNotInRevokedStateException();
		}
		
		jwkSet = JWKSetUtils.removeJWKWithID(jwkSet, keyID);
		
		replace(ctx, jwkSet,
			new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), enc.encryptJWKSet(jwkSet)),
			loaded,
			tenantCtx);
		
		// jwk was taken from the set before removal, so its revocation data is still available for
		// the log.
		Loggers.KEY_STORE.info("[KS2006]{} Removed {} key with id {} for {} context", log(tenantCtx), jwk.getKeyRevocation().getReason(), jwk.getKeyID(), ctx.name());
	}
	
	
	/**
	 * Replaces the existing JWK set with the new one for the
	 * specified context.
	 *
	 * <p>Adds the new JWK set to the history.
	 *
	 * @param ctx                     The context. Must not be
	 *                                {@code null}.
	 * @param newJWKSet               The new JWK set. Must not be
	 *                                {@code null}.
	 * @param newEncryptedJWKSet      The new encrypted JWK set to
	 *                                store. Must not be {@code null}.
	 * @param currentEncryptedJWKSet  The presumptive current version
	 *                                of the encrypted JWK set to
	 *                                replace. Must not be
	 *                                {@code null}.
	 * @param tenantCtx               The tenant context. Must not be
	 *                                {@code null}.
	 *
	 * @throws ConcurrentJWKSetModificationException The JWK set was
	 *     concurrently modified by another instance.
	 */
	private void replace(final Context ctx,
			     final JWKSet newJWKSet,
			     final TimeStampedEncryptedJWKSet newEncryptedJWKSet,
			     final TimeStampedEncryptedJWKSet currentEncryptedJWKSet,
			     final TenantContext tenantCtx)
		throws ConcurrentJWKSetModificationException {
		
		jwksMapWorkArounds.clearCacheIfStateless();
		
		// If the JWK set has been concurrently revised throw an exception
		boolean replaced = jwksMap.replace(new ContextKey(ctx, tenantCtx.getTenantID()), currentEncryptedJWKSet, newEncryptedJWKSet);
		
		if (! replaced) {
			throw new ConcurrentJWKSetModificationException();
		}
		
		cache(ctx, newJWKSet, tenantCtx);
		
		// As in store(), the history write follows the successful swap. A history failure
		// therefore leaves the new set current.
		storeHistory(ctx, newEncryptedJWKSet, tenantCtx.getTenantID());
	}
	
	
	@Override
	public void getHistory(final Context ctx, final BiConsumer<TimeStampedContext, JWKSet> biConsumer, final TenantContext tenantCtx) {
		
		jwksMapWorkArounds.clearCacheIfStateless();
		
		// The whole history cache is scanned on every call. Entries reach the consumer in the
		// cache's iteration order; no sorting by timestamp is done here.
		jwksHistoryMap.forEach((key, encryptedJWKSet) -> {
			// Objects.equals lets a null tenant ID match history entries stored without a tenant.
			if (ctx == key.key().ctx() && Objects.equals(tenantCtx.getTenantID(), key.key().tenantID())) {
				biConsumer.accept(new TimeStampedContext(key.ts(), key.key().ctx()), enc.decryptJWKSet(encryptedJWKSet));
			}
		});
	}
}
