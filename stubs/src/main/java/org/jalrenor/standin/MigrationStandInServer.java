/*
 * Stand-in for the two host servers that the migration tool (org.jalrenor.rtfs.StartApp) calls:
 * the repository manager's federation API under <base>/artifactory/api/federation, and the
 * federation service's migration API under <base>/rtfs. It answers only the calls the tool makes.
 *
 * Its state is one JSON tree, read from the seed file named on the command line and changed by the
 * requests it receives:
 *   {"rtfsEnabled": false, "migrationStatus": null, "migrationVerboseStatus": null,
 *    "artifactory": {"lastId": 120, "repos": [{"repoKey": "libs", "version": 1, "enabled": true,
 *        "members": [{"remoteUrl": "http://far:8082/artifactory", "remoteKey": "libs",
 *                     "mode": "bidirectional", "enabled": true, "state": "HEALTHY", "position": 120}]}]},
 *    "rtfs": {"lastId": 40, "repos": [ same form ]}}
 * A member's "position" is the last event id its queue has sent, so remaining = last id - position.
 *
 * Run: java -Dstandin.port=8082 -cp <classpath> org.jalrenor.standin.MigrationStandInServer \
 *          stubs/migration-seed.json
 * (standin.port defaults to 8082; the state is printed when the process stops.)
 */
package org.jalrenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MigrationStandInServer {

    /**
     * The inverse of the tool's MigrationBase.getStatusFromState: the status sent to queue/status
     * gives the member's queue state on the service.
     */
    private static final Map<String, String> STATE_OF_STATUS = Map.of("HEALTHY", "HEALTHY",
            "PENDING_FS", "PENDING_FS", "IMPORT_IN_PROGRESS", "STOPPED", "ERROR_GENERIC", "ERROR");

    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectNode state;
    private final HttpServer server;

    public MigrationStandInServer(int port, Path seedFile) throws IOException {
        state = (ObjectNode) mapper.readTree(seedFile.toFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/artifactory/api/federation", exchange -> handle(exchange, "artifactory"));
        server.createContext("/rtfs", exchange -> handle(exchange, "rtfs"));
    }

    public static void main(String[] args) throws IOException {
        var standIn = new MigrationStandInServer(Integer.getInteger("standin.port", 8082), Path.of(args[0]));
        standIn.start();
        log.info("Stand-in listening on http://localhost:{}", standIn.getPort());
        // The state the calls left is printed when the process is stopped (Ctrl+C or kill).
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> log.info("State: {}", standIn.getState().toPrettyString())));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized JsonNode getState() {
        return state.deepCopy();
    }

    private void handle(HttpExchange exchange, String side) throws IOException {
        String call = "%s %s %s".formatted(side, exchange.getRequestMethod(),
                exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()));
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JsonNode answer = null;
        try {
            synchronized (this) {
                JsonNode body = request.length == 0 ? null : mapper.readTree(request);
                answer = answer(call, state.withObject("/" + side), query(exchange), body);
            }
            status = switch (call) {
                case "artifactory PUT /rtfs", "artifactory PUT /migration",
                     "artifactory PUT /migration/status/verbose" -> 201;
                case "artifactory POST /queue/reset", "artifactory PUT /queue/stop", "rtfs PUT /queue/stop" -> 202;
                default -> 200;
            };
        } catch (NoSuchElementException e) {
            status = 404;
        } catch (RuntimeException e) {
            log.warn("Bad request {}", call, e);
            status = 400;
        }
        log.info("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), status);
        byte[] response = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    /**
     * Carries out one call on the state and gives the answer's body, or null for none.
     */
    private JsonNode answer(String call, ObjectNode host, Map<String, String> query, JsonNode body) {
        switch (call) {
            case "rtfs POST /ping":
                return null;
            case "artifactory PUT /rtfs":
                state.put("rtfsEnabled", Boolean.parseBoolean(query.get("enable")));
                return null;
            case "artifactory PUT /migration":
                state.put("migrationStatus", query.get("status"));
                return null;
            case "artifactory GET /migration/status/verbose":
                return state.has("migrationVerboseStatus")
                        ? state.get("migrationVerboseStatus") : NullNode.getInstance();
            case "artifactory PUT /migration/status/verbose":
                state.set("migrationVerboseStatus", body);
                return null;
            case "artifactory GET /federatedRepoConfigInfo":
                ArrayNode configs = host.withArray("repos").deepCopy();
                configs.forEach(config -> config.path("members")
                        .forEach(member -> ((ObjectNode) member).remove(List.of("position", "resetTime"))));
                return configs;
            case "artifactory GET /lastIdInSystem", "rtfs GET /lastIdInSystem":
                return host.get("lastId");
            case "artifactory POST /queue/remaining", "rtfs POST /queue/remaining":
                ObjectNode queue = member(host, body.path("repoKey").asText(), body.path("remoteUrl").asText(),
                        body.path("remoteRepoKey").asText());
                return mapper.getNodeFactory().numberNode(
                        Math.max(0, body.path("eventId").asLong() - queue.path("position").asLong()));
            case "artifactory PUT /queue/stop", "rtfs PUT /queue/stop":
                member(host, query.get("source_key"), query.get("remote_member"), query.get("remote_member_key"))
                        .put("state", "STOPPED");
                return null;
            case "artifactory POST /queue/reset":
                member(host, body.path("repoKey").asText(), body.path("remoteUrl").asText(),
                        body.path("remoteRepoKey").asText())
                        .put("resetTime", Long.parseLong(query.get("time")))
                        .set("state", body.get("state"));
                return null;
            case "rtfs POST /import/config":
                for (JsonNode config : body) {
                    ObjectNode imported = config.deepCopy();
                    // An imported member has no queue on the service until queue/status starts one.
                    imported.path("members").forEach(member -> ((ObjectNode) member).remove("state"));
                    ArrayNode repos = host.withArray("repos");
                    repos.removeIf(repo -> repo.path("repoKey").equals(config.path("repoKey")));
                    repos.add(imported);
                }
                return null;
            case "rtfs POST /queue/statuses":
                for (JsonNode config : body) {
                    for (JsonNode member : config.path("members")) {
                        ObjectNode stored = find(host, config.path("repoKey").asText(),
                                member.path("remoteUrl").asText(), member.path("remoteKey").asText());
                        ((ObjectNode) member).set("state", stored == null ? null : stored.get("state"));
                    }
                }
                return body;
            case "rtfs PUT /queue/status":
                member(host, query.get("repoKey"), query.get("remoteUrl"), query.get("remoteKey"))
                        .put("state", STATE_OF_STATUS.get(query.get("status")))
                        // A queue starts at the service's last event, with nothing left to send.
                        .set("position", host.get("lastId"));
                return null;
            default:
                throw new NoSuchElementException(call);
        }
    }

    private static ObjectNode find(ObjectNode host, String repoKey, String remoteUrl, String remoteKey) {
        for (JsonNode repo : host.withArray("repos")) {
            for (JsonNode member : repo.path("members")) {
                if (repo.path("repoKey").asText().equals(repoKey) && member.path("remoteUrl").asText().equals(remoteUrl)
                        && member.path("remoteKey").asText().equals(remoteKey)) {
                    return (ObjectNode) member;
                }
            }
        }
        return null;
    }

    private static ObjectNode member(ObjectNode host, String repoKey, String remoteUrl, String remoteKey) {
        ObjectNode member = find(host, repoKey, remoteUrl, remoteKey);
        if (member == null) {
            throw new NoSuchElementException("No member %s/%s in repo %s".formatted(remoteUrl, remoteKey, repoKey));
        }
        return member;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }
}
