package org.jalrenor.rtfs.common.network.artifactory;

import java.util.List;

import org.jalrenor.rtfs.common.data.DownloadFileRequest;
import org.jalrenor.rtfs.common.data.SaveFileRequest;
import org.jalrenor.rtfs.common.exception.ChangeFederatedUrlException;
import org.jalrenor.rtfs.common.exception.MemberPropagationException;
import org.jalrenor.rtfs.common.exception.MetadataRetrievalException;
import org.jalrenor.rtfs.common.exception.PropertiesRequestException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.exception.ValidationException;
import org.jalrenor.rtfs.common.jpd.JpdResolveException;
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
 * Calls sent to Artifactory. Each method declares its own checked exception type, so callers can
 * tell which operation failed.
 */
public interface ArtifactoryBridge {
    /**
     * Asks whether the local repo requiredKey can federate with the member repo requestedKey, both
     * of type repoType. The answer's status tells; it is not thrown.
     */
    FederatedResponse sendValidationRequest(String repoType, String requiredKey, String requestedKey) throws ValidationException;

    /**
     * The base URL that this platform's members know it by.
     */
    FederatedUrlResponse getFederatedUrl() throws JpdResolveException;

    /**
     * The metadata of each of the given package types, as a JSON map from type to metadata.
     */
    FederatedResponse retrieveMetadata(List<String> types) throws MetadataRetrievalException;

    /**
     * Tells the repository manager that a member platform's base URL changed.
     */
    String updateMemberUrl(ChangeUrlRequest request) throws ChangeFederatedUrlException;

    /**
     * Gets the "list file" content from a file located on the Artifactory source repo,
     * performs an AQL to search all the files under the repositories to create a new csv file
     * containing the info in the following format:
     * path|sha1|size|updated|properties
     *
     * @param sourceRepoKey   - the source repo key in which the listData file will be downloaded from
     * @param inputRepoKey    - the input repo which will be searched in the AQL to create the list data
     * @return a response containing the stream with all the files under the repo.
     */
    StreamedResponse sendFileListRequest(String sourceRepoKey, String inputRepoKey) throws SyncNetworkException;

    /**
     * Declares no checked exception, unlike the other calls here. incremental is a boxed Boolean,
     * so callers can pass null.
     */
    void sendFullSyncStatus(FullSyncInfo info, Boolean incremental);

    SaveFileResponse saveFullSyncFileToSystemRepo(SaveFileRequest saveFileRequest) throws SyncNetworkException;

    MirrorEventBatchResponseMessage sendMemberBatch(MirrorEventBatchMessage memberBatch) throws MemberPropagationException;

    /**
     * The returned StreamedResponse is AutoCloseable. Callers should close it once the stream has
     * been read.
     */
    StreamedResponse downloadFullSyncFile(DownloadFileRequest downloadFileRequest) throws SyncNetworkException;

    Properties getPropertiesForPaths(String artifactoryRequestUrl, List<NodePath> nodePathsList) throws PropertiesRequestException;

    /**
     * Takes and returns the same model type, so the result can be passed back in again.
     */
    LocalGeneratedModel filterLocalGenerated(LocalGeneratedModel response) throws SyncNetworkException;

    MirrorUpdateResponseMessage sendRepoRequest(MirrorUpdateMessage message) throws EventsException;

    /**
     * Plain string names for each bridge operation. Interface fields are implicitly public static
     * final.
     */
    interface OperationScopes {
        String VALIDATE = "validate";
        String SEARCH_AQL = "search-aql";
        String BATCH_EVENTS = "batch-events";
        String FULL_SYNC_REPO = "full-sync-repo";
        String FULL_SYNC = "full-sync";
        String GET_PROPERTIES = "get-properties";
        String LOCAL_GENERATED = "local-generated";
        String EVENTS = "events";
    }
}
