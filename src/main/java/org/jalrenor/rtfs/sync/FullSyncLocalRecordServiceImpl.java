/*
 * Builds a repository's local file list for full sync. An AQL query sent through ArtifactoryBridge
 * streams the repo's items, which FullSyncFileUtil writes to a file named after the repo in the
 * full sync directory, using one shared SortRepoStreamerImpl. That file is uploaded to the system
 * repo, yielding a record of its saved path and name. prepareAsyncLocalRecord returns failures
 * inside its result, while prepareLocalRecord returns the local file, downloading it back from the
 * system repo when it is not on disk; both reach createLocalFullSyncRecord through the context's
 * bean. The class also holds the concurrent in-use registries for file lists.
 */
package org.jalrenor.rtfs.sync;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import io.vertx.core.impl.ConcurrentHashSet;

import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.data.DownloadFileRequest;
import org.jalrenor.rtfs.common.data.SaveFileRequest;
import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.network.StreamedResponse;
import org.jalrenor.rtfs.common.network.artifactory.ArtifactoryBridge;
import org.jalrenor.rtfs.common.utils.FilesHandler;
import org.jalrenor.rtfs.dto.sync.SaveFileResponse;
import org.jalrenor.rtfs.environment.AppConfigurationProvider;
import org.jalrenor.rtfs.sync.streamer.BaseStreamer;
import org.jalrenor.rtfs.sync.streamer.FileListStreamerImpl;
import org.jalrenor.rtfs.sync.streamer.FullSyncFileUtil;
import org.jalrenor.rtfs.sync.streamer.SortRepoStreamerImpl;
import org.springframework.context.ApplicationContext;

@Slf4j
public class FullSyncLocalRecordServiceImpl implements FullSyncLocalRecordService {

    private final ArtifactoryBridge artifactoryBridge;
    private final AppConfigurationProvider appConfigurationProvider;
    private final FilesHandler filesHandler;
    private final ApplicationContext applicationContext;
    /**
     * A single SortRepoStreamerImpl, created in the constructor and reused for every record this
     * instance builds.
     */
    private final BaseStreamer streamer;

    /**
     * Maps each file list name to the ids of the members using it as initiator in a full sync.
     */
    @Getter
    private final Multimap<String, String> initiatorFileListsInUse = Multimaps.synchronizedSetMultimap(Multimaps.newSetMultimap(new ConcurrentHashMap<>(), ConcurrentHashSet::new));

    /**
     * File lists currently in use while responding in a full sync exchange.
     */
    @Getter
    private final Set<String> responderFileListsInUse = new ConcurrentHashSet<>();

    public FullSyncLocalRecordServiceImpl(@NotNull ArtifactoryBridge artifactoryBridge,
                                          @NotNull AppConfigurationProvider appConfigurationProvider,
                                          @NotNull FilesHandler filesHandler,
                                          @NotNull ApplicationContext applicationContext) {
        this.artifactoryBridge = artifactoryBridge;
        this.appConfigurationProvider = appConfigurationProvider;
        this.filesHandler = filesHandler;
        this.applicationContext = applicationContext;
        streamer = new SortRepoStreamerImpl();
    }

    @Override
    public FullSyncLocalResult<FullSyncFileRecord> prepareAsyncLocalRecord(String localRepoKey) {

        try {
            File fullSyncDirectory = FullSyncFileUtil.createFullSyncDirIfNeeded(appConfigurationProvider, filesHandler);
            File localSource = new File(fullSyncDirectory, localRepoKey + "-rtfs_no_tenant");
            FileWrapper fileWrapper = new FileWrapper(localSource, localRepoKey);
            // The call goes through the bean from the context rather than through this, so any
            // behavior the Spring container wraps around createLocalFullSyncRecord applies; a
            // direct call would bypass it.
            FullSyncLocalRecordService txMe = applicationContext.getBean(FullSyncLocalRecordService.class);

            FullSyncFileRecord fullSyncFileRecord = txMe.createLocalFullSyncRecord(fileWrapper, streamer);
            return new FullSyncLocalResult<>(fullSyncFileRecord, Optional.empty());
        } catch (IOException | SyncException | SyncNetworkException e) {
            // do not throw the exception, return it inside the result
            log.error("Failed while trying to prepare local file list");
            // The record is null whenever the error is present. Unchecked exceptions are not
            // caught here and escape to the caller, such as a future's supplier.
            return new FullSyncLocalResult<>(null, Optional.of(e));
        }
    }

