/*
 * Starts the whole application on a fresh service home and a server-chosen port, then posts two
 * batches of artifact events with a token issued for that home. It checks the HTTP answers and the
 * rows left in events and events_tmp. The valid batch goes first, so the two stored rows show that
 * the refused batch added nothing. Last, it waits until the heartbeat scheduler bean has run at
 * least one job.
 */
package org.jalrenor.rtfs.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.rtfs.environment.FreshServiceHome;
import org.jalrenor.standin.IssueToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.Scheduler;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The service as its start class builds it stores the artifact events posted to
 * /rtfs/api/v1/events and shifts them into events at once; a request with an event that lacks its
 * repo key is refused with 400 and stores nothing. By then the heartbeat job has run, its instance
 * taken from the context.
 */
class ArtifactEventsRouteTest {

    /**
     * Two slots: the action, and either a repoKey fragment or an empty string, which leaves
     * repoKey out of repoTenantId.
     */
    private static final String EVENT = """
            {"action":"%s","repoTenantId":{"tenantId":"rtfs_no_tenant"%s},"path":"org/a/a-1.0.jar","blob":"e30="}""";

    @TempDir
    Path home;

    @Test
    void storesArtifactEventsAndShiftsThem() throws Exception {
        try (FreshServiceHome serviceHome = new FreshServiceHome(home)) {
            // Port 0 makes the server pick a free port, which is read back from the web server. It
            // is set after FreshServiceHome because that constructor clears this property.
            System.setProperty("jf.rtfs.http.port", "0");
            try (ConfigurableApplicationContext context = FederationApplication.application().run()) {
                URI events = URI.create("http://localhost:%d/rtfs/api/v1/events".formatted(
                        ((WebServerApplicationContext) context).getWebServer().getPort()));
                String token = IssueToken.issue(home.toString(), "admin", "internal:federated-repo/*:x", 60);

                assertThat(post(events, token, EVENT.formatted("create", ",\"repoKey\":\"libs\""),
                        EVENT.formatted("props", ",\"repoKey\":\"libs\"")).statusCode()).isEqualTo(204);
                // Only the second event lacks repoKey, yet the whole request is refused: the
                // delete with a key never reaches events either.
                HttpResponse<String> refused = post(events, token, EVENT.formatted("delete", ",\"repoKey\":\"libs\""),
                        EVENT.formatted("delete", ""));
                assertThat(refused.statusCode()).isEqualTo(400);
                assertThat(refused.body()).isEqualTo("Mandatory field is missing within the request.");

                try (Connection connection = serviceHome.connect()) {
                    // Ordering by event_id gives insertion order, so create must come before
                    // props.
                    assertThat(rows(connection, "SELECT repo_key, event_type FROM events ORDER BY event_id"))
                            .containsExactly("libs create", "libs props");
                    // An empty events_tmp shows the events were shifted during the request, not
                    // later.
                    assertThat(rows(connection, "SELECT repo_key, event_type FROM events_tmp")).isEmpty();
                }
                Scheduler heartbeatScheduler = context.getBean("heartbeatScheduler", Scheduler.class);
                // Polls the scheduler's count of executed jobs for up to ten seconds; the test
                // fails if no job has run by then.
                await().atMost(Duration.ofSeconds(10))
                        .until(() -> heartbeatScheduler.getMetaData().getNumberOfJobsExecuted() > 0);
            }
        }
    }

    private static HttpResponse<String> post(URI uri, String token, String... events) throws Exception {
        // Wraps the given events in one tenant envelope as a JSON array joined by commas.
        String body = "{\"tenant\":\"rtfs_no_tenant\",\"artifactEvents\":[" + String.join(",", events) + "]}";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                // Only the first two columns are read, joined by a space, for example "libs
                // create".
                rows.add(resultSet.getString(1) + " " + resultSet.getString(2));
            }
        }
        return rows;
    }
}
