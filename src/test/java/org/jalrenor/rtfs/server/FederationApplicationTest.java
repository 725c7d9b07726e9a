package org.jalrenor.rtfs.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.jalrenor.rtfs.environment.FreshServiceHome;
import org.jalrenor.standin.IssueToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The service as its start class builds it, with the shipped system.yaml on a fresh database of
 * the test server and a free port, answers under /rtfs/api only to a caller with a token from the
 * stand-in token command: there is no resource at that path, so that caller gets 404.
 */
class FederationApplicationTest {

    @TempDir
    Path home;

    @Test
    void servesApiBehindTokenFilter() throws Exception {
        try (FreshServiceHome serviceHome = new FreshServiceHome(home)) {
            System.setProperty("jf.rtfs.http.port", "0");
            try (ConfigurableApplicationContext context = FederationApplication.application().run()) {
                URI api = URI.create("http://localhost:%d/rtfs/api/anything".formatted(
                        ((WebServerApplicationContext) context).getWebServer().getPort()));

                assertThat(status(api, null)).isEqualTo(401);
                assertThat(status(api, "Bearer not-a-token")).isEqualTo(401);
                assertThat(status(api, "Bearer " + IssueToken.issue(home.toString(), "admin", "internal:federated-repo/*:x", 60)))
                        .isEqualTo(404);
            }
        }
    }

    private static int status(URI uri, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
