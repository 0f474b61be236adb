package com.nimbusds.keystore.rest;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.keystore.util.JWKSetMask;

import java.time.Instant;
import java.util.Map;

import net.minidev.json.JSONAware;

/**
 * Time-stamped JWK set with masked sensitive material, as a JSON object
 * with the time stamp (in seconds since the epoch) in the {@code ts}
 * member.
 *
 * @param jwkSet The JWK set. Must not be {@code null}.
 * @param ts     The time stamp. Must not be {@code null}.
 */
record JSONAwareMaskedJWKSet(JWKSet jwkSet, Instant ts) implements JSONAware {


	@Override
	public String toJSONString() {

		Map<String,Object> jsonObject = JWKSetMask.maskSensitiveMaterial(jwkSet);
		jsonObject.put("ts", ts.getEpochSecond());
		return JSONObjectUtils.toJSONString(jsonObject);
	}
}
