/*
 * Moves federation queue handling from the service at rtfsUrl to the one under rtUrl, through the
 * phase hooks of MigrationBase. configPhase reads the repository configuration and posts it to the
 * current service to learn each queue's state. waitForEventsPhase reads the last event id, records
 * the start instant, then runs the queue start/stop operations and removes the queues, timing the
 * whole step. startQueue posts a reset whose time comes from that start instant, or from two hours
 * before now when forced. The start field and the access token, refreshed on a retry, are the
 * state shared across these calls.
 */
package org.jalrenor.rtfs;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.dto.queue.QueueState;

/**
 * Reverse direction: the current service is rtfsUrl and the new one is rtUrl + "/api/federation".
 */
public class RtfsToRtMigration extends MigrationBase {

    /**
     * Set when the queue operations begin. getTimeToReset reads it when not forced, so startQueue
     * must run only after waitForEventsPhase has set it.
     */
    private Instant start;

    public RtfsToRtMigration(String baseUrl, Supplier<String> accessToken, int socketTimeout, Boolean force, int importBatchesSize) {
        super(baseUrl, accessToken, socketTimeout, force, importBatchesSize);
    }

    @Override
    protected void waitForEventsPhase(List<FederatedConfigInfo> federatedConfigInfos) throws MigrationException {
        try {
            // Read before any queue operation, so the id passed on marks the point the queue
            // operations are tied to.
            Long lastIdInSystem = getLastIdInSystem();
            System.out.println("Starting operations on queues...");
            // Set before startStopQueues and removeQueues so any reset built during them sees this
            // instant; if unset, getTimeToReset without force would throw a NullPointerException
            // on start.
            start = Instant.now();
            Set<MirrorMemberInfoWithRepo> mirrorMemberInfoWithRepos = startStopQueues(federatedConfigInfos, lastIdInSystem);
            removeQueues(mirrorMemberInfoWithRepos);
            // Elapsed time is measured from the same start instant used for resets, so it covers
            // both startStopQueues and removeQueues.
            System.out.println("Operations on the queues took: " + (Instant.now().toEpochMilli() - start.toEpochMilli()) + " ms");
        } catch (URISyntaxException e) {
            System.out.println("Failed on uri during events phase " + e.getMessage());
            // Only URI syntax errors are wrapped here; MigrationException from the queue calls
            // propagates unchanged.
            throw new MigrationException(e.getMessage(), e);
        }

    }

    @Override
    protected boolean isEnabled() {
        // Always reports false, whatever the configuration or force flag.
        return false;
    }

    @Override
    protected List<FederatedConfigInfo> configPhase() throws MigrationException {
        List<FederatedConfigInfo> reposConfiguration = getReposConfiguration();
        // Passing true allows one token refresh and resend inside getReposState.
        return getReposState(reposConfiguration, true);
    }

