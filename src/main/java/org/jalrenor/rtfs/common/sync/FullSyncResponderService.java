package org.jalrenor.rtfs.common.sync;

import java.io.InputStream;

import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.network.rtfs.request.FileListRequest;

/**
 * Defines service to fetch file list for full sync of the repository.
 *
 */
public interface FullSyncResponderService {


    /**
     * Fetches file list for passed repo.
     *
     * @param fileListRequest file list request
     * @return input stream to the response for full file tree
     */
    InputStream getFileList(FileListRequest fileListRequest) throws SyncException;
}
