/*
 * Protostream marshaller for TID that stores the tenant ID as one string in field 1 of the `TID`
 * message. TIDProtoAdapter turns a TID into that string and back.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.tenants.manager.TID;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class TIDProtoAdapter$___Marshaller_f15cd53d5e6ad3cb5da4c7a6e6db1de4cc29bb42b4972bdea88fc003b754529f extends GeneratedMarshallerBase implements ProtobufTagMarshaller<TID> {

	/**
	 * Each marshaller instance keeps its own adapter for both reads and writes.
	 */
	private final TIDProtoAdapter adapter = new TIDProtoAdapter();

	@Override
	public Class<TID> getJavaClass() {
		return TID.class;
	}

	@Override
	public String getTypeName() {
		// Must name a message in the registered `key-store.proto` schema.
		return "com.nimbusds.protostream.key_store.TID";
	}

	@Override
	public TID read(ReadContext ctx) throws IOException {
		TagReader reader = ctx.getReader();

		String value = null;

		boolean done = false;
		while (!done) {
			final int tag = reader.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 10 equals field number 1 shifted left by three, plus wire type 2 for a
				// string.
				case 10: {
					value = reader.readString();
					break;
				}
				default: {
					// Any other tag is skipped, so unknown fields do not break reading.
					if (!reader.skipField(tag)) {
						done = true;
					}
				}
			}
		}

		return adapter.create(value);
	}

	@Override
	public void write(WriteContext ctx, TID tID) throws IOException {
		TagWriter writer = ctx.getWriter();

		TID _o = tID;
		String value = adapter.getValue(_o);
		// A null string omits the field, and a later read then hands null to the adapter.
		if (value != null) {
			writer.writeString(1, value);
		}
	}
}
