package org.jalrenor.rtfs.sync;

import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.sync.streamer.BaseStreamer;
import org.jalrenor.storage.hqc.model.HeavyQueryCache;

public interface FullSyncLocalRecordService {

    /**
     * Declares no checked exceptions, so failures can only travel back in the result's
     * throwableOptional.
     */
    FullSyncLocalResult<FullSyncFileRecord> prepareAsyncLocalRecord(String repoKeyWithTenant);

    File prepareLocalRecord(String repoKeyWithTenant) throws SyncException;

    /**
     * Results are cached under the full_sync_file_list type, with expiry held between the lower
     * and upper bounds.
     */
    @HeavyQueryCache(hqcType = "full_sync_file_list",
            minCallableDurationMillis = 1,
            expiryFactor = 500,
            threadLockPeriod = 3600,
            expiryUpperBound = 600000,
            expiryLowerBound = 300000)
    FullSyncFileRecord createLocalFullSyncRecord(FileWrapper fileWrapper, BaseStreamer streamer) throws SyncException, SyncNetworkException, IOException;

    /**
     * The local file lists that full syncs started here use, each with the ids of the members it
     * is compared with.
     */
    Multimap<String, String> getInitiatorFileListsInUse();

    /**
     * The file lists being sent to members that asked for them.
     */
    Set<String> getResponderFileListsInUse();

}
