// Stand-in for the DynamoDB store library's primary key value: a hash key plus an optional range key.
package com.nimbusds.infinispan.persistence.dynamodb;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * DynamoDB primary key value.
 *
 * @param hashKeyValue  The hash key value.
 * @param rangeKeyValue The range key value, {@code null} if none.
 */
public record PrimaryKeyValue(String hashKeyValue, @Nullable String rangeKeyValue) {
}
