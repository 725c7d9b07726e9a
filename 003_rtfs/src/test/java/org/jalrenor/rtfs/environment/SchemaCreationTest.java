package org.jalrenor.rtfs.environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The shipped system.yaml, pointed at a fresh database of the test server (setting
 * rtfs.test.db.url or RTFS_TEST_DB_URL), makes the provider create the schema when Spring starts
 * it; a second start leaves the schema, and the service id written with it, as they are.
 */
class SchemaCreationTest {

    private static final List<String> PROPERTIES = List.of("jf.product.home", "jf.rtfs.database.type",
            "jf.rtfs.database.driver", "jf.rtfs.database.url", "jf.rtfs.database.username", "jf.rtfs.database.password");

    private final Map<String, String> savedProperties = new HashMap<>();
    private final String serverUrl = System.getProperty("rtfs.test.db.url", System.getenv("RTFS_TEST_DB_URL"));
    private final String database = "rtfs_schema_" + UUID.randomUUID().toString().replace("-", "");

    @TempDir
    Path home;

    @BeforeEach
    void freshDatabaseAndHome() throws SQLException, IOException {
        // Other tests leave these set, and they would override the system.yaml written here.
        PROPERTIES.forEach(name -> savedProperties.put(name, System.clearProperty(name)));
        System.setProperty("jf.product.home", home.toString());
        execute("CREATE DATABASE " + database);
        Path systemYaml = home.resolve("var/etc/system.yaml");
        Files.createDirectories(systemYaml.getParent());
        try (InputStream shipped = getClass().getResourceAsStream("/system.yaml")) {
            String yaml = new String(shipped.readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(systemYaml, yaml.replaceFirst("url: .*", "url: " + databaseUrl()));
        }
    }

    @AfterEach
    void dropDatabase() throws SQLException {
        savedProperties.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
        execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
    }

    @Test
    void createsSchemaOnFirstStartOnly() throws SQLException {
        String serviceId = startProvider();
        assertThat(serviceId).startsWith("jfrtfs@");
        assertThat(tables()).containsExactlyInAnyOrder("configs", "message_blobs", "events", "events_tmp",
                "stream_cursors", "stream_processing_state", "member_state");

        assertThat(startProvider()).isEqualTo(serviceId);
    }

    /**
     * Starts and stops a provider as the service's Spring context does, and returns the service id
     * it finds in the database.
     */
    private String startProvider() throws SQLException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(AppConfigurationProvider.class);
            context.refresh();
            try (Connection connection = context.getBean(AppConfigurationProvider.class).getDataSource().getConnection();
                 ResultSet resultSet = connection.createStatement().executeQuery("SELECT value FROM configs WHERE key = 'service.id'")) {
                assertThat(resultSet.next()).isTrue();
                return resultSet.getString(1);
            }
        }
    }

    private List<String> tables() throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(databaseUrl(), "postgres", "");
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'")) {
            while (resultSet.next()) {
                tables.add(resultSet.getString(1));
            }
        }
        return tables;
    }

    private String databaseUrl() {
        return serverUrl.replaceFirst("^(jdbc:postgresql://[^/]*/)[^?]*", "$1" + database);
    }

    private void execute(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(serverUrl, "postgres", "")) {
            connection.createStatement().execute(sql);
        }
    }
}
