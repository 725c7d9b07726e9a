/*
 * Stand-in for the host servers around the federation service:
 * - for the migration tool (org.jalrenor.rtfs.StartApp): the repository manager's federation API
 *   under <base>/artifactory/api/federation, and the federation service's migration API under
 *   <base>/rtfs;
 * - for the federation service: the same repository manager API, answering the calls of its
 *   ArtifactoryBridgeImpl (POST <base>/artifactory/api/federation/<operation>), and the platform's
 *   router, which hands <base>/artifactory/service/rtfs/** to the service's /rtfs/api/** (setting
 *   standin.service, default http://localhost:8085).
 * It answers only the calls these make.
 *
 * Its state is one JSON tree, read from the seed file named on the command line and changed by the
 * requests it receives:
 *   {"rtfsEnabled": false, "migrationStatus": null, "migrationVerboseStatus": null,
 *    "artifactory": {"lastId": 120, "repos": [{"repoKey": "libs", "version": 1, "enabled": true,
 *        "members": [{"remoteUrl": "http://far:8082/artifactory", "remoteKey": "libs",
 *                     "mode": "bidirectional", "enabled": true, "state": "HEALTHY", "position": 120}]}]},
 *    "rtfs": {"lastId": 40, "repos": [ same form ]}}
 * A member's "position" is the last event id its queue has sent, so remaining = last id - position.
 * For the federation service, "artifactory" also holds (examples: stubs/member-a-seed.json, stubs/member-b-seed.json):
 *   "baseUrl" (default http://localhost:<port>); per repo "packageType", and the "config" and
 *   "version" that repo events set; "files": {"<repo>": [items as the AQL search gives them ("path",
 *   "." at the root, "name", "type", "depth", "modified" as ISO-8601 text, "size", "sha256",
 *   "actual_sha1", "actual_md5"), with "properties": {"key": "value"} and "props_modified" (ISO-8601),
 *   which the search gives as the item's "item.infos"]}; "metadata": {"<package type>" or "basic": the metadata, as JSON};
 *   "localGenerated": {"<repo>": [paths]}; "systemFiles" (full sync lists saved); and "received":
 *   the repo configs, member batches, member URL changes and full sync statuses it got.
 *
 * Run: java -Dstandin.port=8082 [-Dstandin.service=http://localhost:8085] -cp <classpath> \
 *          org.jalrenor.standin.MigrationStandInServer stubs/migration-seed.json
 * (standin.port defaults to 8082; the state is printed when the process stops.)
 */
