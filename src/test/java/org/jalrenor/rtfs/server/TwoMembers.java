package org.jalrenor.rtfs.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jalrenor.rtfs.environment.FreshServiceHome;
import org.jalrenor.standin.IssueToken;
import org.jalrenor.standin.MigrationStandInServer;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Two members on this machine, as the README starts them: platforms A and B, each a stand-in
 * repository manager and router in front of its own service, with a fresh database each, and each
 * service holding the other's master token. A's service runs here through the start class, B's in
 * a process of its own. The stand-ins start from the README's seeds.
 */
public class TwoMembers implements AutoCloseable {

    private static final String CREATE_REPO = """
            [{"repoKey":"libs","repoOperation":"create","config":"{}","layout":"maven-2-default","modificationTime":1,
              "localMemberStatus":{"enabled":true},"members":[%s]}]""";

    public final FreshServiceHome homeB;
    private final Path dir;
    private final int portB;
    private Process serviceB;
    public final FreshServiceHome homeA;
    private final Path home;
    private final String token;
    public final MigrationStandInServer standInA;
    public final MigrationStandInServer standInB;
    public final ConfigurableApplicationContext serviceA;
    public final String serviceUrlA;
    public final String serviceUrlB;

    public TwoMembers(Path dir) throws Exception {
        home = dir.resolve("a");
        int portA = freePort();
        int portB = freePort();
        serviceUrlA = "http://localhost:" + portA;
        serviceUrlB = "http://localhost:" + portB;
        standInA = new MigrationStandInServer(0, Path.of("stubs/member-a-seed.json"), serviceUrlA);
        standInB = new MigrationStandInServer(0, Path.of("stubs/member-b-seed.json"), serviceUrlB);
        standInA.start();
        standInB.start();

        this.dir = dir;
        this.portB = portB;
        homeB = new FreshServiceHome(dir.resolve("b"));
        startServiceB();

        homeA = new FreshServiceHome(home);
        token = IssueToken.issue(home.toString(), "admin", "internal:federated-repo/*:x", 600);
        System.setProperty("jf.rtfs.http.port", String.valueOf(portA));
        System.setProperty("jf.shared.jfrogUrl", getUrlA());
        serviceA = FederationApplication.application().run();
        awaitServiceB();

        assertThat(post(serviceUrlA, "v1/service_trust/master_token", masterToken(getUrlB())).statusCode()).isEqualTo(204);
        assertThat(post(serviceUrlB, "v1/service_trust/master_token", masterToken(getUrlA())).statusCode()).isEqualTo(204);
    }

    /**
     * Starts B's service in a process of its own, on its home, port and database.
     */
    public void startServiceB() throws IOException {
        serviceB = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djf.product.home=" + dir.resolve("b"), "-Djf.rtfs.http.port=" + portB, "-Djf.shared.jfrogUrl=" + getUrlB(),
                "-cp", System.getProperty("java.class.path"), FederationApplication.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(
                        Files.createDirectories(dir.resolve("b")).resolve("service.out").toFile()))
                .start();
    }

    /**
     * Waits until B's service answers.
     */
    public void awaitServiceB() {
        await().atMost(Duration.ofSeconds(90)).until(() -> status(serviceUrlB + "/rtfs/api/v1/ping") == 401);
    }

    public void stopServiceB() throws InterruptedException {
        serviceB.destroy();
        serviceB.waitFor();
    }

    /**
     * The platform URLs, which the stand-ins answer.
     */
    public String getUrlA() {
        return "http://localhost:" + standInA.getPort();
    }

    public String getUrlB() {
        return "http://localhost:" + standInB.getPort();
    }

    /**
     * A token that both services accept, as they share the join key.
     */
    public String token() {
        return token;
    }

    /**
     * Posts JSON to a service's API with a token.
     */
    public HttpResponse<String> post(String serviceUrl, String path, String json) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(serviceUrl + "/rtfs/api/" + path))
                .header("Authorization", "Bearer " + token())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String serviceUrl, String path) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(serviceUrl + "/rtfs/api/" + path))
                .header("Authorization", "Bearer " + token())
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Hands A's service the creation of federated repo libs, with a bidirectional member on each
     * of the given platforms.
     */
    public HttpResponse<String> createRepo(String... platformUrls) throws IOException, InterruptedException {
        return post(serviceUrlA, "v1/repo-events", CREATE_REPO.formatted(Arrays.stream(platformUrls)
                .map("{\"repoKey\":\"libs\",\"platformUrl\":\"%s\",\"enabled\":true,\"mirrorMode\":\"bidirectional\"}"::formatted)
                .collect(Collectors.joining(","))));
    }

    private String masterToken(String platformUrl) {
        return "{\"url\":\"%s\",\"token\":\"%s\"}".formatted(platformUrl, token());
    }

    private static int status(String url) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody())
                    .build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException | InterruptedException e) {
            return 0;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        serviceA.close();
        homeA.close();
        stopServiceB();
        homeB.close();
        standInA.stop();
        standInB.stop();
    }
}
