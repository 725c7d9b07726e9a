package org.jalrenor.rtfs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * A full sync of repo libs from member A to member B, asked for by A's repository manager: A
 * compares its sorted file list with the one B's service gives, and B's repository manager gets a
 * batch with what it lacks (a, and c with its properties) and the newer b, but nothing for d, which
 * only B has; A's repository manager gets the sync's status. A repo without members is refused.
 */
class FullSyncTest {

    @TempDir
    Path dir;

    @Test
    void sendsTheOtherMemberWhatItLacks() throws Exception {
        try (TwoMembers members = new TwoMembers(dir)) {
            members.createRepo(members.getUrlA(), members.getUrlB());

            HttpResponse<String> response = members.post(members.serviceUrlA, "v1/full-sync", """
                    {"localRepoKey":"libs","targetMemberUrl":""}""");

            assertThat(response.statusCode()).isEqualTo(200);
            await().atMost(Duration.ofSeconds(30)).until(() -> members.standInA.getState().at("/artifactory/received/fullSyncStatuses").size() == 1);
            assertThat(members.standInA.getState().at("/artifactory/received/fullSyncStatuses/0/incremental").asBoolean()).isTrue();
            JsonNode batches = members.standInB.getState().at("/artifactory/received/batches");
            assertThat(batches).hasSize(1);
            Map<String, JsonNode> events = new HashMap<>();
            for (JsonNode internal : batches.get(0).path("internal")) {
                JsonNode event = new ObjectMapper().readTree(internal.asText());
                events.put(event.path("action").asText() + " " + event.path("path").asText(), event);
            }
            assertThat(events).containsOnlyKeys("create a", "update b", "create c");
            assertThat(events.get("create c").path("properties").toString())
                    .isEqualTo("[{\"key\":\"build.name\",\"value\":\"c-build\"},{\"key\":\"build.number\",\"value\":\"7\"}]");

            HttpResponse<String> noMembers = members.post(members.serviceUrlA, "v1/full-sync", """
                    {"localRepoKey":"nothing","targetMemberUrl":""}""");
            assertThat(noMembers.statusCode()).isEqualTo(500);
            assertThat(noMembers.body()).isEqualTo("Failed to get member related to repo:nothing");
        }
    }
}
