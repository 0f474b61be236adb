// Stand-in for the JOSE library's JWK set: only the members this project calls.
package com.nimbusds.jose.jwk;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public class JWKSet {


	private final List<JWK> keys;


	public JWKSet(final List<JWK> keys) {

		this.keys = List.copyOf(keys);
	}


	// Unmodifiable, in set order.
	public List<JWK> getKeys() {

		return keys;
	}


	// The first key with the ID, null if none.
	public @Nullable JWK getKeyByKeyId(final String kid) {

		for (JWK jwk: keys) {
			if (kid.equals(jwk.getKeyID())) {
				return jwk;
			}
		}
		return null;
	}


	// With publicKeysOnly, private members are dropped and symmetric keys left out.
	public Map<String,Object> toJSONObject(final boolean publicKeysOnly) {

		JSONArray array = new JSONArray();
		for (JWK jwk: keys) {
			Map<String,Object> o = publicKeysOnly ? jwk.toPublicJSONObject() : jwk.toJSONObject();
			if (o != null) {
				array.add(o);
			}
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("keys", array);
		return jsonObject;
	}


	public String toString(final boolean publicKeysOnly) {

		return JSONObjectUtils.toJSONString(toJSONObject(publicKeysOnly));
	}


	// Public keys only.
	@Override
	public String toString() {

		return toString(true);
	}


	public static JWKSet parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}


	public static JWKSet parse(final Map<String,Object> jsonObject)
		throws ParseException {

		List<JWK> keys = new ArrayList<>();
		for (Map<String,Object> o: JSONObjectUtils.getJSONObjectArray(jsonObject, "keys")) {
			keys.add(JWK.parse(o));
		}
		return new JWKSet(keys);
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof JWKSet other && keys.equals(other.keys);
	}


	@Override
	public int hashCode() {

		return keys.hashCode();
	}
}
