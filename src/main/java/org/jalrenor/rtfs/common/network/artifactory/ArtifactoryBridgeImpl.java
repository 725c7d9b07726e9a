/*
 * Each method builds its URI with uri(), runs one HttpClient post inside BridgeCall, and maps a
 * failure to its operation's exception through a lambda. Most of these lambdas pass
 * BridgeCall.statusOf. The HttpClient variant decides what the caller gets: postForResponse hands
 * back any status, post decodes a 2xx JSON body or returns its text, and postStreaming leaves the
 * response open for the caller to close. The token and the base URL are looked up again on every
 * call. sendFullSyncStatus is the one call whose failure is only logged.
 */
package org.jalrenor.rtfs.common.network.artifactory;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.entity.ContentType;
import org.jalrenor.rtfs.authentication.LocalTokenProvider;
import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.data.DownloadFileRequest;
import org.jalrenor.rtfs.common.data.SaveFileRequest;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.exception.MetadataRetrievalException;
import org.jalrenor.rtfs.common.exception.PropertiesRequestException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.jpd.JpdResolveException;
import org.jalrenor.rtfs.common.network.BridgeCall;
import org.jalrenor.rtfs.common.network.HttpClient;
import org.jalrenor.rtfs.common.network.StreamedResponse;
import org.jalrenor.rtfs.common.network.rtfs.request.ChangeUrlRequest;
import org.jalrenor.rtfs.common.rtfs.response.FederatedResponse;
import org.jalrenor.rtfs.common.rtfs.response.LocalGeneratedModel;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventsException;
import org.jalrenor.rtfs.common.sync.FullSyncInfo;
import org.jalrenor.rtfs.dto.member.FederatedUrlResponse;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchMessage;
import org.jalrenor.rtfs.dto.messages.MirrorEventBatchResponseMessage;
import org.jalrenor.rtfs.dto.messages.MirrorUpdateMessage;
import org.jalrenor.rtfs.dto.messages.MirrorUpdateResponseMessage;
import org.jalrenor.rtfs.dto.properties.NodePath;
import org.jalrenor.rtfs.dto.properties.Properties;
import org.jalrenor.rtfs.dto.sync.SaveFileResponse;

/**
 * The calls to this platform's repository manager: each a POST to
 * {@code <artifactory url>/api/federation/<operation>}, with a token that Access issues for the
 * repository manager. A call that fails throws its operation's exception (see BridgeCall).
 */
@Slf4j
public class ArtifactoryBridgeImpl implements ArtifactoryBridge {

    /**
     * Appended right after the configured URL with no slash check, so a URL ending in "/" yields a
     * doubled slash before "api".
     */
    private static final String API_PATH = "/api/federation/";
    /**
     * The scope of the token the service calls its repository manager with.
     */
    private static final String TOKEN_SCOPE = "internal:federated-repo/*:x";

    private final HttpClient httpClient;
    /**
     * Asked by uri() on every call, so a changed repository manager URL applies from the next call
     * on.
     */
    private final BaseConfiguration configuration;
    private final LocalTokenProvider localTokenProvider;

    public ArtifactoryBridgeImpl(HttpClient httpClient, BaseConfiguration configuration, LocalTokenProvider localTokenProvider) {
        this.httpClient = httpClient;
        this.configuration = configuration;
        this.localTokenProvider = localTokenProvider;
    }

    /**
     * An answer other than 2xx is handed back, for the caller to judge.
     */
    @Override
    public FederatedResponse sendValidationRequest(String repoType, String requiredKey, String requestedKey) throws ValidationException {
        // Map.of throws NullPointerException on any null value, so a null key or type fails here,
        // before any request and not as a ValidationException.
        Map<String, String> request = Map.of("repoType", repoType, "requiredKey", requiredKey, "requestedKey", requestedKey);
        // postForResponse hands a non-2xx answer back as is; only a failed token or connection
        // becomes a ValidationException, with the failure's status when it carries one, else 500.
        return BridgeCall.call(OperationScopes.VALIDATE, () -> httpClient.postForResponse(uri(OperationScopes.VALIDATE), request, options()),
                (internal, failure) -> new ValidationException(internal, failure.getPublicMessage(), BridgeCall.statusOf(failure), failure));
    }

