/*
 * Moves the event queues of federated repository members from a current service to a new one over
 * HTTP. The constructor normalizes the platform URL, builds one pooled client and fetches a bearer
 * token that every request shares and that is refreshed on auth failures. startMigration sends the
 * RTFS switch, then runs the subclass config phase and the wait-for-events phase in that order.
 * startStopQueues polls each member's remaining events on the current service and, once drained,
 * forced, disabled or unhealthy, starts its queue on the new service and marks the old one
 * STOPPED. A failure while starting or stopping a queue sends the negated RTFS switch before
 * raising MigrationException.
 */
package org.jalrenor.rtfs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.dto.queue.QueuePosition;
import org.slf4j.LoggerFactory;

public abstract class MigrationBase {
    /**
     * queueRemaining and RtfsToRtMigration's getReposState refetch the token and repeat the call
     * once on any of these statuses.
     */
    protected static final List<Integer> RETRY_STATUS_CODES = List.of(HttpStatus.SC_FORBIDDEN, HttpStatus.SC_UNAUTHORIZED, HttpStatus.SC_GATEWAY_TIMEOUT, HttpStatus.SC_BAD_GATEWAY, HttpStatus.SC_SERVICE_UNAVAILABLE);
    /**
     * Base path under rtUrl for the RTFS switch, migration status and repository configuration
     * endpoints.
     */
    static final String FEDERATION_API = "/api/federation";
    /**
     * Boxed, and null counts as false because migrateRepoQueue tests Boolean.TRUE.equals; when
     * true, members move without waiting for their remaining events to reach zero.
     */
    final Boolean force;
    int importBatchesSize;
    /**
     * Shared by every request, with each response closed in try-with-resources so its connection
     * goes back to the pool of 50.
     */
    CloseableHttpClient client;
    Supplier<String> accessTokenSupplier;
    String accessToken;
    /**
     * Platform URL ending in /artifactory with no trailing slash; prefix of the federation API
     * calls and of rtfsUrl.
     */
    String rtUrl;
    String rtfsUrl;

    /**
     * Logger levels are lowered before the client is built, and the token supplier is called last,
     * once, while the URL fields are set.
     */
    MigrationBase(String platformUrl, Supplier<String> accessTokenSupplier, int socketTimeout, Boolean force, int importBatchesSize) {
        removeUnusedLoggers();
        this.force = force;
        HttpBuilder httpBuilder = new HttpBuilder();
        this.client = httpBuilder.maxConnectionsPerRoute(50)
                .maxTotalConnections(50)
                .redirectStrategy(new LaxRedirectStrategy())
                .socketTimeout(socketTimeout)
                .connectionPoolTTL(30)
                .retry(5)
                .build();

        retrieveAccessToken(platformUrl, accessTokenSupplier, importBatchesSize);
    }

    /**
     * Only one trailing slash is stripped before the suffix check. Example: 'x/' becomes 'x', then
     * 'x/artifactory', giving rtfsUrl 'x/artifactory/service/rtfs'; 'x/artifactory/' only loses
     * its slash.
     */
    private void retrieveAccessToken(String platformUrl, Supplier<String> accessTokenSupplier, int importBatchesSize) {
        this.rtUrl = platformUrl;
        if (rtUrl.endsWith("/")) {
            this.rtUrl = rtUrl.substring(0, rtUrl.length() - 1);
        }
        if (!rtUrl.endsWith("/artifactory")) {
            this.rtUrl = "%s/artifactory".formatted(rtUrl);
        }
        this.rtfsUrl = "%s/service/rtfs".formatted(rtUrl);
        this.accessTokenSupplier = accessTokenSupplier;
        // The token is fetched once here. It is replaced only when a 401/403 (or, in
        // queueRemaining and RtfsToRtMigration's getReposState, a gateway status) comes back.
        this.accessToken = accessTokenSupplier.get();
        System.out.println("Retrieved access token");
        this.importBatchesSize = importBatchesSize;
    }

