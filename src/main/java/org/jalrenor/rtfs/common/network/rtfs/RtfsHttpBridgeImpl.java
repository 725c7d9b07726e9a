/*
 * Sends this platform's requests to another member's federation service and turns each answer into
 * a result or an exception. Every blocking method follows the same steps: build the target URI
 * with uri, get a token through options, and hand both to HttpClient inside a supplier given to
 * BridgeCall, together with a factory for the operation's exception. The ping path catches
 * failures itself, and the reactive propagation path skips BridgeCall and returns a Mono.
 * Validation, file lists and batch propagation scope the token with a key taken from the request,
 * and the other calls use ALL_REPOS.
 */
package org.jalrenor.rtfs.common.network.rtfs;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.authentication.RemoteTokenProvider;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.exception.MetadataRetrievalException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.network.BridgeCall;
import org.jalrenor.rtfs.common.network.HttpClient;
import org.jalrenor.rtfs.common.network.ReactiveHttpClient;
import org.jalrenor.rtfs.common.network.StreamedResponse;
import org.jalrenor.rtfs.common.network.rtfs.request.ChangeUrlRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.FileListRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.MetadataRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.RepoEventsRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.ValidationRequest;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.rtfs.state.StateListResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.utils.HttpUtils;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;

import reactor.core.publisher.Mono;

/**
 * The calls to another member's service: each a POST to
 * {@code <platform url>/artifactory/service/rtfs/v1/<operation>}, which the platform's router hands
 * to its service, with the token that the remote exchanged for the master token stored for it.
 * The token is scoped to the repo the call is about, or to all repos. A call that fails throws its
 * operation's exception (see BridgeCall).
 */
@Slf4j
public class RtfsHttpBridgeImpl implements RtfsHttpBridge {

    /**
     * Comes after the platform URL that HttpUtils derives from the remote URL, followed by the
     * operation name; see uri.
     */
    private static final String API_PATH = "/artifactory/service/rtfs/v1/";
    /**
     * Scope handed to the token provider when a call concerns no single repo.
     */
    private static final String ALL_REPOS = "*";

    /**
     * Serves every blocking call, while reactiveHttpClient serves only the reactive batch
     * propagation.
     */
    private final HttpClient httpClient;
    private final ReactiveHttpClient reactiveHttpClient;
    /**
     * Asked for a token on every call; this class keeps no token between calls.
     */
    private final RemoteTokenProvider remoteTokenProvider;

    public RtfsHttpBridgeImpl(HttpClient httpClient, ReactiveHttpClient reactiveHttpClient, RemoteTokenProvider remoteTokenProvider) {
        this.httpClient = httpClient;
        this.reactiveHttpClient = reactiveHttpClient;
        this.remoteTokenProvider = remoteTokenProvider;
    }

    /**
     * An answer other than 2xx is thrown with its status, and with the member's message as the
     * public one.
     */
    @Override
    public FederatedResponse sendValidationRequest(String requestUrl, ValidationRequest validationRequest) throws ValidationException {
        // The token is scoped to the request's required validation key, and the thrown exception
        // carries BridgeCall.statusOf(failure), so callers see the remote status code.
        return BridgeCall.callForSuccess(OperationScopes.VALIDATE,
                () -> httpClient.postForResponse(uri(requestUrl, OperationScopes.VALIDATE), validationRequest,
                        options(requestUrl, validationRequest.getRequiredValidationKey())),
                (internal, failure) -> new ValidationException(internal, failure.getPublicMessage(), BridgeCall.statusOf(failure), failure));
    }

    /**
     * A failure is answered as a response, with its status, or 500 when nothing answered.
     */
    @Override
    public FederatedResponse sendPingRequest(String pingUrl) {
        // options runs inside the try, so an ArtifactoryFederationException from getting the token
        // is also answered as a FederatedResponse instead of thrown. The ping has no body.
        try {
            return httpClient.postForResponse(uri(pingUrl, OperationScopes.PING), null, options(pingUrl, ALL_REPOS));
        } catch (ArtifactoryFederationException e) {
            // Logged at debug level with the internal message, while the returned response carries
            // only the public one.
            log.debug("Ping of {} failed: {}", pingUrl, e.getInternalMessage());
            return new FederatedResponse(e.getPublicMessage(), BridgeCall.statusOf(e));
        }
    }

    @Override
    public StreamedResponse sendFileListRequest(FileListRequest fileListRequest) throws SyncNetworkException {
        // The remote URL gives the address and, with the request's repo key, the token lookup.
        // postStreaming returns a StreamedResponse instead of a parsed body.
        String remoteUrl = fileListRequest.getRemoteUrl();
        return BridgeCall.call(OperationScopes.FILE_LIST,
                () -> httpClient.postStreaming(uri(remoteUrl, OperationScopes.FILE_LIST), fileListRequest,
                        options(remoteUrl, fileListRequest.getRepoKey())),
                (internal, failure) -> new SyncNetworkException(internal, failure.getPublicMessage(), failure, BridgeCall.statusOf(failure)));
    }

