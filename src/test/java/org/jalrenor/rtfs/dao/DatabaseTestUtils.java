/*
 * Runs a SQL script from the classpath against the database behind a JdbcHelper, streaming it over
 * the connection that DbUtils.doStreamWithConnection hands in. I/O and SQL errors surface as an
 * unchecked RuntimeException, so callers such as DatabaseContainer.init need not declare them.
 */
package org.jalrenor.rtfs.dao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ResourceUtils;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.util.DbStatementUtils;
import org.jalrenor.storage.util.DbUtils;

@Slf4j
public class DatabaseTestUtils {
    public static void importSql(String resourcePath, JdbcHelper jdbcHelper) {
        try (InputStream resource = ResourceUtils.getResource(resourcePath)) {
            DbUtils.doStreamWithConnection(jdbcHelper, connection -> {
                DbStatementUtils.executeSqlStream(connection, resource);
            });
        } catch (IOException | SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