    @Override
    public FederatedUrlResponse getFederatedUrl() throws JpdResolveException {
        // LocalJpdService calls this when its cache has no entry for a tenant; the body is null
        // and the JSON answer is decoded into FederatedUrlResponse.
        return BridgeCall.call("federated-url", () -> httpClient.post(uri("federated-url"), null, FederatedUrlResponse.class, options()),
                (internal, failure) -> new JpdResolveException(internal, failure.getPublicMessage(), failure));
    }

    @Override
    public FederatedResponse retrieveMetadata(List<String> types) throws MetadataRetrievalException {
        // callForSuccess also fails a non-2xx answer, so the exception gets that answer's status
        // and body, while a failed connection gets 500.
        return BridgeCall.callForSuccess("metadata", () -> httpClient.postForResponse(uri("metadata"), types, options()),
                (internal, failure) -> new MetadataRetrievalException(internal, failure.getPublicMessage(), failure, BridgeCall.statusOf(failure)));
    }

    @Override
    public String updateMemberUrl(ChangeUrlRequest request) throws ChangeFederatedUrlException {
        // Returns the answer's body as text, without decoding it.
        return BridgeCall.call("member-url", () -> httpClient.post(uri("member-url"), request, options()),
                (internal, failure) -> new ChangeFederatedUrlException(internal, failure.getPublicMessage(), failure));
    }

    /**
     * Sends the AQL query inputRepoKey as text; the answer streams the found items as JSON.
     */
    @Override
    public StreamedResponse sendFileListRequest(String sourceRepoKey, String inputRepoKey) throws SyncNetworkException {
        // The query goes as text/plain; the returned stream is open, and the caller must close it.
        return BridgeCall.call(OperationScopes.SEARCH_AQL, () -> httpClient.postStreaming(uri(OperationScopes.SEARCH_AQL),
                        inputRepoKey, withContentType(ContentType.TEXT_PLAIN)),
                (internal, failure) -> new SyncNetworkException(internal, failure.getPublicMessage(), failure, BridgeCall.statusOf(failure)));
    }

    @Override
    public void sendFullSyncStatus(FullSyncInfo info, Boolean incremental) {
        // A HashMap, because Map.of would reject a null info or incremental.
        Map<String, Object> status = new HashMap<>();
        status.put("info", info);
        status.put("incremental", incremental);
        // Failures, token failures included, are only logged, so the caller never learns that the
        // status was not delivered.
        try {
            httpClient.post(uri(OperationScopes.FULL_SYNC), status, options());
        } catch (ArtifactoryFederationException e) {
            log.error("Failed sending the full sync status of {}: {}", info, e.getInternalMessage());
        }
    }

    @Override
    public SaveFileResponse saveFullSyncFileToSystemRepo(SaveFileRequest saveFileRequest) throws SyncNetworkException {
        // The name is form-encoded before URI.create, which rejects raw spaces; a file named "a
        // b.zip" goes as "a+b.zip".
        URI uri = uri(OperationScopes.FULL_SYNC_REPO + "?name=" + encode(saveFileRequest.file().getName()));
        // The file's stream is the body, sent as application/octet-stream.
        return BridgeCall.call(OperationScopes.FULL_SYNC_REPO, () -> httpClient.post(uri, saveFileRequest.stream(), SaveFileResponse.class,
                        withContentType(ContentType.APPLICATION_OCTET_STREAM)),
                (internal, failure) -> new SyncNetworkException(internal, failure.getPublicMessage(), failure, BridgeCall.statusOf(failure)));
    }

