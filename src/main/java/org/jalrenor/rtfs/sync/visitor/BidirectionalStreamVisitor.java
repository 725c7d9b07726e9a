package org.jalrenor.rtfs.sync.visitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.SyncNetworkException;
import org.jalrenor.rtfs.common.rtfs.batch.Batch;
import org.jalrenor.rtfs.common.rtfs.batch.BatchInitiatorService;
import org.jalrenor.rtfs.common.rtfs.streams.events.EventType;
import org.jalrenor.rtfs.common.rtfs.streams.events.FullSyncEvent;
import org.jalrenor.rtfs.common.sorter.ItemTypeEnum;
import org.jalrenor.rtfs.common.sync.StatusCollectorImpl;
import org.jalrenor.rtfs.dto.member.MemberConnectionInfo;
import org.jalrenor.rtfs.sync.streamer.StreamElement;

@Slf4j
public class BidirectionalStreamVisitor implements DoubleStreamVisitor {

    private final BatchInitiatorService batchInitiatorService;
    private final LocalGeneratedService localGeneratedService;
    @Setter
    private MemberConnectionInfo memberConnectionInfo;
    private final Map<String, FullSyncEvent> pathToFullSyncEvent;
    @Getter
    private Batch batch;
    /**
     * Read from a system property once per instance, default 2000. A non-numeric value fails
     * construction with NumberFormatException.
     */
    private final int fullSyncBatchSize = Integer.parseInt(System.getProperty("rtfs.full.sync.batch.size", String.valueOf(2000)));

    public BidirectionalStreamVisitor(BatchInitiatorService batchInitiatorService, LocalGeneratedService localGeneratedService) {
        this.batchInitiatorService = batchInitiatorService;
        this.localGeneratedService = localGeneratedService;
        pathToFullSyncEvent = new HashMap<>();
        batch = new Batch();
    }

    /**
     * Handles the case when a local and remote item are matched by path and depth, in this case, we decide what to do
     * based on different comparisons
     *
     * @param local  - Local item to match
     * @param remote - Remote item to match
     * @return Number of sent events
     * @throws SyncNetworkException Expected when failed to send events to destination artifactory
     */
    @Override
    public int onBoth(StreamElement local, StreamElement remote) throws SyncNetworkException {
        // Items whose types differ are never replicated.
        boolean typeMismatch = !local.getType().equals(remote.getType());
        if (typeMismatch) {
            log.warn("Mismatch between item type, path: {} local type: {} remote type: {}, skipping replication", local.getFullPath(), local.getType(), remote.getType());
            return 0;
        }
        boolean isFile = ItemTypeEnum.file.signature.equals(local.getType());
        // Only files compare checksums. For folders this is always false, so they go straight to
        // the properties check.
        boolean sha256Mismatch = isFile && !local.getSha2().equals(remote.getSha2());
        // Equal timestamps count as not newer, so no update is queued.
        boolean isLocalNewer = local.getModified() > remote.getModified();
        // Check for mismatch in sha2 with newer modified date, in this case, queue an update event
        if (sha256Mismatch && isLocalNewer) {
            log.info("Local item is different and newer than remote, triggering artificial replication");
            FullSyncEvent fullSyncEvent = FullSyncEvent.builder()
                    .action(EventType.update.name())
                    .sha1(local.getSha1())
                    .sha256(local.getSha2())
                    .md5(local.getMd5())
                    .length(local.getLength())
                    .path(local.getFullPath())
                    .file(isFile)
                    .propsModified(local.getPropModified()).build();
            // Keyed by path, so a repeated path replaces the earlier event instead of adding a
            // second one.
            pathToFullSyncEvent.put(fullSyncEvent.getPath(), fullSyncEvent);
            // At the batch size, only paths kept by the filter join the batch. The buffer is
            // emptied however many survive.
            if (pathToFullSyncEvent.size() >= fullSyncBatchSize) {
                List<FullSyncEvent> filteredFullSyncEvents = getFilteredFullSyncEvents();
                pathToFullSyncEvent.clear();
                batch.addEventsToBatch(filteredFullSyncEvents);
                return checkIfExceededAndPropagate();
            } else {
                log.trace("Update event for {} was added to the local generated check, but still not propagated", local.getFullPath());
                return 0;
            }
        }
        // Missing props values count as "" and 0. A local item with no props timestamp therefore
        // never wins, since 0 <= any remote value.
        String localPropsMd5 = local.getPropsMd5() == null ? "" : local.getPropsMd5();
        String remotePropsMd5 = remote.getPropsMd5() == null ? "" : remote.getPropsMd5();
        boolean isMd5EqualOnProps = localPropsMd5.equals(remotePropsMd5);
        long localPropModified = local.getPropModified() == null ? 0L : local.getPropModified();
        long remotePropModified = remote.getPropModified() == null ? 0L : remote.getPropModified();
        // A props event is sent only when the md5s differ and the local props are strictly newer.
        if (isMd5EqualOnProps || localPropModified <= remotePropModified) {
            log.debug("Both local and remote items are identical");
            return 0;
        }
        log.info("Local properties are newer than remote, triggering artificial replication");
        FullSyncEvent fullSyncEvent = FullSyncEvent.builder()
                .action(EventType.props.name())
                .sha1(local.getSha1())
                .sha256(local.getSha2())
                .md5(local.getMd5())
                .length(local.getLength())
                .path(local.getFullPath())
                .file(isFile)
                .propsModified(local.getPropModified()).build();
        // Props events skip the local-generated filter and go straight into the batch.
        batch.addEvent(fullSyncEvent);
        return checkIfExceededAndPropagate();
    }

