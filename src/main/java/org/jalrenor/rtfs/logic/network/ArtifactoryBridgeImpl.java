/*
 * Implements the remote calls by appending a fixed endpoint path to serviceApiUrl and handing the
 * request to the shared HttpClient, which adds headers, retries and checks the status code. Each
 * method names the one status it accepts, so any other status ends, after retries, as an
 * HttpClientException that is rewrapped here as ArtifactoryBridgeException with a method-specific
 * message. Reads decode JSON into DTOs, and writes send query parameters or a JSON body and return
 * nothing. No state is kept between calls, so the methods can be called in any order.
 */
package org.jalrenor.rtfs.logic.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.dto.migration.MigrationVerboseStatus;
import org.jalrenor.rtfs.dto.queue.QueueState;
import org.jalrenor.rtfs.exceptions.network.ArtifactoryBridgeException;
import org.jalrenor.rtfs.exceptions.network.HttpClientException;
import org.jalrenor.rtfs.records.ConciseMember;

@Slf4j
public class ArtifactoryBridgeImpl extends ServiceBridgeImpl implements ArtifactoryBridge {
    public ArtifactoryBridgeImpl(HttpClient httpClient, String serviceUrl) {
        super(httpClient, serviceUrl);
    }

    @Override
    public void enableRTFS(boolean isEnabled) throws ArtifactoryBridgeException {
        // Sends the flag as the query parameter enable=true or enable=false on a PUT and expects
        // 201 Created. The elapsed time that is logged includes every retry and backoff wait
        // inside the client.
        try {
            Instant start = Instant.now();
            String path = "%s%s".formatted(serviceApiUrl, "/rtfs");
            List<NameValuePair> params = List.of(new BasicNameValuePair("enable", String.valueOf(isEnabled)));
            httpClient.executePut(path, params, HttpStatus.SC_CREATED);
            var executionTime = Duration.between(start, Instant.now()).toMillis();
            log.info("act on RTFS took: {}", executionTime);
        } catch (HttpClientException e) {
            String errorMsg = "Failed to act on RTFS";
            log.error(errorMsg, e);
            throw new ArtifactoryBridgeException(errorMsg, e);
        }
    }

    @Override
    public List<FederatedConfigInfo> getReposConfiguration() throws ArtifactoryBridgeException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/federatedRepoConfigInfo");
            // The untyped executeGet is used so the raw body can be logged at trace level before
            // parsing.
            String responseBody = httpClient.executeGet(path, List.of(), HttpStatus.SC_OK);
            log.trace("Got repo config response: {}", responseBody);
            // The anonymous TypeReference keeps the element type, so Jackson builds
            // FederatedConfigInfo objects rather than maps. Parsing runs outside the client, so a
            // parse error is wrapped in ArtifactoryBridgeException below.
            return JsonUtils.getInstance().readValue(responseBody, new TypeReference<>() {
            });
        } catch (HttpClientException e) {
            throw new ArtifactoryBridgeException("Failed to get repos configuration", e);
        } catch (RuntimeException e) {
            throw new ArtifactoryBridgeException("Failed to parse repos configuration", e);
        }

    }

    @Override
    public void resetQueue(ConciseMember conciseMember, long time, MemberQueueState state) throws ArtifactoryBridgeException {
        try {
            var start = Instant.now();
            String path = "%s%s".formatted(serviceApiUrl, "/queue/reset");
            // The body carries the member's remote URL and both repository keys plus the requested
            // state, while time travels as a query parameter; for example, a time of 42 yields the
            // query time=42.
            var queueInfo = new QueueState(conciseMember.remoteUrl(), conciseMember.remoteRepoKey(), conciseMember.localRepoKey(), state);
            List<NameValuePair> params = List.of(new BasicNameValuePair("time", String.valueOf(time)));
            // The POST must answer 202 Accepted, and its response body is ignored.
            httpClient.executePost(path, params, HttpStatus.SC_ACCEPTED, queueInfo);
            long millis = Duration.between(start, Instant.now()).toMillis();
            log.debug("reset queue status took: {} ms", millis);
        } catch (HttpClientException e) {
            // The message embeds the client's error text as well as keeping it as the cause, so
            // callers that log only the message still see which member failed.
            String errorMessage = "Failed to reset queue status for %s - %s: %s".formatted(conciseMember.remoteUrl(), conciseMember.localRepoKey(), e.getMessage());
            log.error(errorMessage, e);
            throw new ArtifactoryBridgeException(errorMessage, e);
        }
    }

    @Override
    public void changeMigrationStatus(String newStatus) throws ArtifactoryBridgeException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/migration");
            // newStatus is sent verbatim as the status query parameter, so the values it may take
            // are decided by the server.
            List<NameValuePair> params = List.of(new BasicNameValuePair("status", newStatus));
            httpClient.executePut(path, params, HttpStatus.SC_CREATED);
        } catch (HttpClientException e) {
            String errorMsg = "Failed to change status to %s".formatted(newStatus);
            log.error(errorMsg, e);
            throw new ArtifactoryBridgeException(errorMsg, e);
        }
    }

    @Override
    public void setVerboseMigrationStatus(MigrationVerboseStatus migrationVerboseStatus) throws ArtifactoryBridgeException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/migration/status/verbose");
            // The DTO is serialised to JSON as the PUT body. The GET in getVerboseMigrationStatus
            // reads from the same path, so the two calls exchange the same object type.
            httpClient.executePut(path, List.of(), HttpStatus.SC_CREATED, migrationVerboseStatus);
        } catch (HttpClientException e) {
            String errorMsg = "Failed to set verbose migration status";
            log.error(errorMsg, e);
            throw new ArtifactoryBridgeException(errorMsg, e);
        }
    }

    @Override
    public MigrationVerboseStatus getVerboseMigrationStatus() throws ArtifactoryBridgeException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/migration/status/verbose");
            // The typed executeGet parses inside the client, so a malformed body also surfaces as
            // HttpClientException and gets this method's message.
            return httpClient.executeGet(path, List.of(), HttpStatus.SC_OK, new TypeReference<>() {
            });
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get verbose migration status";
            throw new ArtifactoryBridgeException(errorMsg, e);
        }
    }

    @Override
    public Set<String> getInconsistentRepos() throws ArtifactoryBridgeException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/inconsistentRepos");
            // The JSON array is read into a Set, so repeated names in the response collapse to one
            // entry.
            return httpClient.executeGet(path, List.of(), HttpStatus.SC_OK, new TypeReference<>() {
            });
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get verbose migration status";
            throw new ArtifactoryBridgeException(errorMsg, e);
        }
    }

}
