package org.jalrenor.rtfs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A federated repo's creation, handed to member A's service, reaches B's service through B's router
 * with a token exchanged for the master token that A holds, and B's repository manager gets the
 * repo's configuration for its member; a member on a platform that nothing answers comes back as
 * the failure for its URL.
 */
class RepoEventsTest {

    @TempDir
    Path dir;

    @Test
    void sendsRepoEventsToTheOtherMembers() throws Exception {
        try (TwoMembers members = new TwoMembers(dir)) {
            String nowhere = "http://localhost:1";
            HttpResponse<String> response = members.createRepo(members.getUrlA(), members.getUrlB(), nowhere);

            assertThat(response.statusCode()).isEqualTo(200);
            JsonNode failures = new ObjectMapper().readTree(response.body());
            assertThat(failures.fieldNames()).toIterable().containsExactly(nowhere);
            JsonNode received = members.standInB.getState().at("/artifactory/received/repoConfigs");
            assertThat(received).hasSize(1);
            assertThat(received.get(0).path("remoteKey").asText()).isEqualTo("libs");
            assertThat(received.get(0).path("localUrl").asText()).isEqualTo(members.getUrlA());
        }
    }
}
