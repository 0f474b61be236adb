// Stand-in for jOOQ's SQLDialect: the SQL dialects the transformers know.
package org.jooq;

public enum SQLDialect {
	H2,
	MYSQL,
	POSTGRES_9_5,
	SQLSERVER2016,
	ORACLE18C
}
