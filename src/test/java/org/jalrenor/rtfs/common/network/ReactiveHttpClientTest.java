/*
 * Tests ReactiveHttpClient.post against a local MockWebServer. Most tests queue one canned
 * response, run post through StepVerifier, then pull the recorded request and compare its method,
 * Content-Type and body with assertRequestMatches. A new server starts before each test and shuts
 * down after it, and serverUrl is rebuilt from its port. The error tests check that a 404 status
 * and an unresolvable host both surface as ArtifactoryFederationException, with a generic public
 * message and a detailed internal one. The last test checks that the Options builder rejects the
 * form-urlencoded media type.
 */
package org.jalrenor.rtfs.common.network;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import lombok.Builder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.test.StepVerifier;

class ReactiveHttpClientTest {

    /**
     * Sent as the JSON request body; the record's generated equals lets the body compare by
     * message.
     */
    private record Request(String message) { }

    /**
     * Decoded from the JSON response; record equality lets expectNext match it against
     * SIMPLE_RESPONSE.
     */
    private record Response(String message) { }

    /**
     * A null field means that part of the request is not checked, so the builder lets each test
     * set only what it cares about.
     */
    @Builder
    private record ExpectedRequest(
            @Nullable String method,
            @Nullable MediaType mediaType,
            @Nullable Object jsonBody,
            @Nullable String stringBody
    ) {}

    private static final Request SIMPLE_REQUEST = new Request("some request");
    private static final Response SIMPLE_RESPONSE = new Response("some response");

    /**
     * Static, but setUp replaces it before every test, so no server carries over from one test to
     * the next.
     */
    private static MockWebServer mockServer;
    private static URI serverUrl;
    private final ReactiveHttpClient reactiveHttpClient = new ReactiveHttpClient(WebClient.builder());

    @BeforeEach
    void setUp() throws IOException {
        mockServer = new MockWebServer();
        mockServer.start();
        // start() binds a free port, so the URL must be built after it and cannot be a constant.
        serverUrl = URI.create(String.format("http://localhost:%s", mockServer.getPort()));
    }

    @AfterEach
    void tearDown() throws IOException {
        mockServer.shutdown();
    }

    @Test
    void testPostWithClass() throws InterruptedException {
        mockServer.enqueue(
                new MockResponse()
                        .setBody(JsonUtils.getInstance().writeValueAsString(SIMPLE_RESPONSE))
                        .addHeader("Content-Type", "application/json"));

        // Subscribing in StepVerifier is what sends the request; nothing reaches the server before
        // this line.
        StepVerifier.create(reactiveHttpClient.post(serverUrl, SIMPLE_REQUEST, Response.class))
                .expectNext(SIMPLE_RESPONSE)
                .verifyComplete();

        // takeRequest blocks until a request has been recorded, which is why the test declares
        // InterruptedException.
        assertRequestMatches(
                ExpectedRequest.builder()
                        .method("POST")
                        .mediaType(MediaType.APPLICATION_JSON)
                        .jsonBody(SIMPLE_REQUEST)
                        .build(),
                mockServer.takeRequest()
        );
    }

    @Test
    void testPostTextWithClass() throws InterruptedException {
        MockResponse mockResponse = new MockResponse()
                .setBody(JsonUtils.getInstance().writeValueAsString(SIMPLE_RESPONSE))
                .addHeader("Content-Type", "application/json");
        mockServer.enqueue(mockResponse);
        // Only the request media type changes, so the String body is sent as raw text and the
        // response is still decoded from JSON into Response.
        ReactiveHttpClient.Options optionsWithText =
                ReactiveHttpClient.Options.builder().requestMediaType(MediaType.TEXT_PLAIN).build();

        StepVerifier.create(reactiveHttpClient.post(serverUrl, "some body", Response.class, optionsWithText))
                .expectNext(SIMPLE_RESPONSE)
                .verifyComplete();

        assertRequestMatches(
                ExpectedRequest.builder()
                        .method("POST")
                        .mediaType(MediaType.TEXT_PLAIN)
                        .stringBody("some body")
                        .build(),
                mockServer.takeRequest()
        );
    }

    @Test
    void testPostReturningString() throws InterruptedException {
        MockResponse mockResponse = new MockResponse()
                .setBody("response")
                .addHeader("Content-Type", "text/plain");
        mockServer.enqueue(mockResponse);
        ReactiveHttpClient.Options optionsWithText =
                ReactiveHttpClient.Options.builder().requestMediaType(MediaType.TEXT_PLAIN).build();

        // With String.class the text/plain body comes back as-is, so "response" is emitted
        // unchanged.
        StepVerifier.create(reactiveHttpClient.post(serverUrl, "some body", String.class, optionsWithText))
                .expectNext("response")
                .verifyComplete();

        assertRequestMatches(
                ExpectedRequest.builder()
                        .method("POST")
                        .mediaType(MediaType.TEXT_PLAIN)
                        .stringBody("some body")
                        .build(),
                mockServer.takeRequest()
        );
    }

