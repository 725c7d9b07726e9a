/*
 * Implements the RTFS calls by appending a fixed endpoint path to serviceApiUrl and sending the
 * request through the shared HttpClient, which retries and checks the expected status. Client
 * failures are rethrown as RtfsBridgeException carrying the client's message, except in
 * getReposState, which raises MigrationException. Nothing is stored between calls.
 */
package org.jalrenor.rtfs.logic.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.exceptions.migration.MigrationException;
import org.jalrenor.rtfs.exceptions.network.HttpClientException;
import org.jalrenor.rtfs.exceptions.network.RtfsBridgeException;
import org.jalrenor.rtfs.logic.migration.MigrationBase;
import org.jalrenor.rtfs.records.ConciseMember;

@Slf4j
public class RtfsBridgeImpl extends ServiceBridgeImpl implements RtfsBridge {

    public RtfsBridgeImpl(HttpClient httpClient, String serviceUrl) {
        super(httpClient, serviceUrl);
    }

    @Override
    public List<FederatedConfigInfo> getReposState(List<FederatedConfigInfo> reposConfiguration) throws MigrationException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/queue/statuses");
            // The whole configuration list is posted as JSON, and the response is parsed here
            // rather than in the client so the raw body can be traced first.
            String responseBody = httpClient.executePost(path, List.of(), HttpStatus.SC_OK, reposConfiguration);
            log.trace("Got the following repos configuration with state...: {}", responseBody);
            return JsonUtils.getInstance().readValue(responseBody, new TypeReference<>() {
            });
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get repos state";
            log.error(errorMsg, e);
            throw new MigrationException(errorMsg, e);
        }
    }

    @Override
    public void pingRTFS() throws RtfsBridgeException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/ping");
            // A POST with no body that must answer 200; any other status is retried by the client
            // before the ping counts as failed.
            httpClient.executePost(path, List.of(), HttpStatus.SC_OK, null);
            log.info("RTFS ping request succeeded.");
        } catch (HttpClientException exception) {
            String errorMsg = "RTFS ping request failed.";
            log.error(errorMsg, exception);
            throw new RtfsBridgeException(exception, exception.getMessage());
        }
    }

    @Override
    public void processImportRequest(List<FederatedConfigInfo> batch) throws RtfsBridgeException {
        try {
            String path = "%s%s".formatted(serviceApiUrl, "/import/config");
            // The batch is posted as one JSON array, and the response body is discarded.
            httpClient.executePost(path, List.of(), HttpStatus.SC_OK, batch);
        } catch (HttpClientException e) {
            throw new RtfsBridgeException(e, e.getMessage());
        }
    }

    @Override
    public void setQueueStatus(ConciseMember conciseMember, MemberQueueState state) throws RtfsBridgeException {
        try {
            var start = Instant.now();
            // The state is converted to the status string sent in the query.
            String status = MigrationBase.getStatusFromState(state);
            var path = "%s%s".formatted(serviceApiUrl, "/queue/status");
            List<NameValuePair> params = getQueueStatusParams(conciseMember, status);
            httpClient.executePut(path, params, HttpStatus.SC_OK);
            var executionTime = Duration.between(start, Instant.now()).toMillis();
            log.debug("start queue took: {}", executionTime);
        } catch (HttpClientException e) {
            throw new RtfsBridgeException(e, e.getMessage());
        }
    }

    @Override
    public void cleanTenant(String tenantId) throws RtfsBridgeException {
        String path = "%s%s".formatted(serviceApiUrl, "/tenantCleanup");
        try {
            // The tenant id is serialised as the JSON body rather than sent as a query parameter,
            // and the service must answer 202 Accepted.
            httpClient.executePost(path, List.of(), HttpStatus.SC_ACCEPTED, tenantId);
        } catch (HttpClientException e) {
            log.error("Failed to clean tenant: {}", tenantId, e);
            throw new RtfsBridgeException(e, e.getMessage());
        }
    }

    /**
     * Builds the four query parameters identifying a member by local key, remote key and remote
     * URL, plus the status. The list order fixes their order in the query string.
     */
    private static List<NameValuePair> getQueueStatusParams(ConciseMember conciseMember, String status) {
        var repoKeyParam = new BasicNameValuePair("repoKey", conciseMember.localRepoKey());
        var remoteUrlParam = new BasicNameValuePair("remoteUrl", conciseMember.remoteUrl());
        var remoteKeyParam = new BasicNameValuePair("remoteKey", conciseMember.remoteRepoKey());
        var statusParam = new BasicNameValuePair("status", status);
        return List.of(repoKeyParam, remoteKeyParam, remoteUrlParam, statusParam);
    }


}
