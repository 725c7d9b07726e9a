package org.jalrenor.rtfs.server;

import com.jalrenor.sysconf.SysConfig;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.common.ServiceId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The service as its start class builds it, with the shipped system.yaml on a fresh database of
 * the test server (setting rtfs.test.db.url or RTFS_TEST_DB_URL) and a free port, answers under
 * /rtfs/api only to a caller with a valid token: there is no resource, so that caller gets 404.
 */
class FederationApplicationTest {

    private static final List<String> PROPERTIES = List.of("jf.product.home", "jf.rtfs.http.port", "jf.rtfs.database.type",
            "jf.rtfs.database.driver", "jf.rtfs.database.url", "jf.rtfs.database.username", "jf.rtfs.database.password");

    private final String serverUrl = System.getProperty("rtfs.test.db.url", System.getenv("RTFS_TEST_DB_URL"));
    private final String database = "rtfs_start_" + UUID.randomUUID().toString().replace("-", "");

    @TempDir
    Path home;

    @Test
    void servesApiBehindTokenFilter() throws Exception {
        Map<String, String> savedProperties = new HashMap<>();
        PROPERTIES.forEach(name -> savedProperties.put(name, System.clearProperty(name)));
        System.setProperty("jf.product.home", home.toString());
        System.setProperty("jf.rtfs.http.port", "0");
        System.setProperty("jf.rtfs.database.url", serverUrl.replaceFirst("^(jdbc:postgresql://[^/]*/)[^?]*", "$1" + database));
        Files.createDirectories(home.resolve("var/etc"));
        try (InputStream shipped = getClass().getResourceAsStream("/system.yaml")) {
            Files.copy(shipped, home.resolve("var/etc/system.yaml"));
        }
        execute("CREATE DATABASE " + database);
        try (ConfigurableApplicationContext context = FederationApplication.application().run()) {
            URI api = URI.create("http://localhost:%d/rtfs/api/anything".formatted(
                    ((WebServerApplicationContext) context).getWebServer().getPort()));

            assertThat(status(api, null)).isEqualTo(401);
            assertThat(status(api, "Bearer not-a-token")).isEqualTo(401);
            assertThat(status(api, "Bearer " + issueToken())).isEqualTo(404);
        } finally {
            savedProperties.forEach((name, value) -> {
                if (value == null) {
                    System.clearProperty(name);
                } else {
                    System.setProperty(name, value);
                }
            });
            execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
    }

    /**
     * A token as the stand-in token command issues it, signed with the configured join key.
     */
    private String issueToken() {
        AccessClient access = AccessClientBuilder.newBuilder().serviceId(ServiceId.generateUniqueId("jfac")).create();
        access.registry().join(new SysConfig.Builder().withHome(home.toString()).build().helper().getJoinKey().orElseThrow());
        return access.token().create(TokenRequest.builder().username("admin").scopes(List.of("internal:federated-repo/*:x"))
                .audience("jfrtfs@*").expiresIn(60).build()).getTokenValue();
    }

    private static int status(URI uri, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private void execute(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(serverUrl, "postgres", "")) {
            connection.createStatement().execute(sql);
        }
    }
}