    @Test
    void testPostTextReturningString() throws InterruptedException {
        MockResponse mockResponse = new MockResponse().setBody("response").addHeader("Content-Type", "text/plain");
        mockServer.enqueue(mockResponse);
        ReactiveHttpClient.Options optionsWithText =
                ReactiveHttpClient.Options.builder().requestMediaType(MediaType.TEXT_PLAIN).build();

        StepVerifier.create(reactiveHttpClient.post(serverUrl, "some body", String.class, optionsWithText))
                .expectNext("response")
                .verifyComplete();

        assertRequestMatches(
                ExpectedRequest.builder()
                        .method("POST")
                        .mediaType(MediaType.TEXT_PLAIN)
                        .stringBody("some body")
                        .build(),
                mockServer.takeRequest());
    }

    @Test
    void testPostReturnsErrorCode() throws InterruptedException {
        // The internal message embeds the URL, the status and the body in quotes, while getMessage
        // stays the fixed public text.
        mockServer.enqueue(new MockResponse().setResponseCode(404).setBody("error response body"));

        StepVerifier.create(reactiveHttpClient.post(serverUrl, "some body", Response.class))
                .verifyErrorMatches(ex -> ex instanceof ArtifactoryFederationException exception
                        && (exception.getInternalMessage().equals(serverUrl + " responded with code 404 message \"error response body\"")
                        && exception.getMessage().equals("Internal communication error.")));
        // Takes the recorded request, showing the client did send it before the 404 came back.
        mockServer.takeRequest();
    }

    @Test
    void testPostReturnsErrorCodeWithoutBody() throws InterruptedException {
        // With no body, the quoted part of the internal message is empty, giving message "".
        mockServer.enqueue(new MockResponse().setResponseCode(404));

        StepVerifier.create(reactiveHttpClient.post(serverUrl, "some body", Response.class))
                .verifyErrorMatches(ex -> ex instanceof ArtifactoryFederationException exception
                        && (exception.getInternalMessage().equals(serverUrl + " responded with code 404 message \"\"")
                        && exception.getMessage().equals("Internal communication error.")));
        mockServer.takeRequest();
    }

    @Test
    void testPostToBadUrl() {
        // No server is involved, so no request is taken; only the prefix of the resolver error is
        // compared.
        StepVerifier.create(reactiveHttpClient.post(URI.create("http://badurl"), SIMPLE_REQUEST, Response.class))
                .verifyErrorMatches(ex -> ex instanceof ArtifactoryFederationException exception
                        && (exception.getInternalMessage().startsWith("Error in communication with http://badurl: Failed to resolve 'badurl'")
                        && exception.getMessage().equals("Internal communication error.")));
    }

    @Test
    void testCreateOptionWithInvalidMediaType() {
        ReactiveHttpClient.Options.OptionsBuilder optionsBuilder =
                ReactiveHttpClient.Options.builder().requestMediaType(MediaType.APPLICATION_FORM_URLENCODED);

        // The third argument is only the failure text JUnit shows if nothing is thrown; it is not
        // matched against the exception's message.
        Assertions.assertThrows(
                IllegalArgumentException.class,
                optionsBuilder::build,
                "Tried to create reactive Options with invalid media type: " + MediaType.APPLICATION_FORM_URLENCODED + " which invalid"
        );
    }

    /**
     * Set at most one of jsonBody and stringBody, because reading the recorded body consumes it
     * and a second read would see it empty.
     */
    private void assertRequestMatches(ExpectedRequest expectedRequest, RecordedRequest actualRequest) {
        if (expectedRequest.method() != null) {
            Assertions.assertEquals(expectedRequest.method(), actualRequest.getMethod());
        }

        if (expectedRequest.mediaType != null) {
            // Compares the exact header text, so for example "text/plain" would not match
            // "text/plain;charset=UTF-8".
            Assertions.assertEquals(expectedRequest.mediaType.toString(), actualRequest.getHeader("Content-Type"));
        }

        if (expectedRequest.jsonBody() != null) {
            // The expected JSON comes from the same JsonUtils serializer, so field order and
            // formatting match what the client sent.
            Assertions.assertEquals(
                    JsonUtils.getInstance().writeValueAsString(expectedRequest.jsonBody()),
                    actualRequest.getBody().readString(Charset.defaultCharset())
            );
        }

        if (expectedRequest.stringBody() != null) {
            Assertions.assertEquals(
                    expectedRequest.stringBody(),
                    actualRequest.getBody().readString(Charset.defaultCharset())
            );
        }
    }

}
