package org.jalrenor.rtfs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;

import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.environment.FreshServiceHome;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Between two members, through the start class: A validates a repo with B's, whose answer and
 * metadata negotiate the configuration; A's state list takes the state of B's member from B and
 * still answers once A's members of a repo are all disabled; A's new URL reaches B's JPDs and B's
 * repository manager. The URL change comes last, as it moves A away from where B knows it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ValidationStatesUrlChangeTest {

    private static final String VALIDATION = """
            [{"sourceRepoKey":"apps","repoType":"maven","repoOperation":"create","members":[%s,%s],
              "validationInfo":{"validateAllMembers":true,"failUponError":true},
              "negotiationInfo":{"config":{"baseConfig":{"description":"apps"},"packageConfig":{"snapshotVersionBehavior":"deployer"}},
                "metadataConfig":{"baseConfig":{"info":{"version":1},"configs":{"description":{"defaultValue":""}}},
                  "packageConfig":{"info":{"version":1},"configs":{"snapshotVersionBehavior":{"defaultValue":"unique"}}}}}}]""";
    private static final String MEMBER = """
            {"repoKey":"apps","platformUrl":"%s","enabled":true,"mirrorMode":"bidirectional"}""";
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path dir;
    static TwoMembers members;

    @BeforeAll
    static void start() throws Exception {
        members = new TwoMembers(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        members.close();
    }

    @Test
    @Order(1)
    void validatesAndNegotiatesWithTheOtherMember() throws Exception {
        HttpResponse<String> response = members.post(members.serviceUrlA, "v1/validation/full",
                VALIDATION.formatted(MEMBER.formatted(members.getUrlA()), MEMBER.formatted(members.getUrlB())));

        assertThat(response.statusCode()).isEqualTo(200);
        JsonNode apps = JSON.readTree(response.body()).at("/responseInfoPerRepo/apps");
        assertThat(apps.get("errorInfo").isNull()).isTrue();
        assertThat(apps.at("/federatedResponsePerMember").fieldNames()).toIterable().containsExactly("apps@" + members.getUrlB());
        // B's maven metadata has no "deployer"; the default of A's metadata takes its place.
        assertThat(apps.at("/config/packageConfig/snapshotVersionBehavior").asText()).isEqualTo("unique");
    }

    @Test
    @Order(2)
    void listsTheStatesThatTheMembersHold() throws Exception {
        String jpdOfB = members.serviceA.getBean(RemoteJpdManagementService.class).getJpdConfigByURL(members.getUrlB()).orElseThrow().id();
        addMemberState(members.homeA, jpdOfB, "HEALTHY", true);
        addMemberState(members.homeB, jpdOf(members.getUrlA()), "ERROR_OUT_OF_SYNC", false);

        HttpResponse<String> response = members.get(members.serviceUrlA, "v1/states");

        assertThat(response.statusCode()).isEqualTo(200);
        JsonNode libs = JSON.readTree(response.body()).get("libs");
        assertThat(libs.get("libs@" + members.getUrlB()).get("aggregatedStatus").asText()).isEqualTo("ERROR_OUT_OF_SYNC");
        // A's only member of libs is disabled, so A's own entry has no status.
        assertThat(libs.get("libs@" + members.getUrlA()).get("disabled").asBoolean()).isTrue();
    }

    @Test
    @Order(3)
    void tellsTheOtherMemberOfTheNewUrl() throws Exception {
        String newUrl = members.getUrlA().replace("localhost", "127.0.0.1");
        HttpResponse<String> response = members.post(members.serviceUrlA, "v1/base-url",
                "{\"oldBaseUrl\":\"%s\",\"newBaseUrl\":\"%s\"}".formatted(members.getUrlA(), newUrl));

        assertThat(response.statusCode()).isEqualTo(204);
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                assertThat(members.standInB.getState().at("/artifactory/received/memberUrls/0/newBaseUrl").asText()).isEqualTo(newUrl));
        assertThat(jpdOf(newUrl)).isNotNull();
    }

    /**
     * The id of the JPD that B's service keeps for the platform at url, or null.
     */
    private static String jpdOf(String url) throws Exception {
        JsonNode config = JSON.readTree(dir.resolve("b/var/data/access/platform-config.json").toFile());
        for (JsonNode value : config) {
            JsonNode jpd = JSON.readTree(value.asText());
            if (url.equals(jpd.path("platformUrl").asText(null))) {
                return jpd.get("id").asText();
            }
        }
        return null;
    }

    private static void addMemberState(FreshServiceHome home, String remoteJpdId, String status, boolean disabled) throws SQLException {
        try (Connection connection = home.connect(); PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO member_state (repo_key, tenant_id, remote_jpd_id, remote_repo_key, last_updated, status, disabled) "
                        + "VALUES ('libs', 'rtfs_no_tenant', ?, 'libs', ?, ?, ?)")) {
            insert.setString(1, remoteJpdId);
            insert.setTimestamp(2, Timestamp.from(Instant.now()));
            insert.setString(3, status);
            insert.setBoolean(4, disabled);
            insert.executeUpdate();
        }
    }
}
