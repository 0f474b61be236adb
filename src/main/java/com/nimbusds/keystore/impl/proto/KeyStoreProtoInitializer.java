package com.nimbusds.keystore.impl.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

/**
 * Protostream local initializer.
 */
@AutoProtoSchemaBuilder(
	schemaFileName = "key-store.proto",
	schemaFilePath = "/protostream",
	schemaPackageName = "com.nimbusds.protostream.key_store",
	includeClasses = {
		
		// TenantID marshaller
		TIDProtoAdapter.class,
		
		// ContextKey marshaller
		ContextKeyProtoAdapter.class,
		
		// TimeStampedContextKey marshaller
		TimeStampedContextKeyProtoAdapter.class,
		
		// TimeStampedEncryptedJWKSet marshaller
		TimeStampedEncryptedJWKSetProtoAdapter.class
	}
)
public interface KeyStoreProtoInitializer extends GeneratedSchema {
}
