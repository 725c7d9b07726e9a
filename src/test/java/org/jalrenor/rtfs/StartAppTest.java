/*
 * Runs the StartApp command line against a MigrationStandInServer seeded with a JSON state, then
 * checks the state the server holds afterwards. The migration tests go through migrate, which
 * writes the seed to a temp file, serves it on a free port, runs the command and returns the
 * resulting state. The last test runs against a port where nothing listens.
 */
package org.jalrenor.rtfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jalrenor.standin.MigrationStandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class StartAppTest {

    /**
     * Both member JSON prefixes are left unclosed, so each seed appends its own fields, such as
     * state and position, and closes the object. The %1$s and %2$s placeholders reuse the same
     * member on both sides.
     */
    private static final String FAR_MEMBER = "{\"remoteUrl\": \"http://far:8082\", \"remoteKey\": \"libs\", \"enabled\": true";
    private static final String NEAR_MEMBER = "{\"remoteUrl\": \"http://near:8082\", \"remoteKey\": \"libs\", \"enabled\": true";

    @TempDir
    Path dir;

    /**
     * Expects exit code 0 even for runs that end with errors, as in the test with unreadable repo
     * configs. Such errors show only in the returned migrationStatus.
     */
    private JsonNode migrate(String seed, String plan) throws IOException {
        // Port 0 lets the server take any free port, which getPort then reads back.
        var standIn = new MigrationStandInServer(0, Files.writeString(dir.resolve("seed.json"), seed));
        standIn.start();
        try {
            String baseUrl = "http://localhost:" + standIn.getPort();
            assertEquals(0, new CommandLine(new StartApp()).execute(baseUrl, plan, "token", "-sr"));
            return standIn.getState();
        } finally {
            // The server is stopped in finally, so it stops even when the exit-code assertion
            // fails.
            standIn.stop();
        }
    }

    @Test
    void rtToRtfsMovesQueuesToTheService() throws IOException {
        // The far member is HEALTHY on the repository manager side. After the run it should be
        // STOPPED there and HEALTHY on the service side, with STOP_QUEUE_SUCCESS as its last
        // phase.
        JsonNode state = migrate("""
                {"artifactory": {"lastId": 120,
                    "repos": [{"repoKey": "libs", "members": [%s, "state": "HEALTHY", "position": 120}]}]},
                 "rtfs": {"lastId": 40}}""".formatted(FAR_MEMBER), "RT_TO_RTFS");
        assertEquals("true", state.at("/rtfsEnabled").asText());
        assertEquals("MIGRATION_COMPLETED", state.at("/migrationStatus").asText());
        assertEquals("STOPPED", state.at("/artifactory/repos/0/members/0/state").asText());
        assertEquals("HEALTHY", state.at("/rtfs/repos/0/members/0/state").asText());
        assertEquals("STOP_QUEUE_SUCCESS", state.at("/migrationVerboseStatus/repoMigrationStatuses/0"
                + "/memberMigrationStatuses/0/lastMigrationPhase").asText());
    }

    @Test
    void rtToRtfsReportsErrorsWhenTheRepoConfigsCannotBeFetched() throws IOException {
        // Here "repos" is an object instead of an array. The run still exits with 0 but ends as
        // MIGRATION_COMPLETED_WITH_ERRORS.
        JsonNode state = migrate("""
                {"artifactory": {"lastId": 120, "repos": {}}, "rtfs": {"lastId": 40}}""", "RT_TO_RTFS");
        assertEquals("MIGRATION_COMPLETED_WITH_ERRORS", state.at("/migrationStatus").asText());
    }

    @Test
    void statefulRerunStopsOnlyTheQueuesThatReachedTheService() throws IOException {
        // far was moved by the earlier run and only its stop is left; near fails now, as the
        // service has no queue for it, so its queue on the repository manager must stay.
        JsonNode state = migrate("""
                {"artifactory": {"lastId": 120,
                    "repos": [{"repoKey": "libs", "members": [%1$s, "state": "STOPPED"}, %2$s, "state": "PENDING_FS"}]}]},
                 "rtfs": {"lastId": 40, "repos": [{"repoKey": "libs", "members": [%1$s, "state": "HEALTHY"}]}]},
                 "migrationVerboseStatus": {"repoMigrationStatuses": [{"repoKey": "libs", "memberMigrationStatuses": [
                    {"memberInfo": %1$s}, "lastMigrationPhase": "RESET_QUEUE_SUCCESS"},
                    {"memberInfo": %2$s}, "lastMigrationPhase": "IMPORT_CONFIG_SUCCESS"}]}]}}
                """.formatted(FAR_MEMBER, NEAR_MEMBER), "RT_TO_RTFS");
        // The near member is index 1 on the repository manager side; it keeps PENDING_FS.
        assertEquals("MIGRATION_COMPLETED_WITH_ERRORS", state.at("/migrationStatus").asText());
        assertEquals("PENDING_FS", state.at("/artifactory/repos/0/members/1/state").asText());
    }

    @Test
    void rtfsToRtMovesQueuesBackAndResetsAMemberWithoutStateAsPending() throws IOException {
        // Starts with rtfsEnabled true. far, HEALTHY at position 40 on the service side, comes
        // back HEALTHY, while near, which has no state there, comes back PENDING_FS. Both end
        // STOPPED on the service side.
        JsonNode state = migrate("""
                {"rtfsEnabled": true,
                 "artifactory": {"lastId": 120,
                    "repos": [{"repoKey": "libs", "members": [%1$s, "state": "STOPPED"}, %2$s, "state": "STOPPED"}]}]},
                 "rtfs": {"lastId": 40,
                    "repos": [{"repoKey": "libs", "members": [%1$s, "state": "HEALTHY", "position": 40}, %2$s}]}]}}
                """.formatted(FAR_MEMBER, NEAR_MEMBER), "RTFS_TO_RT");
        assertEquals("false", state.at("/rtfsEnabled").asText());
        assertEquals("HEALTHY", state.at("/artifactory/repos/0/members/0/state").asText());
        assertEquals("PENDING_FS", state.at("/artifactory/repos/0/members/1/state").asText());
        assertEquals("STOPPED", state.at("/rtfs/repos/0/members/0/state").asText());
        assertEquals("STOPPED", state.at("/rtfs/repos/0/members/1/state").asText());
    }

    @Test
    void failsWhenNoServiceAnswersThePing() throws IOException {
        int port;
        // The socket takes a free port and is closed right away, which leaves a port where nothing
        // listens. The ping then fails, and the command must return a non-zero code.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNotEquals(0, new CommandLine(new StartApp()).execute("http://localhost:" + port, "RT_TO_RTFS", "token"));
    }
}