    @Override
    public MirrorEventBatchResponseMessage sendMemberBatch(MirrorEventBatchMessage memberBatch) throws MemberPropagationException {
        return BridgeCall.call(OperationScopes.BATCH_EVENTS, () -> httpClient.post(uri(OperationScopes.BATCH_EVENTS), memberBatch,
                        MirrorEventBatchResponseMessage.class, options()),
                (internal, failure) -> new MemberPropagationException(internal, failure.getPublicMessage(), failure, BridgeCall.statusOf(failure)));
    }

    @Override
    public StreamedResponse downloadFullSyncFile(DownloadFileRequest downloadFileRequest) throws SyncNetworkException {
        // Slashes in the path are encoded too: "dir/f.zip" becomes "dir%2Ff.zip" in the query.
        URI uri = uri(OperationScopes.FULL_SYNC_REPO + "/download?name=" + encode(downloadFileRequest.filePath()));
        // The open answer is the file's content; the caller must close the StreamedResponse.
        return BridgeCall.call(OperationScopes.FULL_SYNC_REPO, () -> httpClient.postStreaming(uri, null, options()),
                (internal, failure) -> new SyncNetworkException(internal, failure.getPublicMessage(), failure, BridgeCall.statusOf(failure)));
    }

    @Override
    public Properties getPropertiesForPaths(String artifactoryRequestUrl, List<NodePath> nodePathsList) throws PropertiesRequestException {
        // The value goes in the repoKey query parameter, encoded like the file names.
        URI uri = uri(OperationScopes.GET_PROPERTIES + "?repoKey=" + encode(artifactoryRequestUrl));
        return BridgeCall.call(OperationScopes.GET_PROPERTIES, () -> httpClient.post(uri, nodePathsList, Properties.class, options()),
                (internal, failure) -> new PropertiesRequestException(internal, failure.getPublicMessage(), BridgeCall.statusOf(failure)));
    }

    @Override
    public LocalGeneratedModel filterLocalGenerated(LocalGeneratedModel response) throws SyncNetworkException {
        // The model goes out and comes back as JSON, decoded into the same type.
        return BridgeCall.call(OperationScopes.LOCAL_GENERATED, () -> httpClient.post(uri(OperationScopes.LOCAL_GENERATED), response,
                        LocalGeneratedModel.class, options()),
                (internal, failure) -> new SyncNetworkException(internal, failure.getPublicMessage(), failure, BridgeCall.statusOf(failure)));
    }

    @Override
    public MirrorUpdateResponseMessage sendRepoRequest(MirrorUpdateMessage message) throws EventsException {
        // EventsException gets both messages and the cause, but no status.
        return BridgeCall.call(OperationScopes.EVENTS, () -> httpClient.post(uri(OperationScopes.EVENTS), message,
                        MirrorUpdateResponseMessage.class, options()),
                (internal, failure) -> new EventsException(internal, failure.getPublicMessage(), failure));
    }

    /**
     * A token is asked of localTokenProvider on every call; each method calls this inside its Call
     * lambda, so a token failure is mapped by BridgeCall like a failed request.
     */
    private HttpClient.Options options() throws ArtifactoryFederationException {
        return HttpClient.Options.builder().authenticationToken(localTokenProvider.getAuthenticationToken(TOKEN_SCOPE)).build();
    }

    private HttpClient.Options withContentType(ContentType contentType) throws ArtifactoryFederationException {
        // Fetches the token through options() and adds the content type, for bodies that are not
        // JSON.
        return HttpClient.Options.builder().authenticationToken(options().getAuthenticationToken()).requestContentType(contentType).build();
    }

    private URI uri(String operation) {
        // The operation may already carry its query string, as the full-sync and properties calls
        // do.
        return URI.create(configuration.getArtifactoryUrl() + API_PATH + operation);
    }

    private static String encode(String value) {
        // Form encoding in UTF-8: a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
