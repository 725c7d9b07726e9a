/*
 * Each public call builds a request and sends it through execute, which hands the response back
 * only for a 2xx status. The caller then either reads the body as text and closes the response, or
 * gets the still open response wrapped in a StreamedResponse. The JSON variants read the text
 * first and then decode it with fromJson. postForResponse alone skips execute, so any status
 * reaches its caller. All calls share one CloseableHttpClient, and every failure made here carries
 * the same public message, with the URI and cause only in the internal message.
 */
package org.jalrenor.rtfs.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.ArtifactoryFederationResponseException;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.utils.ResponseUtils;

/**
 * Blocking HTTP calls to other services. A body is sent as JSON unless the options name another
 * content type, in which case it goes as text, or as is when it is an InputStream. Responses are
 * read as text or as JSON into the given class. Failures, including a status other than 2xx, are
 * ArtifactoryFederationException; for a status other than 2xx it is an
 * ArtifactoryFederationResponseException with that status. postForResponse hands any status back.
 */
@Slf4j
public class HttpClient {

    /**
     * The only public message this class gives, so an answer's body or a URI never reaches the
     * public text.
     */
    private static final String PUBLIC_ERROR = "Internal communication error.";

    /**
     * HttpClients.createSystem takes proxy and other settings from the JVM system properties; this
     * one instance serves every call.
     */
    private final CloseableHttpClient client = HttpClients.createSystem();

    @Getter
    @Builder
    public static class Options {
        @Builder.Default
        private final ContentType requestContentType = ContentType.APPLICATION_JSON;
        /**
         * Sent as "Authorization: Bearer <token>".
         */
        private final String authenticationToken;
    }

    public String get(URI uri) throws ArtifactoryFederationException {
        return executeForString(new HttpGet(uri));
    }

    /**
     * Decoding comes after the body was read as text, so an undecodable 2xx body fails as
     * "Unreadable response" rather than as a communication error.
     */
    public <T> T get(URI uri, Class<T> responseType) throws ArtifactoryFederationException {
        return fromJson(uri, get(uri), responseType);
    }

    public StreamedResponse getStreaming(URI uri) throws ArtifactoryFederationException {
        return executeStreaming(new HttpGet(uri));
    }

    /**
     * Default options: a JSON body and no Authorization header.
     */
    public String post(URI uri, Object body) throws ArtifactoryFederationException {
        return post(uri, body, Options.builder().build());
    }

    public String post(URI uri, Object body, Options options) throws ArtifactoryFederationException {
        return executeForString(newPost(uri, body, options));
    }

    public <T> T post(URI uri, Object body, Class<T> responseType) throws ArtifactoryFederationException {
        return post(uri, body, responseType, Options.builder().build());
    }

    public <T> T post(URI uri, Object body, Class<T> responseType, Options options) throws ArtifactoryFederationException {
        return fromJson(uri, post(uri, body, options), responseType);
    }

    /**
     * @return the response's status and body, whatever the status; only a failed communication
     * throws
     */
    public FederatedResponse postForResponse(URI uri, Object body, Options options) throws ArtifactoryFederationException {
        HttpPost post = newPost(uri, body, options);
        log.debug("{} {}", post.getMethod(), uri);
        // The response is closed when the try ends, so ResponseUtils must read the body within its
        // call; a non-2xx status is not an error here.
        try (CloseableHttpResponse response = client.execute(post)) {
            return ResponseUtils.createFederatedResponseFromHttpResponse(response);
        } catch (IOException e) {
            throw communicationError(uri, e);
        }
    }

    public StreamedResponse postStreaming(URI uri, Object body) throws ArtifactoryFederationException {
        return postStreaming(uri, body, Options.builder().build());
    }

    public StreamedResponse postStreaming(URI uri, Object body, Options options) throws ArtifactoryFederationException {
        return executeStreaming(newPost(uri, body, options));
    }

    private HttpPost newPost(URI uri, Object body, Options options) {
        HttpPost post = new HttpPost(uri);
        ContentType contentType = options.getRequestContentType();
        // A stream is sent as is, whatever the options say, but still labelled with their content
        // type, so with default options it goes out as application/json.
        if (body instanceof InputStream stream) {
            post.setEntity(new InputStreamEntity(stream, contentType));
        } else if (ContentType.APPLICATION_JSON.getMimeType().equals(contentType.getMimeType())) {
            post.setEntity(new StringEntity(JsonUtils.getInstance().writeValueAsString(body), contentType));
        } else {
            // String.valueOf turns a null body into the text "null".
            post.setEntity(new StringEntity(String.valueOf(body), contentType));
        }
        // Without a token, no Authorization header is set.
        if (options.getAuthenticationToken() != null) {
            post.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + options.getAuthenticationToken());
        }
        return post;
    }

    private String executeForString(HttpUriRequest request) throws ArtifactoryFederationException {
        try (CloseableHttpResponse response = execute(request)) {
            return bodyOf(response);
        } catch (IOException e) {
            throw communicationError(request.getURI(), e);
        }
    }

    private StreamedResponse executeStreaming(HttpUriRequest request) throws ArtifactoryFederationException {
        // The response is not closed here: the caller owns the StreamedResponse and must close it,
        // or the connection stays taken.
        CloseableHttpResponse response = execute(request);
        return new StreamedResponse() {
            @Override
            public InputStream getStream() throws IOException {
                // A response without an entity, such as a 204, reads as an empty stream instead of
                // failing.
                return response.getEntity() == null ? InputStream.nullInputStream() : response.getEntity().getContent();
            }

            @Override
            public void close() throws IOException {
                response.close();
            }
        };
    }

    /**
     * @return the response, when its status is 2xx; otherwise it is closed and an exception thrown
     */
    private CloseableHttpResponse execute(HttpUriRequest request) throws ArtifactoryFederationException {
        URI uri = request.getURI();
        log.debug("{} {}", request.getMethod(), uri);
        CloseableHttpResponse response;
        try {
            response = client.execute(request);
        } catch (IOException e) {
            throw communicationError(uri, e);
        }
        int status = response.getStatusLine().getStatusCode();
        // Integer division picks the status class: 204 / 100 is 2 and passes, while 304 / 100 is 3
        // and fails.
        if (status / 100 == 2) {
            return response;
        }
        // try-with-resources closes the failed response after its body is read into the message;
        // an IOException while reading it becomes a communication error instead.
        try (response) {
            throw new ArtifactoryFederationResponseException(
                    "%s responded with code %d message \"%s\"".formatted(uri, status, bodyOf(response)), PUBLIC_ERROR, null, status);
        } catch (IOException e) {
            throw communicationError(uri, e);
        }
    }

    private static String bodyOf(CloseableHttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }

    private static <T> T fromJson(URI uri, String body, Class<T> responseType) throws ArtifactoryFederationException {
        try {
            return JsonUtils.getInstance().readValue(body, responseType);
        } catch (RuntimeException e) {
            throw new ArtifactoryFederationException("Unreadable response from %s: %s".formatted(uri, e.getMessage()), PUBLIC_ERROR, e);
        }
    }

    private static ArtifactoryFederationException communicationError(URI uri, Exception e) {
        // Used for every IOException, so the internal message names the URI and the I/O error.
        return new ArtifactoryFederationException("Error in communication with %s: %s".formatted(uri, e.getMessage()), PUBLIC_ERROR, e);
    }
}