    /**
     * The switch is sent with isEnabled() before configPhase runs, and waitForEventsPhase gets
     * that phase's result; elapsed time is printed in whole seconds, truncated.
     */
    public void startMigration() throws MigrationException, URISyntaxException {
        Instant now = Instant.now();
        System.out.printf("Starting migration for: %s at: %s%n", rtUrl, now.toEpochMilli());
        actOnRTFS(isEnabled());
        List<FederatedConfigInfo> federatedConfigInfos = configPhase();
        waitForEventsPhase(federatedConfigInfos);
        Duration between = Duration.between(now, Instant.now());
        System.out.printf("Done migration for %s in %s seconds%n", rtUrl, between.toSeconds());
    }

    protected abstract void waitForEventsPhase(List<FederatedConfigInfo> federatedConfigInfos) throws MigrationException;

    protected abstract List<FederatedConfigInfo> configPhase() throws MigrationException;

    protected abstract void startQueue(String service, String remoteUrl, String remoteKey, String localKey, MemberQueueState state) throws MigrationException, URISyntaxException;

    protected abstract void stopQueue(String service, String remoteUrl, String remoteKey, String localKey) throws URISyntaxException, MigrationException;

    protected abstract void changeQueueStatus(String service, String remoteUrl, String remoteKey, String localKey, MemberQueueState state) throws URISyntaxException, MigrationException;

    /**
     * Value sent to the RTFS switch at start; its negation is sent when starting or stopping a
     * queue fails.
     */
    protected abstract boolean isEnabled();

    /**
     * Tries to stop every member's queue on the current service, logging each failure and carrying
     * on, then fails once if any member could not be stopped.
     */
    void removeQueues(Set<MirrorMemberInfoWithRepo> mirrorMemberInfoWithRepos) throws MigrationException {
        Set<MirrorMemberInfoWithRepo> failedMirrorMemberInfos = new HashSet<>();
        for (MirrorMemberInfoWithRepo mirrorMemberInfoWithRepo : mirrorMemberInfoWithRepos) {
            try {
                System.out.println("Removing queue for: " + mirrorMemberInfoWithRepo.getRemoteUrlWithRepoKey() + " " + mirrorMemberInfoWithRepo.getLocalKey());
                stopQueue(mirrorMemberInfoWithRepo.getRemoteUrl(), mirrorMemberInfoWithRepo.getRemoteKey(), mirrorMemberInfoWithRepo.getLocalKey());
            } catch (MigrationException | URISyntaxException e) {
                System.out.println("Failed to stop queue of repo " + mirrorMemberInfoWithRepo.getLocalKey() + " and remote: " + mirrorMemberInfoWithRepo.getRemoteUrlWithRepoKey() + " due to: " + e.getMessage());
                failedMirrorMemberInfos.add(mirrorMemberInfoWithRepo);
            }
        }
        if (!failedMirrorMemberInfos.isEmpty()) {
            List<String> failedRepoNames = failedMirrorMemberInfos.stream().map(MirrorMemberInfoWithRepo::getLocalKey).toList();
            // Names are local keys taken from a set of members, so a repo with several failed
            // members is listed once per member.
            throw new MigrationException("Migration failed to remove the following queues: " + failedRepoNames, new Throwable());
        }
    }

