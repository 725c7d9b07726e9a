/*
 * Moves federated repository configuration and replication queues from the current service to
 * RTFS. configPhase reads the repository configurations and posts them to RTFS in batches,
 * returning the same list. waitForEventsPhase takes such a list, sets the migration status, reads
 * the last event id, and runs the inherited queue start/stop step with that id. It then removes
 * the returned queues and marks the migration completed. The queue overrides build URIs against a
 * given service URL and send PUT or POST requests, each expecting a fixed HTTP status.
 */
package org.jalrenor.rtfs;

import com.google.common.collect.Lists;

import java.net.URISyntaxException;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.dto.queue.QueueState;

public class RtToRtfsMigration extends MigrationBase {

    public RtToRtfsMigration(String baseUrl, Supplier<String> accessToken, int socketTimeout, Boolean force, int importBatchesSize) {
        super(baseUrl, accessToken,socketTimeout, force, importBatchesSize);
    }

    @Override
    protected List<FederatedConfigInfo> configPhase() throws MigrationException {
        try {
            List<FederatedConfigInfo> federatedConfigInfos = getReposConfiguration();
            importRTFSConfig(federatedConfigInfos, rtfsUrl, importBatchesSize);
            return federatedConfigInfos;
        } catch (MigrationException e) {
            System.out.println("Fai9led to migrate RTFS config");
            throw new MigrationException(e.getMessage(), e);
        }
    }
    @Override
    protected void waitForEventsPhase(List<FederatedConfigInfo> federatedConfigInfos) throws MigrationException {
        try {
            System.out.println("log started updating status to 'MIGRATING_EVENTS_TO_RTFS'...");
            changeStatus(rtUrl, "MIGRATING_EVENTS_TO_RTFS");
            System.out.println("Getting last id in system...");
            Long lastIdInSystem = getLastIdInSystem();
            System.out.println("Starting operations on queues...");
            Instant start = Instant.now();
            Set<MirrorMemberInfoWithRepo> mirrorMemberInfoWithRepos = startStopQueues(federatedConfigInfos, lastIdInSystem);
            System.out.println("Operations on queues took: " + (Instant.now().toEpochMilli() - start.toEpochMilli()) + " ms");
            // Only the members returned by startStopQueues are removed.
            removeQueues(mirrorMemberInfoWithRepos);
            changeStatus(rtUrl, "MIGRATION_COMPLETED");
        } catch (Exception e) {
            actOnRTFS(false);
            System.out.println("Failed during events phase: " + e.getMessage());
            throw new MigrationException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean isEnabled() {
        // Always true here; RtfsImportConfigMigration overrides it to return false.
        return true;
    }

    @Override
    protected void changeQueueStatus(String serviceUrl, String remoteUrl, String remoteKey, String localKey, MemberQueueState state) throws URISyntaxException, MigrationException {
        // Posts to "<serviceUrl>/queue/reset" with a "time" parameter set to the current epoch
        // milliseconds, taken when this method runs; the body is the serialized QueueState, and a
        // 202 response is expected.
        URIBuilder builder = new URIBuilder("%s/queue/reset".formatted(serviceUrl));
        long timeToReset = Instant.now().toEpochMilli();
        builder.setParameter("time", String.valueOf(timeToReset));
        HttpPost httpPost = new HttpPost(builder.build());
        QueueState queueInfo = new QueueState(remoteUrl, remoteKey, localKey, state);
        httpPost.setEntity(createStringEntity(queueInfo));
        execute(HttpStatus.SC_ACCEPTED, httpPost);
    }

    void importRTFSConfig(List<FederatedConfigInfo> federatedConfigInfo, String rtfsUrl, int importBatchesSize) throws MigrationException {
        // Ensure importBatchesSize is positive and greater than zero; default to 1000 if not
        int effectiveBatchSize = (importBatchesSize > 0) ? importBatchesSize : 1000;
        System.out.println("Starting import of RTFS config with batch size: " + effectiveBatchSize);
        // Partition the input list into sublists (batches) of the effective batch size
        List<List<FederatedConfigInfo>> partitions = Lists.partition(federatedConfigInfo, effectiveBatchSize);
        // Iterate over each batch (sublist) of repositories
        for (List<FederatedConfigInfo> repoConfigInfoList : partitions) {
            System.out.println("Processing batch of size " + repoConfigInfoList.size());
            // Create the request or operation to import this batch
            HttpPost httpPost = createImportRequest(rtfsUrl, repoConfigInfoList);
            // Execute the HTTP POST request to send the batch to RTFS
            execute(HttpStatus.SC_OK, httpPost);
            System.out.println("Executed HTTP POST request for batch");
        }
        System.out.println("Completed import of RTFS config");
    }

    // Helper method to create the HTTP POST request for a batch
    private HttpPost createImportRequest(String rtfsUrl, List<FederatedConfigInfo> batch) {
        // Targets rtfsUrl plus "/import/config", with the batch serialized as the request body.
        HttpPost httpPost = new HttpPost("%s/import/config".formatted(rtfsUrl));
        httpPost.setEntity(createStringEntity(batch));
        return httpPost;
    }

    @Override
    public void stopQueue(String serviceUrl, String remoteUrl, String remoteKey, String localKey) throws URISyntaxException, MigrationException {
        // Sends a PUT to "<serviceUrl>/queue/stop" with source_key, remote_member_key and
        // remote_member as query parameters, expecting 202; these parameter names differ from
        // those used by startQueue.
        URIBuilder builder = new URIBuilder("%s/queue/stop".formatted(serviceUrl));
        builder.setParameter("source_key", localKey);
        builder.setParameter("remote_member_key", remoteKey);
        builder.setParameter("remote_member", remoteUrl);
        executePut(builder.build(), HttpStatus.SC_ACCEPTED);
    }

    @Override
    public void startQueue(String serviceUrl, String remoteUrl, String remoteKey, String localKey, MemberQueueState state) throws MigrationException, URISyntaxException {
        // Sends a PUT to "<serviceUrl>/queue/status" with repoKey, remoteKey, remoteUrl and a
        // status string mapped from the state, expecting 200.
        URIBuilder builder = new URIBuilder("%s/queue/status".formatted(serviceUrl));
        builder.setParameter("repoKey", localKey);
        builder.setParameter("remoteKey", remoteKey);
        builder.setParameter("remoteUrl", remoteUrl);
        String status = getStatusFromState(state);
        builder.setParameter("status", status);
        executePut(builder.build(), HttpStatus.SC_OK);
    }

    @Override
    protected String getNewService() {
        return rtfsUrl;
    }

    @Override
    protected String getCurrentService() {
        // Appends "/api/federation" to rtUrl, so a base of "X" gives "X/api/federation".
        return "%s%s".formatted(rtUrl, "/api/federation");
    }
}
