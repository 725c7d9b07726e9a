package org.jalrenor.rtfs.environment;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

    @TempDir
    Path home;

    private FreshServiceHome serviceHome;

    @BeforeEach
    void freshDatabaseAndHome() throws SQLException, IOException {
        serviceHome = new FreshServiceHome(home);
    }

    @AfterEach
    void dropDatabase() throws SQLException {
        serviceHome.close();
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
        try (Connection connection = serviceHome.connect();
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'")) {
            while (resultSet.next()) {
                tables.add(resultSet.getString(1));
            }
        }
        return tables;
    }
}