    /**
     * Builds one map entry per repo-member pair and keeps making passes over it until each entry
     * has been skipped, moved to the new service, or discarded after the wait limit.
     * lastIdInSystem goes into every QueuePosition sent to queueRemaining.
     */
    Set<MirrorMemberInfoWithRepo> startStopQueues(List<FederatedConfigInfo> federatedConfigInfos, Long lastIdInSystem) throws MigrationException, URISyntaxException {
        // The value -1 marks a member not yet seen with pending events; Collectors.toMap throws
        // IllegalStateException if two pairs compare equal.
        Map<MirrorMemberInfoWithRepo, Long> mirrorMemberInfos = federatedConfigInfos
                .stream()
                .flatMap(federatedConfigInfo ->
                        federatedConfigInfo.getMembers()
                                .stream()
                                .map(mirrorMemberInfo -> new MirrorMemberInfoWithRepo(federatedConfigInfo.getRepoKey(), mirrorMemberInfo))
                                .toList()
                                .stream())
                .collect(Collectors.toMap(mirrorMemberInfoWithRepo -> mirrorMemberInfoWithRepo, mirrorMemberInfoWithRepo -> -1L));
        System.out.println("Size of mirrorMemberInfos: " + mirrorMemberInfos.size());
        // Copied before the map is drained, so the caller gets every member, including stopped,
        // moved and discarded ones.
        Set<MirrorMemberInfoWithRepo> mirrorMemberInfoSet = new HashSet<>(mirrorMemberInfos.keySet());
        // Passes follow one another with no pause, and each pass asks the current service again
        // for the remaining count.
        while (!mirrorMemberInfos.isEmpty()) {
            // Iterate over a snapshot because the loop body removes entries from the map.
            Set<MirrorMemberInfoWithRepo> mirrorMembers = new HashSet<>(mirrorMemberInfos.keySet());
            for (MirrorMemberInfoWithRepo mirrorMemberInfo : mirrorMembers) {
                String remoteUrl = mirrorMemberInfo.getRemoteUrl();
                String remoteKey = mirrorMemberInfo.getRemoteKey();
                String localKey = mirrorMemberInfo.getLocalKey();
                // A member already STOPPED is dropped from polling and left untouched.
                if (MemberQueueState.STOPPED.equals(mirrorMemberInfo.getState())) {
                    System.out.printf("Found stopped member %s/%s for repo %s. Continue to the next one%n", remoteUrl, remoteKey, localKey);
                    mirrorMemberInfos.remove(mirrorMemberInfo);
                    continue;
                }
                System.out.println("Migrating repo: " + localKey + " from: " + remoteUrl);
                QueuePosition queuePosition = new QueuePosition(remoteUrl, remoteKey, localKey, lastIdInSystem);
                // Disabled members and those in PENDING_FS or ERROR move at once without waiting
                // for their queue to drain; a null state does not match here and goes on to
                // migrateRepoQueue.
                if (!mirrorMemberInfo.isEnabled() || notHealthyState(mirrorMemberInfo.getState())) {
                    System.out.println("Member %s is enabled: %s and with state: %s".formatted(remoteUrl, mirrorMemberInfo.isEnabled(), mirrorMemberInfo.getState()));
                    MemberQueueState state = mirrorMemberInfo.getState();
                    startQueue(remoteUrl, remoteKey, localKey, state);
                    // A member with no state gets no STOPPED mark on the current service.
                    if (state != null) {
                        changeQueueStatus(getCurrentService(), remoteUrl, remoteKey, localKey, MemberQueueState.STOPPED);
                    }
                    mirrorMemberInfos.remove(mirrorMemberInfo);
                    continue;
                }
                // May leave the member in the map, so it is checked again on the next pass.
                migrateRepoQueue(mirrorMemberInfos, mirrorMemberInfo, remoteUrl, remoteKey, localKey, queuePosition);
            }
        }
        return mirrorMemberInfoSet;
    }

    private boolean notHealthyState(MemberQueueState state) {
        return MemberQueueState.PENDING_FS.equals(state) || MemberQueueState.ERROR.equals(state);
    }

