/*
 * Protostream marshaller for TimeStampedEncryptedJWKSet that stores the whole timestamped value as
 * one string in field 1 of the `TimeStampedEncryptedJWKSet` message.
 * TimeStampedEncryptedJWKSetProtoAdapter converts between that string and the value object.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class TimeStampedEncryptedJWKSetProtoAdapter$___Marshaller_36ef0ca9f6f4de5b13c2c2bb40bb1983fb7ed19efc3f2eb279f7acab3417831a extends GeneratedMarshallerBase implements ProtobufTagMarshaller<TimeStampedEncryptedJWKSet> {

	/**
	 * Holds the string conversion used by both read and write.
	 */
	private final TimeStampedEncryptedJWKSetProtoAdapter adapter = new TimeStampedEncryptedJWKSetProtoAdapter();

	@Override
	public Class<TimeStampedEncryptedJWKSet> getJavaClass() {
		return TimeStampedEncryptedJWKSet.class;
	}

	@Override
	public String getTypeName() {
		// Must match the message name the schema declares for this type, or the marshaller will
		// not line up with its message.
		return "com.nimbusds.protostream.key_store.TimeStampedEncryptedJWKSet";
	}

	@Override
	public TimeStampedEncryptedJWKSet read(ReadContext ctx) throws IOException {
		TagReader reader = ctx.getReader();

		String value = null;

		boolean done = false;
		while (!done) {
			final int tag = reader.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 10 is field number 1 with the length-delimited wire type; if it occurs
				// again, the last string is kept.
				case 10: {
					value = reader.readString();
					break;
				}
				default: {
					// Any other field is skipped so that unknown fields are tolerated; the loop
					// ends if skipField returns false.
					if (!reader.skipField(tag)) {
						done = true;
					}
				}
			}
		}

		// A message without field 1 reaches the adapter as null.
		return adapter.create(value);
	}

	@Override
	public void write(WriteContext ctx, TimeStampedEncryptedJWKSet timeStampedEncryptedJWKSet) throws IOException {
		TagWriter writer = ctx.getWriter();

		TimeStampedEncryptedJWKSet _o = timeStampedEncryptedJWKSet;
		String value = adapter.getValue(_o);
		// Writes nothing when the adapter yields null, so reading it back passes null to the
		// adapter.
		if (value != null) {
			writer.writeString(1, value);
		}
	}
}