    /**
     * Address and token both come from the batch: its remote URL, and its remote key as scope. The
     * answer is parsed into BatchResponse.
     */
    @Override
    public BatchResponse sendPropagateBatchRequest(MirrorEventBatchMessage batch) throws MemberPropagationException {
        return BridgeCall.call(OperationScopes.PROPAGATE_BATCH,
                () -> httpClient.post(uri(batch.getRemoteUrl(), OperationScopes.PROPAGATE_BATCH), batch, BatchResponse.class,
                        options(batch.getRemoteUrl(), batch.getRemoteKey())),
                (internal, failure) -> new MemberPropagationException(internal, failure.getPublicMessage(), failure,
                        BridgeCall.statusOf(failure)));
    }

    /**
     * Mono.fromCallable delays the token lookup until subscription, so nothing is sent before
     * someone subscribes. A token failure, or an IllegalArgumentException from uri inside flatMap,
     * then arrives as an error signal rather than a throw. Neither is mapped to
     * MemberPropagationException here. traceContext is sent as request headers.
     */
    @Override
    public Mono<BatchResponse> sendPropagateBatchRequestReactive(MirrorEventBatchMessage batch, Map<String, String> traceContext) {
        return Mono.fromCallable(() -> remoteTokenProvider.getAuthenticationToken(batch.getRemoteUrl(), batch.getRemoteKey()))
                .flatMap(token -> reactiveHttpClient.post(uri(batch.getRemoteUrl(), OperationScopes.PROPAGATE_BATCH), batch,
                        BatchResponse.class, ReactiveHttpClient.Options.builder().authenticationToken(token).headers(traceContext).build()));
    }

    /**
     * Returns the raw response body as a String, and EventsException is built without a status
     * code.
     */
    @Override
    public String sendRepoEventsRequest(String requestUrl, RepoEventsRequest repoEventsRequest) throws EventsException {
        return BridgeCall.call(OperationScopes.REPO_EVENT,
                () -> httpClient.post(uri(requestUrl, OperationScopes.REPO_EVENT), repoEventsRequest, options(requestUrl, ALL_REPOS)),
                (internal, failure) -> new EventsException(internal, failure.getPublicMessage(), failure));
    }

    /**
     * Only the requested types are posted as the body; remoteUrl serves just to address the call
     * and get its token.
     */
    @Override
    public FederatedResponse getMetadataFromRemote(MetadataRequest metadataRequest) throws MetadataRetrievalException {
        String remoteUrl = metadataRequest.getRemoteUrl();
        return BridgeCall.callForSuccess(OperationScopes.METADATA,
                () -> httpClient.postForResponse(uri(remoteUrl, OperationScopes.METADATA), metadataRequest.getTypes(),
                        options(remoteUrl, ALL_REPOS)),
                (internal, failure) -> new MetadataRetrievalException(internal, failure.getPublicMessage(), failure,
                        BridgeCall.statusOf(failure)));
    }

    /**
     * Uses a token for all repos, sends the old and new base URL, and returns the answer as a
     * String.
     */
    @Override
    public String sendChangeUrlRequest(String url, ChangeUrlRequest changeUrlRequest) throws ChangeFederatedUrlException {
        return BridgeCall.call(OperationScopes.CHANGE_URL,
                () -> httpClient.post(uri(url, OperationScopes.CHANGE_URL), changeUrlRequest, options(url, ALL_REPOS)),
                (internal, failure) -> new ChangeFederatedUrlException(internal, failure.getPublicMessage(), failure));
    }

    /**
     * BridgeCall gets the bare STATE_LIST scope, while the URI carries the query parameter as
     * well.
     */
    @Override
    public StateListResponse sendStateListRequest(String sourceUrl, String remoteUrl) throws MemberStateException {
        // sourceUrl is form-encoded in UTF-8 so that reserved characters stay inside one parameter
        // value; for example "a&b=c" becomes "a%26b%3Dc", and a space becomes "+".
        String operation = OperationScopes.STATE_LIST + "?sourceUrl=" + URLEncoder.encode(sourceUrl, StandardCharsets.UTF_8);
        return BridgeCall.call(OperationScopes.STATE_LIST,
                () -> httpClient.post(uri(remoteUrl, operation), null, StateListResponse.class, options(remoteUrl, ALL_REPOS)),
                (internal, failure) -> new MemberStateException(internal, failure.getPublicMessage(), failure));
    }

    /**
     * Gets a new token for each pair of remote URL and repo key. Because it is called inside each
     * supplier, an ArtifactoryFederationException it throws arises within the call passed to
     * BridgeCall.
     */
    private HttpClient.Options options(String remoteUrl, String repoKey) throws ArtifactoryFederationException {
        return HttpClient.Options.builder().authenticationToken(remoteTokenProvider.getAuthenticationToken(remoteUrl, repoKey)).build();
    }

    /**
     * The path is the platform URL of remoteUrl, then API_PATH, then the operation; for the state
     * list that is the platform URL + "/artifactory/service/rtfs/v1/" + STATE_LIST +
     * "?sourceUrl=...".
     */
    private static URI uri(String remoteUrl, String operation) {
        try {
            return URI.create(HttpUtils.getPlatformUrl(remoteUrl) + API_PATH + operation);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
