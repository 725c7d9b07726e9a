package org.jalrenor.rtfs.sync.visitor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.sync.FullSyncInfo;
import org.jalrenor.rtfs.common.sync.StatusCollectorImpl;
import org.jalrenor.rtfs.sync.streamer.FileStreamer;
import org.jalrenor.rtfs.sync.streamer.StreamElement;

/**
 * Handles all the double stream logic for full sync, this means comparing the matching between each remote and local item
 * and trigger an artificial replication in case of a newer local item
 */
@Slf4j
public class DoubleFileListStreamTraversal {

    @Getter
    private final StatusCollectorImpl statusCollector;
    private final AtomicInteger replicatedItems;
    private final String replicationName;

    public DoubleFileListStreamTraversal(FullSyncInfo fullSyncInfo, String remoteUrl) {
        final long startTime = System.currentTimeMillis();
        // For local repo "r1", URL "u" and remote repo "r2" this gives
        // "full_sync_from_r1_to_u/r2".
        this.replicationName = "full_sync_from_" + fullSyncInfo.localRepoKey() + "_to_" + remoteUrl + "/" + fullSyncInfo.remoteRepoKey();
        replicatedItems = new AtomicInteger();
        // Start time is taken at construction, not when visit begins.
        statusCollector = new StatusCollectorImpl(replicatedItems, replicationName, startTime, null);
    }

    /**
     * Start visiting local and remote stream based on given path and depth
     *
     * @param doubleStreamVisitor Double stream visitor to trigger per comparison state to match
     * @param localStream         Local file list file
     * @param memberStream        Remote file list file
     * @throws SyncNetworkException Early warning exception in case of immediate failure of visitor
     * @throws SyncException        When failed to init given streams
     */
    public void visit(DoubleStreamVisitor doubleStreamVisitor, File localStream, File memberStream) throws SyncNetworkException, SyncException {
        // visit never calls visitLast, so events still pending stay in the visitor.
        log.info("Starting visit for {}", replicationName);
        // Both streamers are closed on any exit. An IOException from next() is also wrapped with
        // this init message, while SyncNetworkException from the visitor passes through unchanged.
        try (FileStreamer local = new FileStreamer(localStream); FileStreamer remote = new FileStreamer(memberStream)) {
            int result;
            log.debug("Starting to visit local and remote files in full sync");
            StreamElement localStreamElement = local.next();
            StreamElement remoteStreamElement = remote.next();
            // Merge join over two lists that must both be sorted in StreamElement.compareTo order.
            // The side that sorts lower is reported alone and advanced, and the loop runs until
            // both sides are exhausted.
            while ((remoteStreamElement != null) || (localStreamElement != null)) {
                result = comparePathAndDepth(localStreamElement, remoteStreamElement);
                if (result == 0) {
                    statusCollector.collect(doubleStreamVisitor.onBoth(localStreamElement, remoteStreamElement));
                    localStreamElement = local.next();
                    remoteStreamElement = remote.next();
                } else if (result > 0) {
                    statusCollector.collect(doubleStreamVisitor.onRemote(remoteStreamElement));
                    remoteStreamElement = remote.next();
                } else {
                    statusCollector.collect(doubleStreamVisitor.onLocal(localStreamElement));
                    localStreamElement = local.next();
                }
            }
        } catch (IOException e) {
            throw new SyncException("Failed to init both local and remote streams for visitor", "Failed to init both local and remote streams for visitor", e);
        }
    }


    /**
     * Compares two elements by path and depth; a null first element is compared with the sides swapped
     *
     * @param first  - first compared field
     * @param second - second compared field
     * @return 0 when equal - path and depth are same
     */
    public int comparePathAndDepth(StreamElement first, StreamElement second) {
        // Swapping the sides keeps compareTo from being called on null, and the negator restores
        // the original sign. So when local runs out first, the result is positive and the remote
        // item goes to onRemote.
        int negator = 1;
        if (first == null) {
            StreamElement tmp = second;
            second = first;
            first = tmp;
            negator = -1;
        }
        return negator * first.compareTo(second);
    }
}