    /**
     * Moves the member only once the current service reports zero remaining events or force is
     * true; otherwise it starts a 20-minute clock on the first non-zero reading and drops the
     * member when that clock runs out, without starting its queue.
     */
    private void migrateRepoQueue(Map<MirrorMemberInfoWithRepo, Long> mirrorMemberInfos, MirrorMemberInfoWithRepo mirrorMemberInfo, String remoteUrl, String remoteKey, String localKey, QueuePosition queuePosition) throws MigrationException, URISyntaxException {
        Long remainingEvents = queueRemaining(queuePosition);
        System.out.printf("For repo %s and member %s events remaining: %s%n", localKey, mirrorMemberInfo.getRemoteUrlWithRepoKey(), remainingEvents);
        if (remainingEvents != 0 && !Boolean.TRUE.equals(force)) {
            Long startTime = mirrorMemberInfos.get(mirrorMemberInfo);
            Instant currentTime = Instant.now();
            // First non-zero reading: store the time in the map and leave the member for the next
            // pass.
            if (startTime == -1L) {
                mirrorMemberInfos.put(mirrorMemberInfo, currentTime.toEpochMilli());
                return;
            }
            // Example: stored at T, a pass at T+19 minutes keeps waiting, while a pass at T+21
            // minutes removes the member and only logs it.
            if (Instant.ofEpochMilli(startTime).plus(20, ChronoUnit.MINUTES).isBefore(currentTime)) {
                String errMsg = String.format("Repo %s and member %s wasn't migrated for 20 minutes. Discarding.%n", localKey, mirrorMemberInfo.getRemoteUrlWithRepoKey());
                System.out.println(errMsg);
                mirrorMemberInfos.remove(mirrorMemberInfo);
            }
            return;
        }
        // Reached when nothing remains or force is true: start on the new service, then mark the
        // current one STOPPED if the member had a state.
        MemberQueueState state = mirrorMemberInfo.getState();
        startQueue(remoteUrl, remoteKey, localKey, state);
        if (state != null) {
            changeQueueStatus(getCurrentService(), remoteUrl, remoteKey, localKey, MemberQueueState.STOPPED);
        }
        mirrorMemberInfos.remove(mirrorMemberInfo);
    }

