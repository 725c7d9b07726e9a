/*
 * Sets up a throwaway service home for tests. The constructor saves and clears the listed system
 * properties, points jf.product.home at the given folder, creates a uniquely named database on the
 * test server, and writes a copy of the classpath system.yaml whose first url line names that
 * database. Tests reach the database through connect(). close() puts each saved property back and
 * drops the database, so each instance is closed once, through try-with-resources or an after-each
 * hook.
 */
package org.jalrenor.rtfs.environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jalrenor.rtfs.dao.DatabaseContainer;

/**
 * A service home holding the shipped system.yaml, pointed at a fresh database of the test server
 * (DatabaseContainer's settings). The jf.* properties that other tests leave set would override
 * the file, so they are cleared; close() puts them back and drops the database.
 */
public class FreshServiceHome implements AutoCloseable {

    /**
     * Only these properties are saved and restored; any other property a test sets survives
     * close().
     */
    private static final List<String> PROPERTIES = List.of("jf.product.home", "jf.rtfs.http.port", "jf.shared.jfrogUrl",
            "jf.rtfs.database.type", "jf.rtfs.database.driver", "jf.rtfs.database.url", "jf.rtfs.database.username", "jf.rtfs.database.password");

    private final Map<String, String> savedProperties = new HashMap<>();
    private final String serverUrl = DatabaseContainer.setting("rtfs.test.db.url", null);
    /**
     * A UUID without hyphens leaves only letters, digits and underscores, so the name can go into
     * SQL unquoted and never clashes with another instance's database.
     */
    private final String database = "rtfs_home_" + UUID.randomUUID().toString().replace("-", "");

    public FreshServiceHome(Path home) throws IOException, SQLException {
        // clearProperty returns the previous value or null, and null is stored as well, so close()
        // knows to clear rather than set.
        PROPERTIES.forEach(name -> savedProperties.put(name, System.clearProperty(name)));
        System.setProperty("jf.product.home", home.toString());
        execute("CREATE DATABASE " + database);
        Path systemYaml = home.resolve("var/etc/system.yaml");
        Files.createDirectories(systemYaml.getParent());
        try (InputStream shipped = getClass().getResourceAsStream("/system.yaml")) {
            String yaml = new String(shipped.readAllBytes(), StandardCharsets.UTF_8);
            // Only the first "url: " line is rewritten, up to its end, because '.' does not match
            // a newline.
            Files.writeString(systemYaml, yaml.replaceFirst("url: .*", "url: " + getDatabaseUrl()));
        }
    }

    public String getDatabaseUrl() {
        return serverUrl.replaceFirst("^(jdbc:postgresql://[^/]*/)[^?]*", "$1" + database);
    }

    public Connection connect() throws SQLException {
        return connect(getDatabaseUrl());
    }

    @Override
    public void close() throws SQLException {
        savedProperties.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
        // FORCE lets PostgreSQL drop the database even while connections the test left open are
        // still attached.
        execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
    }

    private void execute(String sql) throws SQLException {
        // CREATE and DROP run on the server URL's own database, since PostgreSQL cannot drop the
        // database a session is connected to.
        try (Connection connection = connect(serverUrl)) {
            connection.createStatement().execute(sql);
        }
    }

    private static Connection connect(String url) throws SQLException {
        return DriverManager.getConnection(url, DatabaseContainer.setting("rtfs.test.db.username", "postgres"),
                DatabaseContainer.setting("rtfs.test.db.password", ""));
    }
}
