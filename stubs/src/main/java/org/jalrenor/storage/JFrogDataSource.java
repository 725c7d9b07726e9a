/*
 * Stand-in for the maker's storage library: the data source type that JdbcHelper works on.
 */
package org.jalrenor.storage;

import javax.sql.DataSource;

public interface JFrogDataSource extends DataSource {
}
