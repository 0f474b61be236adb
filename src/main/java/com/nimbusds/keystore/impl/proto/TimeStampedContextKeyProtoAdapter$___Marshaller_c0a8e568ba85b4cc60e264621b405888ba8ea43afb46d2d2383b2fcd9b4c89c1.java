/*
 * Protostream marshaller for TimeStampedContextKey that reads and writes the key as one string in
 * field 1 of the `TimeStampedContextKey` message. TimeStampedContextKeyProtoAdapter performs the
 * conversion in both directions.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.keystore.impl.TimeStampedContextKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class TimeStampedContextKeyProtoAdapter$___Marshaller_c0a8e568ba85b4cc60e264621b405888ba8ea43afb46d2d2383b2fcd9b4c89c1 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<TimeStampedContextKey> {

	/**
	 * Turns the key into the string written by write and rebuilds it in read.
	 */
	private final TimeStampedContextKeyProtoAdapter adapter = new TimeStampedContextKeyProtoAdapter();

	@Override
	public Class<TimeStampedContextKey> getJavaClass() {
		return TimeStampedContextKey.class;
	}

	@Override
	public String getTypeName() {
		// This type name ties the marshaller to the message of the same name in the
		// `key-store.proto` schema.
		return "com.nimbusds.protostream.key_store.TimeStampedContextKey";
	}

	@Override
	public TimeStampedContextKey read(ReadContext ctx) throws IOException {
		TagReader reader = ctx.getReader();

		String value = null;

		boolean done = false;
		while (!done) {
			final int tag = reader.readTag();
			switch (tag) {
				case 0:
					// Tag 0 marks the end of the input, which ends the loop.
					done = true;
					break;
				case 10: {
					// Tag 10 is field 1 as a length-delimited value; a repeated field overwrites
					// the earlier value.
					value = reader.readString();
					break;
				}
				default: {
					// Unknown fields are skipped; a false result from skipField ends reading.
					if (!reader.skipField(tag)) {
						done = true;
					}
				}
			}
		}

		// Passes null to the adapter when the input has no field 1.
		return adapter.create(value);
	}

	@Override
	public void write(WriteContext ctx, TimeStampedContextKey timeStampedContextKey) throws IOException {
		TagWriter writer = ctx.getWriter();

		TimeStampedContextKey _o = timeStampedContextKey;
		String value = adapter.getValue(_o);
		// Field 1 is written only for a non-null string.
		if (value != null) {
			writer.writeString(1, value);
		}
	}
}
