// Stand-in for the JOSE library's JWE encryption output: only the members this project calls.
package com.nimbusds.jose;

import com.nimbusds.jose.util.Base64URL;

// The output of a content encryption: initialisation vector, cipher text and authentication tag.
public record JWECryptoParts(Base64URL initializationVector, Base64URL cipherText, Base64URL authenticationTag) {}
