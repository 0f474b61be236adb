package com.nimbusds.keystore.rest;

import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.keystore.ConcurrentJWKSetModificationException;
import com.nimbusds.keystore.JWKIDNotFoundException;
import com.nimbusds.keystore.JWKNotInRevokedStateException;
import com.nimbusds.keystore.JWKSetAlreadyPresentException;
import com.nimbusds.keystore.JWKSetNotPresentException;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.NoEdDSAKey;
import com.nimbusds.keystore.Option;
import com.nimbusds.keystore.RSAKeyBitSize;
import com.nimbusds.keystore.RevokeAllActiveKeysAsCompromised;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.nimbusds.keystore.util.JWKSetMask;
import com.nimbusds.keystore.util.JWKSetUtils;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The key store REST resource.
 */
@ThreadSafe
@Path("/")
public class KeyStoreWebAPI extends Application {


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The per-tenant key store.
	 */
	private final InfinispanKeyStore keyStore;


	/**
	 * Creates a new per-tenant instance of the key store web API.
	 *
	 * @param servletCtx The injected servlet context.
	 */
	public KeyStoreWebAPI(final @Context ServletContext servletCtx) {

		// Get the tenant resolver
		tenantResolver = (TenantResolver) servletCtx.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);

		// Get the key store instance
		keyStore = (InfinispanKeyStore) servletCtx.getAttribute(Launcher.KEY_STORE_CTX_ATTRIBUTE_NAME);

