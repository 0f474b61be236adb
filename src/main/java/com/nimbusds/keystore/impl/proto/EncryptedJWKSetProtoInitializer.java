/*
 * Registers the key store history proto schema with a Protostream serialization context and
 * marshals each EncryptedJWKSet as one string field holding its JSON object. The schema is loaded
 * from a classpath resource, and this same instance is registered as the marshaller, so write and
 * read must agree on field 1.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.keystore.impl.EncryptedJWKSet;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.impl.ResourceUtils;

/**
 * Registers key-store-history.proto and the marshaller of the
 * {@link EncryptedJWKSet} values in the key store history, as their JSON
 * string in field 1.
 */
public class EncryptedJWKSetProtoInitializer implements GeneratedSchema, ProtobufTagMarshaller<EncryptedJWKSet> {


	@Override
	public String getProtoFileName() {
		return "key-store-history.proto";
	}


	@Override
	public String getProtoFile() {
		return ResourceUtils.getResourceAsString(getClass(), "/protostream/key-store-history.proto");
	}


	@Override
	public Reader getProtoFileReader() {
		return ResourceUtils.getResourceAsReader(getClass(), "/protostream/key-store-history.proto");
	}


	@Override
	public void registerSchema(final SerializationContext serCtx) {
		// The schema text is registered under its file name, so the type name returned below must
		// match a message declared in that file.
		serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}


	@Override
	public void registerMarshallers(final SerializationContext serCtx) {
		serCtx.registerMarshaller(this);
	}


	@Override
	public Class<EncryptedJWKSet> getJavaClass() {
		return EncryptedJWKSet.class;
	}


	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.key_store.EncryptedJWKSet";
	}


	@Override
	public EncryptedJWKSet read(final ReadContext ctx)
		throws IOException {

		TagReader reader = ctx.getReader();
		String value = null;
		for (int tag = reader.readTag(); tag != 0; tag = reader.readTag()) {
			// Tag 10 is field 1 with wire type 2, length-delimited: (1 << 3) | 2 = 10.
			if (tag == 10) {
				value = reader.readString();
			} else if (! reader.skipField(tag)) {
				// Unknown fields are skipped; skipField returning false ends the message.
				break;
			}
		}

		try {
			return EncryptedJWKSet.parse(value);
		} catch (ParseException e) {
			// Wrapped so that parse failures fit the IOException that read declares.
			throw new IOException("Invalid encrypted JWK set: " + e.getMessage(), e);
		}
	}


	@Override
	public void write(final WriteContext ctx, final EncryptedJWKSet encryptedJWKSet)
		throws IOException {

		// Written as field 1, which read matches as tag 10.
		ctx.getWriter().writeString(1, encryptedJWKSet.toString());
	}
}
