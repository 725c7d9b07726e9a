package org.jalrenor.rtfs.workers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Base64;

import org.jalrenor.rtfs.common.rtfs.db.FederatedJdbcHelper;
import org.jalrenor.rtfs.server.TwoMembers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Artifact events that A's repository manager hands to A's service reach B's repository manager as
 * member batches, through B's service: the stream starts at the repo's first event, later events
 * go merged as EventsFilter has it, and A's stream cursor follows what B took. While B's service
 * is stopped the events wait; they arrive once it is back.
 */
class EventStreamsTest {

    private static final String EVENT = """
            {"action":"%s","repoTenantId":{"tenantId":"rtfs_no_tenant","repoKey":"libs"},"path":"%s","blob":"%s"}""";
    private static final String JAR = "org/a/a-1.0.jar";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    @Test
    void streamsArtifactEventsToTheOtherMember() throws Exception {
        try (TwoMembers members = new TwoMembers(dir)) {
            assertThat(members.createRepo(members.getUrlA(), members.getUrlB()).statusCode()).isEqualTo(200);

            postEvents(members, EVENT.formatted("create", JAR, blob("1111")));
            awaitBatches(members, 1);
            postEvents(members, EVENT.formatted("props", JAR, blob("1111")), EVENT.formatted("delete", JAR, blob("1111")),
                    EVENT.formatted("create", JAR, blob("2222")));
            JsonNode merged = awaitBatches(members, 2).get(1).path("internal");
            assertThat(merged).hasSize(1);
            assertThat(MAPPER.readTree(merged.get(0).asText()).path("action").asText()).isEqualTo("create");
            assertThat(members.standInB.getState().at("/artifactory/files/libs").findValuesAsText("actual_sha1")).contains("2222");
            awaitCursor(members, 4);

            members.stopServiceB();
            postEvents(members, EVENT.formatted("create", "org/b/b-1.0.jar", blob("3333")));
            members.startServiceB();
            members.awaitServiceB();
            assertThat(MAPPER.readTree(awaitBatches(members, 3).get(2).at("/internal/0").asText()).path("path").asText())
                    .isEqualTo("org/b/b-1.0.jar");
            awaitCursor(members, 5);
        }
    }

    private static void postEvents(TwoMembers members, String... events) throws Exception {
        assertThat(members.post(members.serviceUrlA, "v1/events", "{\"tenant\":\"rtfs_no_tenant\",\"artifactEvents\":[%s]}"
                .formatted(String.join(",", events))).statusCode()).isEqualTo(204);
    }

    /**
     * What the repository manager tells of a file in an event, as base64 of JSON.
     */
    private static String blob(String sha1) {
        return Base64.getEncoder().encodeToString("{\"length\":1,\"file\":true,\"checksum\":{\"sha1\":\"%s\"}}"
                .formatted(sha1).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonNode awaitBatches(TwoMembers members, int count) {
        await().atMost(Duration.ofSeconds(60)).until(() -> batches(members).size() >= count);
        assertThat(batches(members)).hasSize(count);
        return batches(members);
    }

    private static JsonNode batches(TwoMembers members) {
        return members.standInB.getState().at("/artifactory/received/batches");
    }

    /**
     * A's cursor of the stream to B: the last event that B took.
     */
    private static void awaitCursor(TwoMembers members, long eventId) {
        await().atMost(Duration.ofSeconds(10)).until(() -> cursor(members) == eventId);
    }

    private static long cursor(TwoMembers members) throws Exception {
        try (ResultSet cursor = members.serviceA.getBean(FederatedJdbcHelper.class)
                .executeSelect("SELECT last_processed_event_id FROM stream_cursors")) {
            assertThat(cursor.next()).isTrue();
            return cursor.getLong(1);
        }
    }
}
