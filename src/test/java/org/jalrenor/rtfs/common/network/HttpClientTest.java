/*
 * Integration tests for HttpClient against a local MockWebServer started once for the whole class.
 * Each test queues one canned MockResponse, then calls a get, post or streaming variant and checks
 * the decoded result. It then takes the recorded request from the server and checks method,
 * Content-Type, body and Authorization through assertRequestMatches. Error tests queue a 500
 * response or use a host other than the mock server, and expect ArtifactoryFederationException.
 */
package org.jalrenor.rtfs.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import lombok.Builder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.http.entity.ContentType;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientTest {

    /**
     * Records give value equality, which the assertEquals calls on deserialized responses rely on.
     */
    private record Request(String message) {
    }

    private record Response(String message) {
    }

    /**
     * Every field is nullable, and assertRequestMatches skips any field left null, so a test
     * states only what it cares about.
     */
    @Builder
    private record ExpectedRequest(@Nullable String method,
                                   @Nullable ContentType contentType,
                                   @Nullable Object jsonBody,
                                   @Nullable String stringBody,
                                   @Nullable String authenticationToken) {
    }

    private static final Request SIMPLE_REQUEST = new Request("xyz");
    private static final Response SIMPLE_RESPONSE = new Response("abcd");
    /**
     * Static and shared by all tests, so a request one test leaves unread stays queued for the
     * next test. cleanServer exists to prevent that.
     */
    private static MockWebServer mockServer;
    private static URI serverUrl;
    /**
     * JUnit creates a new test instance per test method by default, so each test gets its own
     * client while sharing the server.
     */
    private final HttpClient httpClient = new HttpClient();

    @BeforeAll
    static void setUp() throws IOException {
        mockServer = new MockWebServer();
        mockServer.start();
        // The port is known only after start, so the base URL is built here rather than in a field
        // initializer.
        serverUrl = URI.create(String.format("http://localhost:%s", mockServer.getPort()));
    }

    @AfterAll
    static void tearDownAll() throws IOException {
        mockServer.shutdown();
    }

    @AfterEach
    void cleanServer() throws InterruptedException {
        // discard a leftover request not checked in the test, if any
        mockServer.takeRequest(0, TimeUnit.MICROSECONDS);
    }

    @Test
    void testGetWithClass() throws ArtifactoryFederationException, InterruptedException {
        // The body is JSON while the header says text/plain, so the test expects the client to
        // deserialize into the requested class regardless of the response Content-Type.
        mockServer.enqueue(new MockResponse()
                .setBody(JsonUtils.getInstance().writeValueAsString(SIMPLE_RESPONSE))
                .addHeader("Content-Type", "text/plain"));
        assertEquals(SIMPLE_RESPONSE, httpClient.get(serverUrl, Response.class));
        RecordedRequest recordedRequest = mockServer.takeRequest();
        assertEquals("GET", recordedRequest.getMethod());
    }

    @Test
    void testGetString() throws ArtifactoryFederationException, InterruptedException {
        mockServer.enqueue(new MockResponse().setBody("response").addHeader("Content-Type", "text/plain"));
        assertEquals("response", httpClient.get(serverUrl));
        RecordedRequest recordedRequest = mockServer.takeRequest();
        assertEquals("GET", recordedRequest.getMethod());
    }

    @Test
    void testGetReturnsErrorCode() throws InterruptedException {
        mockServer.enqueue(new MockResponse().setResponseCode(500));
        assertThrows(ArtifactoryFederationException.class, () -> httpClient.get(serverUrl, Response.class));
        // Takes the request the failed call still sent, so it does not linger on the shared
        // server.
        mockServer.takeRequest();
    }

    @Test
    void testGetFromBadUrl() {
        // No server answers at this host, so the connection failure itself must surface as
        // ArtifactoryFederationException.
        assertThrows(ArtifactoryFederationException.class, () -> httpClient.get(URI.create("http://badurl"), Response.class));
    }

    @Test
    void testGetStreaming() throws ArtifactoryFederationException, InterruptedException, IOException {
        mockServer.enqueue(new MockResponse().setBody("response"));
        // try-with-resources closes the response before the recorded request is checked, which
        // exercises the normal consume-then-close order.
        try (StreamedResponse response = httpClient.getStreaming(serverUrl)) {
            assertEquals("response", new String(response.getStream().readAllBytes()));
        }
        assertRequestMatches(ExpectedRequest.builder().method("GET").build(), mockServer.takeRequest());
    }

    @Test
    void testPostWithClass() throws ArtifactoryFederationException, InterruptedException {
        mockServer.enqueue(new MockResponse()
                .setBody(JsonUtils.getInstance().writeValueAsString(SIMPLE_RESPONSE))
                .addHeader("Content-Type", "text/plain"));
        // With no Options, a non-String body is expected to go out as JSON with the
        // application/json content type.
        assertEquals(SIMPLE_RESPONSE, httpClient.post(serverUrl, SIMPLE_REQUEST, Response.class));
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .contentType(ContentType.APPLICATION_JSON)
                .jsonBody(SIMPLE_REQUEST)
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostTextWithClass() throws ArtifactoryFederationException, InterruptedException {
        mockServer.enqueue(new MockResponse()
                .setBody(JsonUtils.getInstance().writeValueAsString(SIMPLE_RESPONSE))
                .addHeader("Content-Type", "application/json"));
        HttpClient.Options optionsWithText = HttpClient.Options.builder()
                .requestContentType(ContentType.TEXT_PLAIN)
                .build();
        // With a text content type, the String body is expected to be sent as is rather than
        // JSON-encoded, so the wire body is abcd, not a quoted JSON string.
        assertEquals(SIMPLE_RESPONSE, httpClient.post(serverUrl, "abcd", Response.class, optionsWithText));
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .contentType(ContentType.TEXT_PLAIN)
                .stringBody("abcd")
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostTextWithAuthenticationToken() throws ArtifactoryFederationException, InterruptedException {
        mockServer.enqueue(new MockResponse()
                .setBody(JsonUtils.getInstance().writeValueAsString(SIMPLE_RESPONSE))
                .addHeader("Authorization", "Bearer valid-token"));
        HttpClient.Options optionsWithToken = HttpClient.Options.builder()
                .requestContentType(ContentType.TEXT_PLAIN)
                .authenticationToken("valid-token")
                .build();
        assertEquals(SIMPLE_RESPONSE, httpClient.post(serverUrl, "abcd", Response.class, optionsWithToken));
        // The client is expected to turn the raw token from Options into a header value with the
        // Bearer prefix, so valid-token becomes Bearer valid-token.
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .authenticationToken("Bearer valid-token")
                .contentType(ContentType.TEXT_PLAIN)
                .stringBody("abcd")
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostReturningString() throws ArtifactoryFederationException, InterruptedException {
        mockServer.enqueue(new MockResponse().setBody("response").addHeader("Content-Type", "text/plain"));
        // The String overload returns the raw response body without deserializing it.
        assertEquals("response", httpClient.post(serverUrl, SIMPLE_REQUEST));
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .contentType(ContentType.APPLICATION_JSON)
                .jsonBody(SIMPLE_REQUEST)
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostTextReturningString() throws ArtifactoryFederationException, InterruptedException {
        mockServer.enqueue(new MockResponse().setBody("response").addHeader("Content-Type", "text/plain"));
        HttpClient.Options optionsWithText = HttpClient.Options.builder()
                .requestContentType(ContentType.TEXT_PLAIN)
                .build();
        assertEquals("response", httpClient.post(serverUrl, "abcd", optionsWithText));
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .contentType(ContentType.TEXT_PLAIN)
                .stringBody("abcd")
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostStream() throws ArtifactoryFederationException, InterruptedException {
        mockServer.enqueue(new MockResponse().setBody("response").addHeader("Content-Type", "text/plain"));
        HttpClient.Options optionsWithText = HttpClient.Options.builder()
                .requestContentType(ContentType.TEXT_PLAIN)
                .build();
        // An InputStream body is expected to be forwarded byte for byte, so the five bytes of
        // abcde arrive unchanged.
        assertEquals("response", httpClient.post(serverUrl, new ByteArrayInputStream("abcde".getBytes()), optionsWithText));
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .contentType(ContentType.TEXT_PLAIN)
                .stringBody("abcde")
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostReturnsErrorCode() throws InterruptedException {
        mockServer.enqueue(new MockResponse().setResponseCode(500));
        assertThrows(ArtifactoryFederationException.class, () -> httpClient.post(serverUrl, SIMPLE_REQUEST, Response.class));
        mockServer.takeRequest();
    }

    @Test
    void testPostToBadUrl() {
        assertThrows(ArtifactoryFederationException.class, () -> httpClient.post(URI.create("http://badurl"), SIMPLE_REQUEST, Response.class));
    }

    @Test
    void testPostStreaming() throws ArtifactoryFederationException, InterruptedException, IOException {
        mockServer.enqueue(new MockResponse().setBody("response").addHeader("Content-Type", "text/plain"));
        try (StreamedResponse response = httpClient.postStreaming(serverUrl, SIMPLE_REQUEST)) {
            assertEquals("response", new String(response.getStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .contentType(ContentType.APPLICATION_JSON)
                .jsonBody(SIMPLE_REQUEST)
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostStreamingWithTextBody() throws ArtifactoryFederationException, InterruptedException, IOException {
        mockServer.enqueue(new MockResponse().setBody("response").addHeader("Content-Type", "text/plain"));
        HttpClient.Options optionsWithText = HttpClient.Options.builder()
                .requestContentType(ContentType.TEXT_PLAIN)
                .build();
        try (StreamedResponse response = httpClient.postStreaming(serverUrl, "abcd", optionsWithText)) {
            assertEquals("response", new String(response.getStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        assertRequestMatches(ExpectedRequest.builder()
                .method("POST")
                .contentType(ContentType.TEXT_PLAIN)
                .stringBody("abcd")
                .build(), mockServer.takeRequest());
    }

    @Test
    void testPostStreamingReturnsErrorCode() throws InterruptedException {
        mockServer.enqueue(new MockResponse().setResponseCode(500));
        // A streaming call must fail on the error status before handing back a stream, so no
        // StreamedResponse is left for the caller to close.
        assertThrows(ArtifactoryFederationException.class, () -> httpClient.postStreaming(serverUrl, SIMPLE_REQUEST));
        mockServer.takeRequest();
    }

    @Test
    void testPostStreamingToBadUrl() {
        assertThrows(ArtifactoryFederationException.class, () -> httpClient.postStreaming(URI.create("http://badurl"), SIMPLE_REQUEST));
    }

    /**
     * Checks each non-null field of the expected request against the recorded one. Nothing is
     * checked for fields left null.
     */
    private void assertRequestMatches(ExpectedRequest expectedRequest, RecordedRequest actualRequest) {
        if (expectedRequest.method() != null) {
            assertEquals(expectedRequest.method(), (actualRequest.getMethod()));
        }
        if (expectedRequest.contentType() != null) {
            // The full string form of the ContentType, including any charset parameter it carries,
            // must equal the header exactly.
            assertEquals(expectedRequest.contentType().toString(), actualRequest.getHeader("Content-Type"));
        }
        if (expectedRequest.jsonBody() != null) {
            // The expected JSON is produced by the same JsonUtils serializer the tests use for
            // responses, so the comparison is on identical text rather than on JSON structure.
            assertEquals(
                    JsonUtils.getInstance().writeValueAsString(expectedRequest.jsonBody()),
                    actualRequest.getBody().readString(Charset.defaultCharset()));
        }
        if (expectedRequest.stringBody() != null) {
            // readString consumes the okio Buffer, so if both jsonBody and stringBody were set,
            // this second read would see an empty body.
            assertEquals(
                    expectedRequest.stringBody(),
                    actualRequest.getBody().readString(Charset.defaultCharset()));
        }
        if (expectedRequest.authenticationToken != null) {
            assertEquals(
                    expectedRequest.authenticationToken(),
                    actualRequest.getHeader("Authorization"));
        }
    }

}
