package com.nimbusds.keystore.impl.proto;

import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.tenants.manager.TID;

import java.text.ParseException;
import java.util.List;

import net.minidev.json.JSONArray;

/**
 * Protostream adapter for {@link ContextKey}, as the JSON array
 * {@code ["ctx"]}, with the tenant ID appended when set.
 */
public class ContextKeyProtoAdapter {


	/**
	 * Creates a context key from its JSON array string.
	 *
	 * @param value The JSON array string.
	 *
	 * @return The context key.
	 */
	public ContextKey create(final String value) {

		try {
			List<Object> jsonArray = JSONArrayUtils.parse(value);
			return new ContextKey(
				Context.parse((String) jsonArray.get(0)),
				jsonArray.size() > 1 ? new TID((String) jsonArray.get(1)) : null);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid context key: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the JSON array string of a context key.
	 *
	 * @param key The context key.
	 *
	 * @return The JSON array string.
	 */
	public String getValue(final ContextKey key) {

		JSONArray jsonArray = new JSONArray();
		jsonArray.add(key.ctx().toString());
		if (key.tenantID() != null) {
			jsonArray.add(key.tenantID().getValue());
		}
		return jsonArray.toJSONString();
	}
}
