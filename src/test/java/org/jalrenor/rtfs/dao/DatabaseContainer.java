package org.jalrenor.rtfs.dao;

import java.sql.SQLException;
import java.util.List;

import lombok.Getter;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import static org.jalrenor.rtfs.dao.DatabaseTestUtils.importSql;
import static org.junit.jupiter.api.extension.ExtensionContext.Namespace.GLOBAL;
import static org.junit.platform.commons.util.StringUtils.isBlank;

/**
 * JUnit extension that loads the schema, once for the whole run, into the test database of the
 * local PostgreSQL server. It points the application's database properties at that database and
 * empties the tables after every test. The database is named by the setting rtfs.test.db.url
 * (system property, or environment variable RTFS_TEST_DB_URL), with rtfs.test.db.username
 * (default postgres) and rtfs.test.db.password (default empty); it must be empty, as the schema
 * script is not repeatable, so .ci/run creates it afresh on each run.
 */
public class DatabaseContainer implements BeforeAllCallback, AfterEachCallback, ExtensionContext.Store.CloseableResource {

    @Getter
    private static DbType dbType;
    @Getter
    private static JdbcHelper jdbcHelper;
    private static TestDataSource testDataSource;
    @Getter
    private static final List<String> TABLES = List.of("configs", "events",
            "events", "events_tmp", "message_blobs", "stream_cursors", "stream_processing_state", "member_state");
    /**
     * This flag is static, so every test class using this extension shares one database. Only the
     * first beforeAll loads the schema.
     */
    private static boolean started = false;

    @Override
    public void beforeAll(ExtensionContext context) {
        if (!started) {
            started = true;
            // The following line registers a callback hook when the root test context is shut down
            context.getRoot().getStore(GLOBAL).put("unique name", this);
            init();
        }
        // This runs for every test class, not only the first, so each class finds the properties
        // set while a single database serves them all.
        configureProperties();
    }

    private void init() {
        dbType = DbType.POSTGRESQL;
        if (isBlank(setting("rtfs.test.db.url", null))) {
            throw new IllegalStateException("Set rtfs.test.db.url or RTFS_TEST_DB_URL to the JDBC URL of an empty test database");
        }
        testDataSource = new TestDataSource(setting("rtfs.test.db.url", null),
                setting("rtfs.test.db.username", "postgres"), setting("rtfs.test.db.password", ""));
        jdbcHelper = new JdbcHelper(testDataSource);
        // The schema is imported once, at the first test class. Later tests rely on these tables
        // already existing.
        importSql(getDbFilesPath(), jdbcHelper);
    }


    private void configureProperties() {
        System.setProperty("jf.rtfs.database.driver", "org.postgresql.Driver");
        System.setProperty("jf.rtfs.database.username", testDataSource.getUsername());
        System.setProperty("jf.rtfs.database.url", testDataSource.getJdbcUrl());
        System.setProperty("jf.rtfs.database.password", testDataSource.getPassword());
        System.setProperty("jf.rtfs.database.type", dbType.name());
    }

    public static String setting(String name, String defaultValue) {
        return System.getProperty(name, System.getenv().getOrDefault(name.toUpperCase().replace('.', '_'), defaultValue));
    }

    private String getDbFilesPath() {
        // Both path segments are dbType's lower-case name, as DBConfigurationInitializer reads it.
        return String.format("/schema/%s/%s.sql", dbType.name().toLowerCase(), dbType.name().toLowerCase());
    }

    /**
     * Called when the root context store closes at the end of the run. Resetting started lets a
     * later run load the schema again.
     */
    @Override
    public void close() {
        started = false;
        clearProps();
        testDataSource.close();
    }

    private void clearProps() {
        System.clearProperty("jf.rtfs.database.driver");
        System.clearProperty("jf.rtfs.database.username");
        System.clearProperty("jf.rtfs.database.url");
        System.clearProperty("jf.rtfs.database.password");
        System.clearProperty("jf.rtfs.database.type");
    }

    @Override
    public void afterEach(ExtensionContext extensionContext) throws SQLException {
        for (String table : TABLES) {
            jdbcHelper.executeUpdate("DELETE FROM " + table);
        }
    }
}
