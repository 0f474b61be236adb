// Stand-in for the SQL store library's field conversions.
package com.nimbusds.infinispan.persistence.sql.transformers;

import java.sql.Timestamp;
import java.time.Instant;

public final class SQLFieldTransformer {

	public static Timestamp toTimestamp(final Instant instant) {
		return Timestamp.from(instant);
	}

	public static Instant parseInstant(final Timestamp timestamp) {
		return timestamp.toInstant();
	}
}
