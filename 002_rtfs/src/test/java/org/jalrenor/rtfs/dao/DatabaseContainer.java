package org.jalrenor.rtfs.dao;

import java.sql.SQLException;
import java.util.List;

import lombok.Getter;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.testcontainers.containers.JdbcDatabaseContainer;
import org.testcontainers.containers.PostgreSQLContainer;

import static org.jalrenor.rtfs.dao.DatabaseTestUtils.importSql;
import static org.junit.jupiter.api.extension.ExtensionContext.Namespace.GLOBAL;
import static org.junit.platform.commons.util.StringUtils.isBlank;

/**
 * JUnit extension that starts one PostgreSQL container for the whole run and loads the schema into
 * it. It points the application's database properties at the container and empties the tables
 * after every test.
 */
public class DatabaseContainer implements BeforeAllCallback, AfterEachCallback, ExtensionContext.Store.CloseableResource {

    @Getter
    private static DbType dbType;
    private static final String DEFAULT_PSQL_VERSION = "postgres:13.4";
    @Getter
    private static JdbcHelper jdbcHelper;
    @Getter
    private static JdbcDatabaseContainer testDbManager;
    @Getter
    private static final List<String> TABLES = List.of("configs", "events",
            "events", "events_tmp", "message_blobs", "stream_cursors", "stream_processing_state", "member_state");
    /**
     * This flag is static, so every test class using this extension shares one container. Only the
     * first beforeAll starts it.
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
        // set while a single container serves them all.
        configureProperties();
    }

    private void init() {
        dbType = DbType.POSTGRESQL;
        // The postgresVersion environment variable can override the image. A blank or unset value
        // falls back to DEFAULT_PSQL_VERSION.
        String passedVersion = System.getenv("postgresVersion");
        testDbManager = new PostgreSQLContainer<>(isBlank(passedVersion) ? DEFAULT_PSQL_VERSION : passedVersion);
        testDbManager.start();
        jdbcHelper = new JdbcHelper(new TestDataSource(testDbManager));
        // The schema is imported once, right after start. Later tests rely on these tables already
        // existing.
        importSql(getDbFilesPath(), jdbcHelper);
    }


    private void configureProperties() {
        System.setProperty("jf.rtfs.database.driver", "org.postgresql.Driver");
        System.setProperty("jf.rtfs.database.username", testDbManager.getUsername());
        System.setProperty("jf.rtfs.database.url", testDbManager.getJdbcUrl());
        System.setProperty("jf.rtfs.database.password", testDbManager.getPassword());
        System.setProperty("jf.rtfs.database.type", dbType.name());
    }

    private String getDbFilesPath() {
        // Both path segments are dbType's string form, so the script lives in a folder named after
        // the database type.
        return String.format("/schema/%s/%s.sql", dbType, dbType);
    }

    /**
     * Called when the root context store closes at the end of the run. Resetting started lets a
     * later run start a fresh container.
     */
    @Override
    public void close() {
        started = false;
        clearProps();
        testDbManager.stop();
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