		// Ensure resolver and key store initialised
		Objects.requireNonNull(tenantResolver);
		// Both lookups run before either check. A missing attribute then fails construction with a
		// NullPointerException, instead of failing later inside a request handler. The key store
		// attribute is set only by Launcher.contextInitialized.
		Objects.requireNonNull(keyStore);
	}



	/**
	 * Registers this resource and the IllegalStateExceptionMapper with the JAX-RS container. A new
	 * set is built on every call, so callers may modify the returned set.
	 */
	@Override
	public Set<Class<?>> getClasses() {

		Set<Class<?>> classes = new HashSet<>();

		// REST endpoints
		classes.add(KeyStoreWebAPI.class);

		// Exception mappers
		classes.add(IllegalStateExceptionMapper.class);

		Loggers.MAIN.debug("[KS2100] Registered the key store endpoint with the JAX-RS container");
		return classes;
	}


	/**
	 * Bad request HTTP response.
	 *
	 * @param e The originating exception. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	private static Response toResponse(final Exception e) {

		// Every client-side failure maps to 400 with the invalid_request code, and the exception
		// message is appended to the description. A null message shows up as "Bad request: null".
		return Response.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(OAuth2Error.INVALID_REQUEST
				.setDescription("Bad request: " + e.getMessage())
				.toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Key store empty HTTP response.
	 *
	 * @return The HTTP response.
	 */
	private static Response noJWKSetResponse() {
		// Uses the same not_found code as noJWKResponse, so clients tell a missing set from a
		// missing key only by the description.
		return Response.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorObject("not_found", "Context has no JWK set", 404).toJSONObject().toJSONString())
			.build();
	}


	/**
	 * No JWK with given key identifier HTTP response.
	 *
	 * @return The HTTP response.
	 */
	private static Response noJWKResponse() {

		return Response.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorObject("not_found", "JWK not found in set", 404).toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Verifies the bearer access token and the key store context
	 * parameter value.
	 *
	 * @param authz      The authorisation header.
	 * @param issuerHdr  The issuer header.
	 * @param tidHdr     The tenant ID header.
	 * @param ctxString  The context string.
	 *
	 * @return The key context and tenant, as a record.
	 */
	private RequestContext checkAccessAndContext(final @Nullable String authz, final @Nullable String issuerHdr, final @Nullable String tidHdr, final @Nullable String ctxString) {

		// Resolve the tenant from the request headers
		TenantContext tenantCtx;
		// Tenant resolution comes first because both the access token check and the key store
		// calls need the tenant context.
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHdr, tidHdr);
		} catch (TenantUnavailableException e) {
			Loggers.KEY_STORE.error("[KS0400] Invalid request: {}", e.getMessage());
			// Throwing, rather than returning, aborts whichever endpoint called this method, with
			// a 400 response.
			throw new WebApplicationException(toResponse(e));
		}

		// Verify the bearer access token
		TenantConfiguration.from(tenantCtx).apiAccessTokenSHA256.validateBearerAccessToken(authz);

		// Reached only when the bearer token check did not throw. The assertion records that a
		// passing check implies a present header, and it is evaluated only when assertions are
		// enabled.
		assert authz != null;

		// Validate context
		com.nimbusds.keystore.Context ctx;
		try {
			// The context is parsed only after the access check. A caller without a valid token
			// therefore never learns whether the context string is well formed.
			ctx = com.nimbusds.keystore.Context.parse(ctxString);
		} catch (ParseException e) {
			throw new WebApplicationException(toResponse(e));
		}

		return new RequestContext(ctx, tenantCtx);
	}


	/**
	 * Builds the key generation options. A null or blank RSA size adds no size option, and an
	 * unparsable size aborts the request with 400. With no flags set the result is an empty set.
	 */
	private Set<Option> parseOptions(final @Nullable String rsaSize, final boolean noEdDSA, final boolean revoke) {

		Set<Option> options = new HashSet<>();
		if (StringUtils.isNotBlank(rsaSize)) {
			try {
				options.add(RSAKeyBitSize.parse(rsaSize));
			} catch (ParseException e) {
				throw new WebApplicationException(toResponse(e));
			}
		}
		if (noEdDSA) {
			options.add(NoEdDSAKey.INSTANCE);
		}
		if (revoke) {
			options.add(RevokeAllActiveKeysAsCompromised.INSTANCE);
		}
		return options;
	}


	/**
	 * Gets the public JWK set for the specified context. Note that
	 * private key parameters are always masked.
	 *
	 * @param authz         The authorisation header.
	 * @param issuerHeader  The issuer header.
	 * @param tidHeader     The tenant ID header.
	 * @param ctxString     The context string.
	 * @param bypassCache   If {@code true} the key store cache will be
	 *                      bypassed.
	 * @param pkcs11Only    If {@code true} only PKCS#11 JWKs will be
	 *                      returned. Otherwise all JWKs are returned.
	 *
	 * @return The public JWK set (in JSON object form) with private
	 *         key parameters masked.
	 */
	@Path("/{ctx}")
	@GET
	@Produces({"application/json"})
	public Response get(final @HeaderParam("Authorization") String authz,
			    final @HeaderParam("Issuer") String issuerHeader,
			    final @HeaderParam("Tenant-ID") String tidHeader,
			    final @PathParam("ctx") String ctxString,
			    final @QueryParam("skip_cache") boolean bypassCache,
			    final @QueryParam("pkcs11_only") boolean pkcs11Only) {

		// Validate first
		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// Get the set
		JWKSet jwkSet = keyStore.peek(requestCtx.ctx(), bypassCache, requestCtx.tenantCtx());

		// A context that has never had a set generated returns 404, not an empty set.
		if (jwkSet == null) {
			return noJWKSetResponse();
		}

		// Keep only the PKCS#11 keys
		if (pkcs11Only) {
			// Filtering happens before masking, so only the remaining keys are serialised.
			jwkSet = JWKSetUtils.pkcs11Only(jwkSet);
		}

		// Hide private key parameters
		Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(jwkSet);

		return Response.status(Response.Status.OK)
			.type("application/json")
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}


	/**
	 * Gets the timestamped history of the public JWK sets for the
	 * specified context. Note that private key parameters are always
	 * masked.
	 *
	 * @param authz         The authorisation header.
	 * @param issuerHeader  The issuer header.
	 * @param tidHeader     The tenant ID header.
	 * @param ctxString     The context string.
	 *
	 * @return The timestamped public JWK sets (as a streamed JSON
	 *         array) with private key parameters masked.
	 */
	@Path("/{ctx}/history")
	@GET
	@Produces({"application/json"})
	public Response getHistory(final @HeaderParam("Authorization") String authz,
				   final @HeaderParam("Issuer") String issuerHeader,
				   final @HeaderParam("Tenant-ID") String tidHeader,
				   final @PathParam("ctx") String ctxString) {

		// Validate first
		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// Stream the response
		StreamingOutput streamer = os -> {

			// This lambda runs after the method has returned and the status line has been sent.
			// Only failures raised before this point, such as the access and context checks, can
			// still change the response status.
			var writer = new JSONArrayWriter<JSONAwareMaskedJWKSet>(new BufferedWriter(new OutputStreamWriter(os)));
			writer.writeStart();
			// Each history entry is written through the callback as it is visited, together with
			// its timestamp. Entries are not collected into a list here.
			keyStore.getHistory(requestCtx.ctx(), (timeStampedContext, jwkSet) ->
				writer.accept(new JSONAwareMaskedJWKSet(jwkSet, timeStampedContext.ts())), requestCtx.tenantCtx());
			writer.writeEnd();
		};

		return Response.ok(streamer).build();
	}


	/**
	 * Generates a JWK set for the specified key store context. Note
	 * that private key parameters are always masked.
	 *
	 * @param authz              The authorisation header.
	 * @param issuerHeader       The issuer header.
	 * @param tidHeader          The tenant ID header.
	 * @param ctxString          The context string.
	 * @param rsaSize            The optional RSA key bit size, empty
	 *                           or {@code null} if unspecified.
	 * @param noEdDSA            If {@code true} no EdDSA key shall be
	 *                           generated.
	 * @param revoke             If {@code true} all active keys in the
	 *                           set, if any, will be revoked as
	 *                           compromised.
	 *
	 * @return The public JWK set (in JSON object form) with private
	 *         key parameters masked.
	 */
	@Path("/{ctx}/generate")
	@POST
	@Consumes({"application/x-www-form-urlencoded"})
	@Produces({"application/json"})
	public Response generate(final @HeaderParam("Authorization") String authz,
				 final @HeaderParam("Issuer") String issuerHeader,
				 final @HeaderParam("Tenant-ID") String tidHeader,
				 final @PathParam("ctx") String ctxString,
				 final @FormParam("rsa") String rsaSize,
				 final @FormParam("no_eddsa") boolean noEdDSA,
				 final @FormParam("revoke_all_active_as_compromised") boolean revoke) {

		// Validate first
		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// Process options
		Set<Option> options = parseOptions(rsaSize, noEdDSA, revoke);

		// Generate JWK set
		JWKSet generatedJWKSet;
		try {
			// StaticJWKSetException and JWKSetAlreadyPresentException both become 400. A second
			// generate for the same context is therefore rejected rather than replacing the set.
			generatedJWKSet = keyStore.generate(requestCtx.ctx(), options, requestCtx.tenantCtx());

		} catch (StaticJWKSetException | JWKSetAlreadyPresentException e) {
			return toResponse(e);
		}

		// Hide private key parameters
		Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(generatedJWKSet);

		// 201 marks the creation of a new set. Rotate answers 200 for an existing one.
		return Response.status(Response.Status.CREATED)
			.type("application/json")
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}


	/**
	 * Rotates the JWK set for the specified key store context. Note
	 * that private key parameters are always masked.
	 *
	 * @param authz              The authorisation header.
	 * @param issuerHeader       The issuer header.
	 * @param tidHeader          The tenant ID header.
	 * @param ctxString          The context string.
	 * @param rsaSize            The optional RSA key bit size, empty
	 *                           or {@code null} if unspecified.
	 * @param noEdDSA            If {@code true} no EdDSA key shall be
	 *                           generated.
	 *
	 * @return The public JWK set (in JSON object form) with private
	 *         key parameters masked.
	 */
	@Path("/{ctx}/rotate")
	@POST
	@Consumes({"application/x-www-form-urlencoded"})
	@Produces({"application/json"})
	public Response rotate(final @HeaderParam("Authorization") String authz,
			       final @HeaderParam("Issuer") String issuerHeader,
			       final @HeaderParam("Tenant-ID") String tidHeader,
			       final @PathParam("ctx") String ctxString,
			       final @FormParam("rsa") String rsaSize,
			       final @FormParam("no_eddsa") boolean noEdDSA) {

		// Validate first
		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// Process options
		Set<Option> options = parseOptions(rsaSize, noEdDSA, false);

		// Rotate JWK set
		JWKSet rotatedInJWKSet;
		// The revoke flag is always false here, so rotation never revokes active keys as
		// compromised. Only generate accepts that option.
		try {
			rotatedInJWKSet = keyStore.rotate(requestCtx.ctx(), options, requestCtx.tenantCtx());

		} catch (StaticJWKSetException | JWKSetNotPresentException | ConcurrentJWKSetModificationException e) {
			// A concurrent modification is reported as 400 and is not retried. The client must
			// repeat the request.
			return toResponse(e);
		}

		// Hide private key parameters
		Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(rotatedInJWKSet);

		return Response.status(Response.Status.OK)
			.type("application/json")
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}


	/**
	 * Deletes the JWK with the specified key identifier.
	 *
	 * @param authz         The bearer access token.
	 * @param issuerHeader  The issuer header.
	 * @param tidHeader     The tenant ID header.
	 * @param ctxString     The context string.
	 * @param kidString     The key identifier.
	 *
	 * @return Empty HTTP 204 response on success.
	 */
	@Path("/{ctx}/{kid}")
	@DELETE
	public Response delete(final @HeaderParam("Authorization") String authz,
			       final @HeaderParam("Issuer") String issuerHeader,
			       final @HeaderParam("Tenant-ID") String tidHeader,
			       final @PathParam("ctx") String ctxString,
			       final @PathParam("kid") String kidString) {

		// Validate first
		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		try {
			// An unknown key identifier becomes 404. State conflicts, such as a key not in the
			// revoked state or a concurrent change, become 400.
			keyStore.remove(requestCtx.ctx(), kidString, requestCtx.tenantCtx());

		} catch (StaticJWKSetException | JWKSetNotPresentException | JWKNotInRevokedStateException | ConcurrentJWKSetModificationException e) {
			return toResponse(e);

		} catch (JWKIDNotFoundException e) {
			return noJWKResponse();
		}

		// Success returns 204 with no body.
		return Response.status(Response.Status.NO_CONTENT)
			.build();
	}
}