    /**
     * handles the case when an item is only present in local instance, in this case, we triggering an artificial replication
     *
     * @param local - Local item to match
     * @return Number of sent events
     * @throws SyncNetworkException Expected when failed to send events to destination artifactory
     */
    @Override
    public int onLocal(StreamElement local) throws SyncNetworkException {
        log.debug("Local item is on local only, triggering artificial replication: {}", local.getFullPath());
        boolean isFile = ItemTypeEnum.file.signature.equals(local.getType());
        FullSyncEvent fullSyncEvent = FullSyncEvent.builder()
                .action(EventType.create.name())
                .path(local.getFullPath())
                .file(isFile)
                .sha1(local.getSha1())
                .sha256(local.getSha2())
                .md5(local.getMd5())
                .length(local.getLength())
                .propsModified(local.getPropModified()).build();
        // Folder creates bypass the local-generated filter; file creates are buffered and
        // filtered.
        if (!isFile) {
            batch.addEvent(fullSyncEvent);
            return checkIfExceededAndPropagate();
        } else {
            pathToFullSyncEvent.put(fullSyncEvent.getPath(), fullSyncEvent);
            if (pathToFullSyncEvent.size() >= fullSyncBatchSize) {
                List<FullSyncEvent> filteredFullSyncEvents = getFilteredFullSyncEvents();
                pathToFullSyncEvent.clear();
                batch.addEventsToBatch(filteredFullSyncEvents);
                return checkIfExceededAndPropagate();
            } else {
                return 0;
            }
        }
    }

    /**
     * Called when a remote item is only present in the destination artifactory, in this case the item is skipped
     *
     * @param remote - Remote item to match
     * @return 0 triggered event count
     */
    @Override
    public int onRemote(StreamElement remote) {
        log.debug("Remote item on remote only, skipping item: {}", remote.getFullPath());
        return 0;
    }

    /**
     * Call when we finish iterating both local and remote streams, in this case we finish propagation all events
     * that are left, if there are no pending events it won't do anything
     *
     * @param statusCollector - Status collector instance for this propagation process
     * @throws SyncNetworkException Expected when failed to send events to destination artifactory
     */
    @Override
    public void visitLast(StatusCollectorImpl statusCollector) throws SyncNetworkException {
        // With nothing buffered, a non-empty batch is sent as is. With buffered paths, they are
        // filtered and the batch is sent even if it ends up empty. If both are empty, nothing is
        // sent.
        if (pathToFullSyncEvent.isEmpty() && !batch.getEvents().isEmpty()) {
            batchInitiatorService.propagateLast(memberConnectionInfo, statusCollector, batch);
            batch = new Batch();
        } else if (!pathToFullSyncEvent.isEmpty()) {
            List<FullSyncEvent> filteredFullSyncEvents = getFilteredFullSyncEvents();
            if (!filteredFullSyncEvents.isEmpty()){
                batch.addEventsToBatch(filteredFullSyncEvents);
            }
            pathToFullSyncEvent.clear();
            batchInitiatorService.propagateLast(memberConnectionInfo, statusCollector, batch);
            batch = new Batch();
        }
    }

    private List<FullSyncEvent> getFilteredFullSyncEvents() throws SyncNetworkException {
        log.debug("starting filtering local generated files");
        // memberConnectionInfo must be set before any buffered events are filtered.
        List<String> filterLocalGenerated = localGeneratedService.filterLocalGenerated(memberConnectionInfo.getLocalRepoKey(), pathToFullSyncEvent.keySet().stream().toList());
        log.debug("finished filtering {}/{} local generated files", filterLocalGenerated.size(), pathToFullSyncEvent.size());
        return pathToFullSyncEvent.values()
                .stream()
                .filter(artifactEvent -> filterLocalGenerated.stream().anyMatch(file -> file.equals(artifactEvent.getPath())))
                .toList();
    }

    /**
     * Sends only once the batch has reached the batch size, and returns the propagated count.
     * Smaller remainders wait for visitLast.
     */
    private int checkIfExceededAndPropagate() {
        if (batch.getEvents().size() >= fullSyncBatchSize) {
            int propagated = batchInitiatorService.propagateFullSyncBatch(memberConnectionInfo, batch, fullSyncBatchSize);
            batch = new Batch();
            return propagated;
        } else {
            return 0;
        }
    }
}
