package com.nimbusds.keystore.util;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKParameterNames;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Masks the sensitive material of JWK sets.
 */
public final class JWKSetMask {


	/**
	 * The mask for sensitive parameter values.
	 */
	public static final String MASK = "********";


	/**
	 * Masks the values of the private and other sensitive JWK parameters,
	 * those not in {@link JWKParameterNames#PUBLIC}.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @return The JSON object of the JWK set with the sensitive values
	 *         masked.
	 */
	public static Map<String,Object> maskSensitiveMaterial(final JWKSet jwkSet) {

		List<Object> keys = new ArrayList<>();

		for (JWK jwk: jwkSet.getKeys()) {
			Map<String,Object> jsonObject = jwk.toJSONObject();
			jsonObject.replaceAll((name, value) -> JWKParameterNames.PUBLIC.contains(name) ? value : MASK);
			keys.add(jsonObject);
		}

		Map<String,Object> jsonObject = JSONObjectUtils.newJSONObject();
		jsonObject.put("keys", keys);
		return jsonObject;
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKSetMask() {}
}