    @Override
    public File prepareLocalRecord(String localRepoKey) throws SyncException {
        // The directory and file name follow the same rule as in prepareAsyncLocalRecord, so both
        // methods work on the same file for a given repo.
        File fullSyncDirectory = FullSyncFileUtil.createFullSyncDirIfNeeded(appConfigurationProvider, filesHandler);
        File localSource = new File(fullSyncDirectory, localRepoKey + "-rtfs_no_tenant");
        FileWrapper fileWrapper = new FileWrapper(localSource, localRepoKey);

        try {
            FullSyncLocalRecordService txMe = applicationContext.getBean(FullSyncLocalRecordService.class);
            FullSyncFileRecord fullSyncRecord = txMe.createLocalFullSyncRecord(fileWrapper, streamer);
            // The file written during record creation is returned if it is still on disk;
            // otherwise it is restored from the uploaded copy.
            if (localSource.exists()) {
                return localSource;
            }

            // The download uses only the last segment of the saved path; for example, "a/b/list"
            // gives "list".
            String fileName = fullSyncRecord.path().substring(fullSyncRecord.path().lastIndexOf("/") + 1);
            return getFileFromSystemRepo(fileName, localSource);
        } catch (SyncNetworkException | IOException e) {
            String internalMessage = "Failed to get local file list on target RTFS in Artifactory";
            throw new SyncException(internalMessage, "Failed tp get local file list on target RTFS", e);
        }
    }


    @VisibleForTesting
    protected File getFileFromSystemRepo(String path, File localSource) throws SyncNetworkException, SyncException {
        // Both resources close when the method ends, the output stream first. The FileOutputStream
        // truncates any existing local file before fillFile writes the downloaded list into it.
        try (
                StreamedResponse streamedResponse = artifactoryBridge.downloadFullSyncFile(new DownloadFileRequest(path));
                FileOutputStream outputStream = new FileOutputStream(localSource)) {
            new FileListStreamerImpl().fillFile(streamedResponse.getStream(), outputStream, appConfigurationProvider.getDataDir());
            return localSource;
        } catch (IOException e) {
            String msg = String.format("Failed to get file content from file %s placed in system repo", path);
            throw new SyncException(msg, msg, e);
        }
    }


    @Override
    public FullSyncFileRecord createLocalFullSyncRecord(FileWrapper fileWrapper, BaseStreamer streamer) throws SyncException, SyncNetworkException, IOException {
        String repoKey = fileWrapper.getRepoKey();
        // Asks for the unsorted form of the query.
        String query = createFileListQuery(repoKey, false);
        log.info("Starting aql query to get file list for repo {} on local Artifactory", repoKey);

        // The response stays open until prepareFileListLocally returns, which covers both writing
        // the file and uploading it.
        try (StreamedResponse response = artifactoryBridge.sendFileListRequest(repoKey, query)) {
            log.info("Finished aql query to get file list for required repo {} on local Artifactory", repoKey);
            return prepareFileListLocally(fileWrapper, response.getStream(), streamer);
        } catch (IOException | SyncException | SyncNetworkException e) {
            // Logs and rethrows unchanged, so callers still see the original exception type.
            log.error("Failed while trying to prepare local file list");
            throw e;
        }
    }

    @VisibleForTesting
    protected FullSyncFileRecord saveFileToSystemRepo(File file) throws SyncException {
        try {
            // Uploads the file's stream to the system repo. The returned record pairs the server's
            // saved path with the local file name, and prepareLocalRecord later uses that path to
            // download the file.
            SaveFileResponse saveFileResponse = artifactoryBridge.saveFullSyncFileToSystemRepo(new SaveFileRequest(file, new FileInputStream(file)));
            return new FullSyncFileRecord(saveFileResponse.path(), file.getName());
        } catch (SyncNetworkException e) {
            // Keeps the network error's internal and public messages separate when converting it.
            log.error(e.getInternalMessage());
            throw new SyncException(e.getInternalMessage(), e.getPublicMessage(), e);
        } catch (FileNotFoundException e) {
            var internalMsg = String.format("Fail to find file  %s", file.getName());
            throw new SyncException(internalMsg, internalMsg, e);
        }
    }

    @VisibleForTesting
    protected String createFileListQuery(String localRepoKey, boolean addSortToQuery) {
        // escape the repo key so it cannot break out of the query string literal
        String escapedRepoKey = localRepoKey == null ? null
                : localRepoKey.replace("\\", "\\\\").replace("\"", "\\\"");
        // Selects items of the given repo with type any and includes the listed fields; a null key
        // is formatted as the text null.
        String query = String.format("items.find(  {    \"$and\":[      {\"repo\":{\"$eq\":\"%s\"}},      {\"type\":{\"$eq\":\"any\"}}    ]  }).include(\"path\",\"name\",\"sha256\",\"type\",\"depth\",\"info.props_modified\",\"info.props_md5\",\"repo\",\"modified\", \"actual_sha1\", \"actual_md5\", \"size\")", escapedRepoKey);
        // With sorting, items come back ascending by depth, then path, then name;
        // createLocalFullSyncRecord passes false.
        if (addSortToQuery) {
            query += ".sort({\"$asc\":[\"depth\",\"path\",\"name\"]})";
        }
        return query;
    }

    private FullSyncFileRecord prepareFileListLocally(FileWrapper localFileWrapper, InputStream fileListStream, BaseStreamer streamer) throws SyncException {
        log.debug("Started preparing local file: {}", localFileWrapper.getFile().getName());
        // The file must be fully written before the upload below reads it.
        FullSyncFileUtil.writeToFile(localFileWrapper.getFile(), fileListStream, streamer, appConfigurationProvider.getDataDir());
        log.debug("Finished Preparing local file: {}", localFileWrapper.getFile().getName());
        return saveFileToSystemRepo(localFileWrapper.getFile());
    }

}
