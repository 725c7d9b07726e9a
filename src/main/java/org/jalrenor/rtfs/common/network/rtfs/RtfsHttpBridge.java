package org.jalrenor.rtfs.common.network.rtfs;

import java.util.Map;

import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.exception.MetadataRetrievalException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.network.StreamedResponse;
import org.jalrenor.rtfs.common.network.rtfs.request.ChangeUrlRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.FileListRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.MetadataRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.RepoEventsRequest;
import org.jalrenor.rtfs.common.network.rtfs.request.ValidationRequest;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.rtfs.state.StateListResponse;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.dto.messages.BatchResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;

import reactor.core.publisher.Mono;

public interface RtfsHttpBridge {
    FederatedResponse sendValidationRequest(String requestUrl, ValidationRequest validationRequest) throws ValidationException;

    /**
     * This method is a wrapper around {@link #sendValidationRequest(String, ValidationRequest)}
     * It will not throw an exception on execution error
     * The request will be sent without the role header, this will make sure the call goes to the same node that sent it
     */
    FederatedResponse sendPingRequest(String pingUrl);

    /**
     * The returned StreamedResponse should be closed by the caller after reading.
     */
    StreamedResponse sendFileListRequest(FileListRequest fileListRequest) throws SyncNetworkException;

    BatchResponse sendPropagateBatchRequest(MirrorEventBatchMessage batch) throws MemberPropagationException;

    /**
     * Reactive form of sendPropagateBatchRequest, sent with the given trace context headers (W3C,
     * may be empty). It declares no checked exception, so failures come through the Mono as error
     * signals.
     */
    Mono<BatchResponse> sendPropagateBatchRequestReactive(MirrorEventBatchMessage batch, Map<String, String> traceContext);

    /**
     * Send the request to enqueue the repo events to the remote topic with locality
     * @param requestUrl The request url
     * @param repoEventsRequest The object that contains the repo events
     * @return String representation of the http response entity
     * @throws EventsException The Exception to handle to UI with precise message
     */
    String sendRepoEventsRequest(String requestUrl, RepoEventsRequest repoEventsRequest) throws EventsException;

    /**
     * The metadata of the request's package types on the platform at its remote URL, as a JSON map
     * from type to metadata.
     */
    FederatedResponse getMetadataFromRemote(MetadataRequest metadataRequest) throws MetadataRetrievalException;

    /**
     * Tells the platform at url that this platform's base URL changed.
     */
    String sendChangeUrlRequest(String url, ChangeUrlRequest changeUrlRequest) throws ChangeFederatedUrlException;

    /**
     * The member states that the platform at remoteUrl holds, as seen from sourceUrl.
     */
    StateListResponse sendStateListRequest(String sourceUrl, String remoteUrl) throws MemberStateException;

    /**
     * The operations of another member's service, each the last part of its path. Some values
     * repeat those in ArtifactoryBridge.OperationScopes, for example "validate".
     */
    interface OperationScopes {
        String VALIDATE = "validate";
        String FILE_LIST = "file-list";
        String PROPAGATE_BATCH = "propagate-batch";
        String REPO_EVENT = "repo-event";
        String PING = "ping";
        String METADATA = "metadata";
        String CHANGE_URL = "change-url";
        String STATE_LIST = "state-list";
    }
}
