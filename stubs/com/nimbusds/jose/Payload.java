// Stand-in for the JOSE library's JOSE payload: only the members this project calls.
package com.nimbusds.jose;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

@Immutable
public final class Payload {


	private final Map<String,Object> jsonObject;


	public Payload(final Map<String,Object> jsonObject) {

		this.jsonObject = new JSONObject(jsonObject);
	}


	// A fresh copy of the JSON object.
	public Map<String,Object> toJSONObject() {

		return new JSONObject(jsonObject);
	}


	// The UTF-8 bytes of the JSON object.
	byte[] toBytes() {

		return JSONObjectUtils.toJSONString(jsonObject).getBytes(StandardCharsets.UTF_8);
	}
}