package org.jalrenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MigrationStandInServer {

    /**
     * The inverse of the tool's MigrationBase.getStatusFromState: the status sent to queue/status
     * gives the member's queue state on the service.
     */
    private static final Map<String, String> STATE_OF_STATUS = Map.of("HEALTHY", "HEALTHY",
            "PENDING_FS", "PENDING_FS", "IMPORT_IN_PROGRESS", "STOPPED", "ERROR_GENERIC", "ERROR");

    private static final String ROUTER_PATH = "/artifactory/service/rtfs/";
    private static final Pattern AQL_REPO = Pattern.compile("\"repo\":\\{\"\\$eq\":\"([^\"]*)\"}");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient client = HttpClient.newHttpClient();
    private final String service;
    private final ObjectNode state;
    private final HttpServer server;

    public MigrationStandInServer(int port, Path seedFile) throws IOException {
        this(port, seedFile, "http://localhost:8085");
    }

    /**
     * @param service the URL of the federation service that the router hands calls to
     */
    public MigrationStandInServer(int port, Path seedFile, String service) throws IOException {
        this.service = service;
        state = (ObjectNode) mapper.readTree(seedFile.toFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/artifactory/api/federation", exchange -> handle(exchange, "artifactory"));
        server.createContext("/rtfs", exchange -> handle(exchange, "rtfs"));
        server.createContext(ROUTER_PATH, this::route);
        // A routed call may call back here before it is answered.
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        var standIn = new MigrationStandInServer(Integer.getInteger("standin.port", 8082), Path.of(args[0]),
                System.getProperty("standin.service", "http://localhost:8085"));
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
                answer = answer(call, state.withObject("/" + side), query(exchange), parse(request));
            }
            status = switch (call) {
                case "artifactory PUT /rtfs", "artifactory PUT /migration",
                     "artifactory PUT /migration/status/verbose" -> 201;
                case "artifactory POST /queue/reset", "artifactory PUT /queue/stop", "rtfs PUT /queue/stop" -> 202;
                default -> 200;
            };
        } catch (NoSuchElementException e) {
            status = 404;
            answer = TextNode.valueOf(e.getMessage());
        } catch (RuntimeException e) {
            log.warn("Bad request {}: {}", call, e.getMessage());
            status = 400;
            answer = TextNode.valueOf(e.getMessage());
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
            case "artifactory POST /federated-url":
                return mapper.createObjectNode().put("base_url", host.path("baseUrl").asText("http://localhost:" + getPort()));
            case "artifactory POST /validate":
                JsonNode repo = repo(host, body.path("requiredKey").asText());
                String packageType = repo.path("packageType").asText();
                if (!packageType.equalsIgnoreCase(body.path("repoType").asText())) {
                    throw new IllegalArgumentException("Repository %s is of type %s, not %s".formatted(
                            body.path("requiredKey").asText(), packageType, body.path("repoType").asText()));
                }
                return TextNode.valueOf("Repository %s can federate with %s".formatted(
                        body.path("requiredKey").asText(), body.path("requestedKey").asText()));
            case "artifactory POST /metadata":
                ObjectNode metadata = mapper.createObjectNode();
                for (String type : append(body, "basic")) {
                    JsonNode typeMetadata = host.path("metadata").path(type);
                    metadata.put(type, typeMetadata.isMissingNode() ? "{}" : typeMetadata.toString());
                }
                return metadata;
            case "artifactory POST /member-url":
                host.withArray("repos").forEach(federated -> federated.path("members").forEach(member -> {
                    if (member.path("remoteUrl").asText().equals(body.path("oldBaseUrl").asText())) {
                        ((ObjectNode) member).set("remoteUrl", body.get("newBaseUrl"));
                    }
                }));
                receive(host, "memberUrls", body);
                return TextNode.valueOf("Member URL changed to " + body.path("newBaseUrl").asText());
            case "artifactory POST /events":
                ObjectNode updated = repo(host, body.path("remoteKey").asText(), true);
                updated.set("config", body.get("config"));
                updated.set("version", body.get("version"));
                ArrayNode members = updated.withArray("members");
                members.removeIf(member -> member.path("remoteKey").equals(body.path("localKey"))
                        && member.path("remoteUrl").equals(body.path("localUrl")));
                members.addObject().put("remoteUrl", body.path("localUrl").asText()).put("remoteKey", body.path("localKey").asText())
                        .put("mode", body.path("mode").asText()).put("enabled", body.path("enabled").asBoolean());
                receive(host, "repoConfigs", body);
                return mapper.createObjectNode().put("status", "ok");
            case "artifactory POST /batch-events":
                ArrayNode responses = mapper.createArrayNode();
                for (JsonNode internal : body.path("internal")) {
                    JsonNode event = withBlob(parse(internal.asText().getBytes(StandardCharsets.UTF_8)));
                    applyEvent(host.withObject("/files").withArray(body.path("remoteKey").asText()), event);
                    responses.addObject().put("status", "ok").put("internal", internal.asText()).set("eventId", event.get("eventId"));
                }
                receive(host, "batches", body);
                return mapper.createObjectNode().set("responses", responses);
            case "artifactory POST /search-aql":
                Matcher aqlRepo = AQL_REPO.matcher(body.asText());
                if (!aqlRepo.find()) {
                    throw new IllegalArgumentException("No repo in the query " + body.asText());
                }
                ArrayNode results = mapper.createArrayNode();
                host.path("files").path(aqlRepo.group(1)).forEach(item -> results.add(aqlItem((ObjectNode) item)));
                return mapper.createObjectNode().set("results", results);
            case "artifactory POST /get-properties":
                ArrayNode values = mapper.createArrayNode();
                for (JsonNode nodePath : body) {
                    ObjectNode propertyData = mapper.createObjectNode();
                    file(host.path("files").path(query.get("repoKey")), nodePath.path("path").asText(), nodePath.path("name").asText())
                            .path("properties").fields().forEachRemaining(property ->
                                    propertyData.putArray(property.getKey()).addObject().put("value", property.getValue().asText()));
                    values.addObject().<ObjectNode>set("nodePath", nodePath).set("propertyData", propertyData);
                }
                return mapper.createObjectNode().set("values", values);
            case "artifactory POST /local-generated":
                ArrayNode paths = body.path("paths").deepCopy();
                JsonNode generated = host.path("localGenerated").path(body.path("repoKey").asText());
                paths.removeIf(path -> generated.toString().contains(path.toString()));
                return mapper.createObjectNode().put("repoKey", body.path("repoKey").asText()).set("paths", paths);
            case "artifactory POST /full-sync":
                receive(host, "fullSyncStatuses", body);
                return null;
            case "artifactory POST /full-sync-repo":
                host.withObject("/systemFiles").set(query.get("name"), body);
                return mapper.createObjectNode().put("path", "rtfs-system/fullSync/" + query.get("name"));
            case "artifactory POST /full-sync-repo/download":
                JsonNode saved = host.path("systemFiles").get(query.get("name"));
                if (saved == null) {
                    throw new NoSuchElementException("No saved file " + query.get("name"));
                }
                return saved;
            default:
                throw new NoSuchElementException(call);
        }
    }

    /**
     * The platform's router: hands the call on to the service, under its /rtfs/api, and its answer
     * back.
     */
    private void route(HttpExchange exchange) throws IOException {
        String target = service + "/rtfs/api/" + exchange.getRequestURI().getRawPath().substring(ROUTER_PATH.length())
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target))
                .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
        for (String header : List.of("Authorization", "Content-Type", "Accept")) {
            Optional.ofNullable(exchange.getRequestHeaders().getFirst(header)).ifPresent(value -> request.header(header, value));
        }
        int status;
        byte[] response;
        try {
            HttpResponse<byte[]> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            status = answer.statusCode();
            response = answer.body();
            answer.headers().firstValue("Content-Type").ifPresent(type -> exchange.getResponseHeaders().set("Content-Type", type));
        } catch (IOException | InterruptedException e) {
            status = 503;
            response = ("No answer from the service: " + e).getBytes(StandardCharsets.UTF_8);
        }
        log.info("{} {} -> {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), target, status);
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    /**
     * JSON when the body is JSON, else its text; null when there is none.
     */
    private JsonNode parse(byte[] body) {
        if (body.length == 0) {
            return null;
        }
        try {
            return mapper.readTree(body);
        } catch (IOException e) {
            return TextNode.valueOf(new String(body, StandardCharsets.UTF_8));
        }
    }

    /**
     * An artifact event tells of its item in its blob (base64 of JSON: length, file, checksum with
     * sha1, sha256 and md5, properties); here its fields are set on the event, as a full sync event
     * has them.
     */
    private JsonNode withBlob(JsonNode event) {
        if (!event.hasNonNull("blob") || !(parse(Base64.getDecoder().decode(event.path("blob").asText())) instanceof ObjectNode info)) {
            return event;
        }
        ObjectNode flat = ((ObjectNode) event.deepCopy()).setAll(info);
        info.path("checksum").fields().forEachRemaining(checksum -> flat.set(checksum.getKey(), checksum.getValue()));
        return flat;
    }

    /**
     * Applies a member's event to a repo's files: a create or update stores the file with its
     * checksums and properties, props sets the properties, delete removes it.
     */
    private void applyEvent(ArrayNode files, JsonNode event) {
        String fullPath = event.path("path").asText();
        int slash = fullPath.lastIndexOf('/');
        String path = slash < 0 ? "." : fullPath.substring(0, slash);
        String name = fullPath.substring(slash + 1);
        ObjectNode file = file(files, path, name);
        switch (event.path("action").asText()) {
            case "delete" -> files.removeIf(item -> item == file);
            case "props" -> setProperties(file, event);
            default -> {
                if (file.isEmpty()) {
                    files.add(file.put("path", path).put("name", name).put("type", "file").put("depth", fullPath.split("/").length));
                }
                file.put("sha256", event.path("sha256").asText()).put("actual_sha1", event.path("sha1").asText())
                        .put("actual_md5", event.path("md5").asText()).put("size", event.path("length").asLong())
                        .put("modified", Instant.ofEpochMilli(event.path("modified").asLong(System.currentTimeMillis())).toString());
                setProperties(file, event);
            }
        }
    }

    /**
     * The event's properties replace the file's, stamped with the time they are set.
     */
    private void setProperties(ObjectNode file, JsonNode event) {
        ObjectNode properties = file.putObject("properties");
        event.path("properties").forEach(property -> properties.put(property.path("key").asText(), property.path("value").asText()));
        file.put("props_modified", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
    }

    /**
     * A stored item as the AQL search gives it: without its properties, and with their md5 (of
     * their JSON) and time as its "item.infos".
     */
    private ObjectNode aqlItem(ObjectNode item) {
        ObjectNode result = item.deepCopy();
        result.remove(List.of("properties", "props_modified"));
        if (!item.path("properties").isEmpty()) {
            try {
                String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(
                        mapper.writeValueAsBytes(item.get("properties"))));
                result.putArray("item.infos").addObject().put("item.props_md5", md5)
                        .put("item.props_modified", item.path("props_modified").asText(Instant.EPOCH.toString()));
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * The repo's file at path and name, or a new empty node that is not yet among them.
     */
    private ObjectNode file(JsonNode files, String path, String name) {
        for (JsonNode file : files) {
            if (file.path("path").asText().equals(path) && file.path("name").asText().equals(name)) {
                return (ObjectNode) file;
            }
        }
        return mapper.createObjectNode();
    }

    private ObjectNode repo(ObjectNode host, String repoKey) {
        return repo(host, repoKey, false);
    }

    private static ObjectNode repo(ObjectNode host, String repoKey, boolean create) {
        for (JsonNode repo : host.withArray("repos")) {
            if (repo.path("repoKey").asText().equals(repoKey)) {
                return (ObjectNode) repo;
            }
        }
        if (!create) {
            throw new NoSuchElementException("Repository %s does not exist".formatted(repoKey));
        }
        return host.withArray("repos").addObject().put("repoKey", repoKey);
    }

    private static void receive(ObjectNode host, String what, JsonNode body) {
        host.withObject("/received").withArray(what).add(body);
        log.info("Received {}: {}", what, body);
    }

    private static List<String> append(JsonNode types, String type) {
        List<String> all = new ArrayList<>();
        types.forEach(each -> all.add(each.asText()));
        all.add(type);
        return all;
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