    /**
     * Starts the member's queue on the new service; any exception, checked or not, sends the
     * negated RTFS switch and is rethrown as MigrationException.
     */
    void startQueue(String remoteUrl, String remoteKey, String localKey, MemberQueueState state) throws MigrationException, URISyntaxException {
        try {
            startQueue(getNewService(), remoteUrl, remoteKey, localKey, state);
        } catch (Exception e) {
            actOnRTFS(!isEnabled());
            System.out.println("Migration failed. Please run the revert migration to be back to normal");
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * Stops the member's queue on the current service, with the same negated-switch handling as
     * startQueue on failure.
     */
    private void stopQueue(String remoteUrl, String remoteKey, String localKey) throws MigrationException, URISyntaxException {
        try {
            stopQueue(getCurrentService(), remoteUrl, remoteKey, localKey);
        } catch (Exception e) {
            actOnRTFS(!isEnabled());
            System.out.println("Failed to stop the queue. Migration failed. Please revert before trying again. Error msg: " + e.getMessage());
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * The status code is not checked: the body must be a plain number, and a non-numeric body
     * throws NumberFormatException, which is not wrapped.
     */
    Long getLastIdInSystem() throws URISyntaxException, MigrationException {
        String currentService = getCurrentService();
        URIBuilder builder = new URIBuilder("%s/lastIdInSystem".formatted(currentService));
        HttpGet httpGet = new HttpGet(builder.build());
        HttpBaseUtils.setAuthHeader(httpGet, accessToken);
        HttpBaseUtils.setUserAgent(httpGet);
        try (CloseableHttpResponse response = client.execute(httpGet)) {
            String entityString = EntityUtils.toString(response.getEntity());
            System.out.println("Last id in system: " + entityString);
            EntityUtils.consume(response.getEntity());
            return Long.parseLong(entityString);
        } catch (IOException e) {
            System.out.println("Failed to get last id in system\n" + e.getMessage());
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * Base URL of the service that receives started queues; startQueue passes it to the subclass.
     */
    protected abstract String getNewService();

    /**
     * Base URL queried for remaining events and the last id, and where queues are stopped or
     * marked STOPPED.
     */
    protected abstract String getCurrentService();

    /**
     * PUTs the enable flag and expects 201. With rtUrl 'x/artifactory' and true, the target is
     * 'x/artifactory/api/federation/rtfs?enable=true'.
     */
    void actOnRTFS(boolean isEnabled) throws MigrationException {
        try {
            URIBuilder builder = new URIBuilder("%s%s/rtfs".formatted(rtUrl, FEDERATION_API));
            builder.setParameter("enable", String.valueOf(isEnabled));
            executePut(builder.build());
        } catch (URISyntaxException e) {
            System.out.println("Failed on acting on RTFS: " + e.getMessage());
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * Expects 201 Created; use the two-argument form for any other status.
     */
    void executePut(URI uri) throws MigrationException {
        executePut(uri, HttpStatus.SC_CREATED);
    }

    void executePut(URI uri, int StatusCode) throws MigrationException {
        HttpPut httpPut = new HttpPut(uri);
        execute(StatusCode, httpPut);
    }

    void execute(int statusCode, HttpRequestBase httpRequestBase) throws MigrationException {
        executeWithRetry(statusCode, httpRequestBase, true);
    }

    /**
     * Sends the request and requires exactly statusCode back. On a 401 or 403 while withRetry is
     * true, it fetches a new token and resends the same request object once, with retry turned
     * off.
     */
    void executeWithRetry(int statusCode, HttpRequestBase httpRequestBase, boolean withRetry) throws MigrationException {
        // Headers are set on every call, so the resend after a refresh carries the new token.
        HttpBaseUtils.setAuthHeader(httpRequestBase, accessToken);
        HttpBaseUtils.setUserAgent(httpRequestBase);
        try (CloseableHttpResponse execute = client.execute(httpRequestBase)) {
            int returnedStatusCode = execute.getStatusLine().getStatusCode();
            if (withRetry) {
                if (returnedStatusCode == HttpStatus.SC_FORBIDDEN || returnedStatusCode == HttpStatus.SC_UNAUTHORIZED) {
                    System.out.println("Failed to verified token, with status code: " + returnedStatusCode);
                    this.accessToken = accessTokenSupplier.get();
                    executeWithRetry(statusCode, httpRequestBase, false);
                    return;
                }
            }
            // Any other code, including a different 2xx, fails after the response body is logged.
            if (returnedStatusCode != statusCode) {
                String entityString = EntityUtils.toString(execute.getEntity());
                EntityUtils.consume(execute.getEntity());
                System.out.println("Got error:" + entityString);
                throw new MigrationException("Expected status %d however received status: %d".formatted(statusCode, returnedStatusCode), new Throwable());
            }
        } catch (IOException e) {
            System.out.println("Failed to execute query, exception: " + e.getMessage());
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * Builds on the rtUrl argument, which shadows the field, and PUTs the status parameter
     * expecting 201.
     */
    void changeStatus(String rtUrl, String status) throws URISyntaxException, MigrationException {
        URIBuilder builder = new URIBuilder("%s%s/migration".formatted(rtUrl, FEDERATION_API));
        builder.setParameter("status", status);
        executePut(builder.build());
    }

    Long queueRemaining(QueuePosition queuePosition) throws MigrationException {
        return queueRemaining(queuePosition, true);
    }

    /**
     * POSTs the QueuePosition as JSON to the current service and parses the body as the remaining
     * count. Any status in RETRY_STATUS_CODES triggers one token refresh and resend; a second such
     * status throws. Other statuses fall through to parsing, so a non-numeric body throws
     * NumberFormatException.
     */
    private Long queueRemaining(QueuePosition queuePosition, boolean withRetry) throws MigrationException {
        HttpPost httpPost = new HttpPost("%s/queue/remaining".formatted(getCurrentService()));
        httpPost.setEntity(createStringEntity(queuePosition));
        HttpBaseUtils.setUserAgent(httpPost);
        HttpBaseUtils.setAuthHeader(httpPost, accessToken);
        try (CloseableHttpResponse response = client.execute(httpPost)) {
            int returnedStatusCode = response.getStatusLine().getStatusCode();
            if (RETRY_STATUS_CODES.contains(returnedStatusCode)) {
                EntityUtils.consume(response.getEntity());
                if (!withRetry) {
                    throw new MigrationException("Received status: %d".formatted(returnedStatusCode), new Throwable());
                }
                accessToken = accessTokenSupplier.get();
                return queueRemaining(queuePosition, false);
            }
            String entityString = EntityUtils.toString(response.getEntity());
            EntityUtils.consume(response.getEntity());
            return Long.parseLong(entityString);
        } catch (IOException e) {
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * Serializes with the shared JsonUtils mapper; ContentType.APPLICATION_JSON sends
     * application/json with UTF-8.
     */
    StringEntity createStringEntity(Object body) {
        String entityBody = JsonUtils.getInstance().writeValueAsString(body);
        return new StringEntity(entityBody, ContentType.APPLICATION_JSON);
    }

    /**
     * No status check and no token refresh here: the body is logged in full and read as a JSON
     * list of FederatedConfigInfo.
     */
    List<FederatedConfigInfo> getReposConfiguration() throws MigrationException {
        try {
            URIBuilder builder = new URIBuilder("%s%s/federatedRepoConfigInfo".formatted(rtUrl, FEDERATION_API));
            HttpGet httpGet = new HttpGet(builder.build());
            HttpBaseUtils.setAuthHeader(httpGet, accessToken);
            HttpBaseUtils.setUserAgent(httpGet);
            try (CloseableHttpResponse response = client.execute(httpGet)) {
                String entityString = EntityUtils.toString(response.getEntity());
                System.out.println("Got the following repos configuration...:\n" + entityString);
                return JsonUtils.getInstance().readValue(entityString, new TypeReference<List<FederatedConfigInfo>>() {
                });
            } catch (IOException e) {
                // The URI is built again only to name it in the message.
                System.out.printf("Failure upon reaching to %s due to: %s%n", builder.build(), e.getMessage());
                throw new MigrationException(e.getMessage(), e);
            }
        } catch (URISyntaxException e) {
            System.out.println("Failed to parse url: " + rtUrl);
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * Raises the Apache HttpClient wire, header and connection loggers to ERROR; the cast needs
     * Logback as the SLF4J backend, or it throws ClassCastException.
     */
    private void removeUnusedLoggers() {
        List<String> loggersToRemove = List.of("org.apache.http.wire",
                "org.apache.http.impl",
                "org.apache.http.conn",
                "org.apache.http.client",
                "org.apache.http.headers");
        loggersToRemove.forEach(loggerName -> {
            Logger logger = (Logger) LoggerFactory.getLogger(loggerName);
            logger.setLevel(Level.ERROR);
        });
    }

    /**
     * Maps a member state to a status name; a null state gives PENDING_FS, ERROR gives
     * ERROR_GENERIC, and STOPPED gives IMPORT_IN_PROGRESS.
     */
    String getStatusFromState(MemberQueueState state) {
        if (state == null) {
            return "PENDING_FS";
        }
        // This switch has no default case, so a new MemberQueueState constant needs a case here or
        // compilation fails.
        return switch (state) {
            case HEALTHY -> "HEALTHY";
            case ERROR -> "ERROR_GENERIC";
            case PENDING_FS -> "PENDING_FS";
            case STOPPED -> "IMPORT_IN_PROGRESS";
            case DISABLED_BY_SYSTEM -> "DISABLED_BY_SYSTEM";
        };
    }
}
