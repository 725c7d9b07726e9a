/*
 * Runs the application on a fresh home and a free port, then posts a master token to the exchange
 * route. The test reads access_token from the answer and proves it works by a ping that returns
 * 200. A master token with one extra character must get 401. The master token carries the
 * service-trust pairing scope, while the request asks for a narrower scope on repo libs.
 */
package org.jalrenor.rtfs.server;

import com.fasterxml.jackson.databind.ObjectMapper;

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
 * The service as its start class builds it exchanges a master token posted to
 * /rtfs/api/v1/service_trust/exchange for a token of the same scopes, which it then takes; a token
 * that does not verify is refused.
 */
class TokenExchangeRouteTest {

    @TempDir
    Path home;

    @Test
    void exchangesMasterToken() throws Exception {
        try (FreshServiceHome serviceHome = new FreshServiceHome(home)) {
            System.setProperty("jf.rtfs.http.port", "0");
            try (ConfigurableApplicationContext context = FederationApplication.application().run()) {
                // Every path below is joined onto this base.
                String api = "http://localhost:%d/rtfs/api/v1/".formatted(((WebServerApplicationContext) context).getWebServer().getPort());
                String masterToken = IssueToken.issue(home.toString(), "admin", "internal:service-trust/pairing/federated-repo/*:x", 60);

                // The body names the calling service id and the scope that the new token should
                // carry.
                HttpResponse<String> exchanged = post(api + "service_trust/exchange", masterToken,
                        "{\"service_id\":\"jfrtfs@other\",\"scope\":\"internal:federated-repo/libs:x\"}");
                assertThat(exchanged.statusCode()).isEqualTo(200);
                // path() returns a missing node rather than null, so an absent field yields an
                // empty string and the ping below then fails.
                String token = new ObjectMapper().readTree(exchanged.body()).path("access_token").asText();
                // An empty body is enough, since only the token's acceptance is checked.
                assertThat(post(api + "ping", token, "").statusCode()).isEqualTo(200);
                // The extra character breaks the token's verification, so the filter answers 401
                // before the body "{}" is read.
                assertThat(post(api + "service_trust/exchange", masterToken + "x", "{}").statusCode()).isEqualTo(401);
            }
        }
    }

    private static HttpResponse<String> post(String uri, String token, String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build(), HttpResponse.BodyHandlers.ofString());
    }
}