    /**
     * Returns the configs with their queue state as reported by the current service, rather than
     * the raw config. A status in RETRY_STATUS_CODES refetches the token and resends the same list
     * once; the same status again fails.
     */
    private List<FederatedConfigInfo> getReposState(List<FederatedConfigInfo> reposConfiguration, boolean withRetry) throws MigrationException {
        try {
            // The current service is rtfsUrl, so this posts to rtfsUrl + "/queue/statuses".
            URIBuilder builder = new URIBuilder("%s/queue/statuses".formatted(getCurrentService()));
            HttpPost httpPost = new HttpPost(builder.build());
            HttpBaseUtils.setAuthHeader(httpPost, accessToken);
            HttpBaseUtils.setUserAgent(httpPost);
            httpPost.setEntity(createStringEntity(reposConfiguration));
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                int returnedStatusCode = response.getStatusLine().getStatusCode();
                if (RETRY_STATUS_CODES.contains(returnedStatusCode)) {
                    // The body is drained so the pooled connection is released before the retry
                    // request or the exception.
                    EntityUtils.consume(response.getEntity());
                    if (!withRetry) {
                        throw new MigrationException("Received status: %d".formatted(returnedStatusCode), new Throwable());
                    }
                    // The token is fetched again before resending; the recursive call passes
                    // false, so at most two requests are made.
                    accessToken = accessTokenSupplier.get();
                    return getReposState(reposConfiguration, false);
                }
                String entityString = EntityUtils.toString(response.getEntity());
                System.out.println("Got the following repos configuration with state...:\n" + entityString);
                // The response body is expected to be a JSON array of configs, parsed into a new
                // list rather than merged into reposConfiguration.
                return JsonUtils.getInstance().readValue(entityString, new TypeReference<List<FederatedConfigInfo>>(){});
            } catch (IOException e) {
                // The URI is built again only to name the target in the log line.
                System.out.printf("Failure upon reaching to %s due to: %s%n", builder.build(), e.getMessage());
                throw new MigrationException(e.getMessage(), e);
            }
        } catch (URISyntaxException e) {
            System.out.println("Failed to parse url: " + rtUrl);
            throw new MigrationException(e.getMessage(), e);
        }
    }

    @Override
    protected void startQueue(String serviceUrl, String remoteUrl, String remoteKey, String localKey, MemberQueueState state) throws MigrationException, URISyntaxException {
        URIBuilder builder = new URIBuilder("%s/queue/reset".formatted(serviceUrl));
        long timeToReset = getTimeToReset();
        // The reset time is sent in epoch milliseconds, e.g. a forced reset at 10:00 UTC sends the
        // millis for 08:00 UTC.
        builder.setParameter("time", String.valueOf(timeToReset));
        HttpPost httpPost = new HttpPost(builder.build());
        QueueState queueInfo = new QueueState(remoteUrl, remoteKey, localKey, state);
        httpPost.setEntity(createStringEntity(queueInfo));
        // The reset counts as successful only on 202 Accepted.
        execute(HttpStatus.SC_ACCEPTED, httpPost);
    }

    @Override
    protected void changeQueueStatus(String serviceUrl, String remoteUrl, String remoteKey, String localKey, MemberQueueState state) throws URISyntaxException, MigrationException {
        URIBuilder builder = new URIBuilder("%s/queue/status".formatted(serviceUrl));
        builder.setParameter("repoKey", localKey);
        builder.setParameter("remoteKey", remoteKey);
        builder.setParameter("remoteUrl", remoteUrl);
        // The queue state is turned into the status text the endpoint expects before it is added
        // as a query parameter.
        String status = getStatusFromState(state);
        builder.setParameter("status", status);
        // Unlike stop and reset, a status change expects 200 OK.
        executePut(builder.build(), HttpStatus.SC_OK);
    }

    /**
     * When forced, the reset time is two hours before now, e.g. now at 10:00 gives 08:00 in epoch
     * millis. Otherwise it is the moment the queue operations began.
     */
    private long getTimeToReset() {
        if (force) {
            Instant minus = Instant.now().minus(2, ChronoUnit.HOURS);
            System.out.println("Forcing time to reset: " + minus.toString());
            return minus.toEpochMilli();
        }
        return start.toEpochMilli();
    }

    @Override
    protected void stopQueue(String serviceUrl, String remoteUrl, String remoteKey, String localKey) throws URISyntaxException, MigrationException {
        URIBuilder builder = new URIBuilder("%s/queue/stop".formatted(serviceUrl));
        // The stop endpoint takes snake_case parameter names, unlike the camelCase names used by
        // the status endpoint.
        builder.setParameter("source_key", localKey);
        builder.setParameter("remote_member_key", remoteKey);
        builder.setParameter("remote_member", remoteUrl);
        executePut(builder.build(), HttpStatus.SC_ACCEPTED);
    }

    @Override
    protected String getNewService() {
        // Queue calls meant for the new service go under rtUrl's "/api/federation" path, not the
        // bare rtUrl.
        return  "%s%s".formatted(rtUrl, "/api/federation");
    }

    @Override
    protected String getCurrentService() {
        // rtfsUrl is returned as given, with no path appended.
        return  rtfsUrl;
    }

}
