package org.jalrenor.rtfs.common.network;

import java.net.URI;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Non-blocking HTTP calls to other services. A body is sent as JSON (written with JsonUtils)
 * unless the options name another media type, in which case it goes as text. The response is
 * decoded into the given class. Failures, including a status other than 2xx, are
 * ArtifactoryFederationException.
 */
public class ReactiveHttpClient {

    private static final String PUBLIC_ERROR = "Internal communication error.";

    private final WebClient webClient;

    public ReactiveHttpClient(WebClient.Builder webClientBuilder) {
        this.webClient = webClientBuilder.build();
    }

    @Getter
    public static class Options {
        private final MediaType requestMediaType;
        /**
         * Sent as "Authorization: Bearer <token>".
         */
        private final String authenticationToken;
        /**
         * Other headers to send, if any.
         */
        private final Map<String, String> headers;

        /**
         * A form body is not supported: the body is either JSON or text.
         */
        @Builder
        private Options(MediaType requestMediaType, String authenticationToken, Map<String, String> headers) {
            if (MediaType.APPLICATION_FORM_URLENCODED.equalsTypeAndSubtype(requestMediaType)) {
                throw new IllegalArgumentException("Tried to create reactive Options with invalid media type: "
                        + requestMediaType + " which invalid");
            }
            this.requestMediaType = requestMediaType == null ? MediaType.APPLICATION_JSON : requestMediaType;
            this.authenticationToken = authenticationToken;
            this.headers = headers == null ? Map.of() : headers;
        }
    }

    public <T> Mono<T> post(URI uri, Object body, Class<T> responseType) {
        return post(uri, body, responseType, Options.builder().build());
    }

    public <T> Mono<T> post(URI uri, Object body, Class<T> responseType, Options options) {
        MediaType mediaType = options.getRequestMediaType();
        String payload = MediaType.APPLICATION_JSON.equalsTypeAndSubtype(mediaType)
                ? JsonUtils.getInstance().writeValueAsString(body) : String.valueOf(body);
        return webClient.post()
                .uri(uri)
                .contentType(mediaType)
                .headers(headers -> {
                    options.getHeaders().forEach(headers::set);
                    if (options.getAuthenticationToken() != null) {
                        headers.setBearerAuth(options.getAuthenticationToken());
                    }
                })
                .bodyValue(payload)
                .retrieve()
                .onStatus(status -> !status.is2xxSuccessful(), response -> response.bodyToMono(String.class)
                        .defaultIfEmpty("")
                        .map(text -> new ArtifactoryFederationException("%s responded with code %d message \"%s\""
                                .formatted(uri, response.statusCode().value(), text), PUBLIC_ERROR)))
                .bodyToMono(responseType)
                .onErrorMap(e -> !(e instanceof ArtifactoryFederationException), e -> new ArtifactoryFederationException(
                        "Error in communication with %s: %s".formatted(uri, e.getMessage()), PUBLIC_ERROR, e));
    }
}
