// Stand-in for the JOSE library's PKCS#11 configuration: only the members this project calls.
package com.nimbusds.jose.jwk.loader;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public final class PKCS11Configuration {


	// The prefix of the legacy settings.
	private static final String DEFAULT_PREFIX = "pkcs11.";


	private final boolean enabled;


	private final @Nullable String configFile;


	private final char @Nullable [] password;


	private final Set<String> keyIDs;


	// Settings under the prefix: enabled, configFile, password, keyIDs; system properties of the same names may override.
	public PKCS11Configuration(final String prefix, final Properties props, final boolean sysPropOverride) {

		String enabledValue = get(prefix + "enabled", props, sysPropOverride);
		if (enabledValue == null || enabledValue.isBlank() || enabledValue.trim().equalsIgnoreCase("false")) {
			enabled = false;
		} else if (enabledValue.trim().equalsIgnoreCase("true")) {
			enabled = true;
		} else {
			throw new IllegalArgumentException("Invalid boolean " + prefix + "enabled: " + enabledValue);
		}

		String file = get(prefix + "configFile", props, sysPropOverride);
		configFile = file != null && ! file.isBlank() ? file.trim() : null;

		String pin = get(prefix + "password", props, sysPropOverride);
		password = pin != null && ! pin.isEmpty() ? pin.toCharArray() : null;

		String ids = get(prefix + "keyIDs", props, sysPropOverride);
		Set<String> idSet = new LinkedHashSet<>();
		if (ids != null) {
			Arrays.stream(ids.split("[,\\s]+")).filter(id -> ! id.isEmpty()).forEach(idSet::add);
		}
		keyIDs = Collections.unmodifiableSet(idSet);
	}


	// With the legacy prefix "pkcs11.".
	public PKCS11Configuration(final Properties props, final boolean sysPropOverride) {

		this(DEFAULT_PREFIX, props, sysPropOverride);
	}


	private static @Nullable String get(final String name, final Properties props, final boolean sysPropOverride) {

		String sysValue = sysPropOverride ? System.getProperty(name) : null;
		return sysValue != null ? sysValue : props.getProperty(name);
	}


	public boolean isPKCS11Enabled() {

		return enabled;
	}


	// The SunPKCS11 configuration file path, null if not set.
	public @Nullable String getPKCS11ConfigurationFile() {

		return configFile;
	}


	public boolean hasPKCS11KeyStorePassword() {

		return password != null;
	}


	// The PIN, null if not set.
	public char @Nullable [] getPKCS11KeyStorePassword() {

		return password != null ? password.clone() : null;
	}


	// The IDs (aliases) of the keys to load, empty for all.
	public Set<String> getPKCS11KeyIDs() {

		return keyIDs;
	}
}
