/*
 * Supplies the `key-store.proto` schema text from the classpath and registers it, plus marshallers
 * for TID, ContextKey, TimeStampedContextKey and TimeStampedEncryptedJWKSet, with a Protostream
 * SerializationContext. registerSchema is expected to run before registerMarshallers, since each
 * marshaller's type name refers to a message defined in that schema.
 */
package com.nimbusds.keystore.impl.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

public class KeyStoreProtoInitializerImpl implements KeyStoreProtoInitializer {

    @Override
    public String getProtoFileName() {
        // Must match the file name in the resource path below and the `schemaFileName` on
        // KeyStoreProtoInitializer.
        return "key-store.proto";
    }

    @Override
    public String getProtoFile() {
        return ResourceUtils.getResourceAsString(this.getClass(), "/protostream/key-store.proto");
    }

    @Override
    public Reader getProtoFileReader() {
        // Reads the same resource as getProtoFile; both paths must change together.
        return ResourceUtils.getResourceAsReader(this.getClass(), "/protostream/key-store.proto");
    }

    @Override
    public void registerSchema(SerializationContext serCtx) {
        // The schema is registered under getProtoFileName, with its text loaded from the classpath
        // resource.
        serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
    }

    @Override
    public void registerMarshallers(SerializationContext serCtx) {
    		// Each call creates fresh marshaller instances; their type names all use the
    		// `com.nimbusds.protostream.key_store` package.
    		serCtx.registerMarshaller(new TimeStampedEncryptedJWKSetProtoAdapter$___Marshaller_36ef0ca9f6f4de5b13c2c2bb40bb1983fb7ed19efc3f2eb279f7acab3417831a());
    		serCtx.registerMarshaller(new TIDProtoAdapter$___Marshaller_f15cd53d5e6ad3cb5da4c7a6e6db1de4cc29bb42b4972bdea88fc003b754529f());
    		serCtx.registerMarshaller(new ContextKeyProtoAdapter$___Marshaller_8a8f18dcad33437fede9e8125480f2c5d3bff1333bf3f2cf5a9c3fd6c9824941());
    		serCtx.registerMarshaller(new TimeStampedContextKeyProtoAdapter$___Marshaller_c0a8e568ba85b4cc60e264621b405888ba8ea43afb46d2d2383b2fcd9b4c89c1());
    }
}
