/*
 * Protostream marshaller for ContextKey that encodes the key as a single string field (field 1) of
 * the `ContextKey` message. Conversion between the key and that string is delegated to a
 * ContextKeyProtoAdapter.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.keystore.impl.ContextKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class ContextKeyProtoAdapter$___Marshaller_8a8f18dcad33437fede9e8125480f2c5d3bff1333bf3f2cf5a9c3fd6c9824941 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ContextKey> {

	/**
	 * Supplies both directions of the key-to-string conversion for read and write.
	 */
	private final ContextKeyProtoAdapter adapter = new ContextKeyProtoAdapter();

	@Override
	public Class<ContextKey> getJavaClass() {
		return ContextKey.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.key_store.ContextKey";
	}

	@Override
	public ContextKey read(ReadContext ctx) throws IOException {
		TagReader reader = ctx.getReader();

		String value = null;

		boolean done = false;
		while (!done) {
			final int tag = reader.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 10 is field 1 with the length-delimited wire type; if it appears twice, the
				// last value wins.
				case 10: {
					value = reader.readString();
					break;
				}
				// Unknown fields are skipped; the loop stops when skipField reports it cannot
				// continue.
				default: {
					if (!reader.skipField(tag)) {
						done = true;
					}
				}
			}
		}

		// If field 1 never appeared, the adapter receives null.
		return adapter.create(value);
	}

	@Override
	public void write(WriteContext ctx, ContextKey contextKey) throws IOException {
		TagWriter writer = ctx.getWriter();

		ContextKey _o = contextKey;
		String value = adapter.getValue(_o);
		// A null string writes nothing, so reading it back passes null to the adapter.
		if (value != null) {
			writer.writeString(1, value);
		}
	}
}
