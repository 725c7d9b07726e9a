/*
 * Sends RTFS-specific calls through the HttpClient and base URL inherited from ServiceBridgeImpl.
 * Each method appends a fixed suffix to serviceApiUrl, sends a POST or PUT that must answer 200,
 * and turns any HttpClientException into the exception type its interface method declares.
 * getReposState is the only call that reads the response body, which it parses as JSON. The class
 * keeps no state beyond the two inherited fields.
 */
package org.jalrenor.rtfs.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.exceptions.HttpClientException;
import org.jalrenor.rtfs.exceptions.MigrationException;
import org.jalrenor.rtfs.exceptions.RtfsBridgeException;
import org.jalrenor.rtfs.migrations.MigrationBase;
import org.jalrenor.rtfs.records.ConciseMember;

/**
 * RtfsBridgeImpl is an implementation of the RtfsBridge interface.
 * This class provides the functionality for a set of operations against the RTFS service.
 * This implementation includes methods for retrieving repository states, RTFS system status check,
 * processing configuration import requests, and managing replication queue statuses.
 */

@Slf4j
public class RtfsBridgeImpl extends ServiceBridgeImpl implements RtfsBridge {
    /**
     * The parent stores both values and uses them for its own queue calls. PATH_PATTERN only
     * concatenates, so a base ending in "/api" plus "/queue/status" gives ".../api/queue/status",
     * and a base ending in a slash would give a double slash.
     */
    public RtfsBridgeImpl(HttpClient httpClient, String serviceApiUrl) {
        super(httpClient, serviceApiUrl);
    }

    @Override
    public List<FederatedConfigInfo> getReposState(List<FederatedConfigInfo> reposConfiguration) throws MigrationException {
        try {
            String path = PATH_PATTERN.formatted(serviceApiUrl, "/queue/statuses");
            String response = httpClient.executePost(path, List.of(), 200, reposConfiguration);
            log.trace("Got the following repos configuration with state...: {}", response);
            // The empty TypeReference subclass takes its type from the return type,
            // List<FederatedConfigInfo>, so Jackson builds FederatedConfigInfo elements instead of
            // plain maps.
            return JsonUtils.getInstance().readValue(response, new TypeReference<>() {
            });
        } catch (HttpClientException e) {
            String errorMsg = "Failed to get repos state";
            log.error(errorMsg, e);
            // This method reports failures as MigrationException, as the interface declares, while
            // the other methods here throw RtfsBridgeException.
            throw new MigrationException(errorMsg, e);
        }
    }

    @Override
    public void pingRTFS(String path) throws RtfsBridgeException {
        try {
            // The path is used as given and is not joined to serviceApiUrl, so the caller supplies
            // the full ping URL. The null body sends the POST without an entity.
            httpClient.executePost(path, List.of(), 200, null);
            log.info("RTFS ping request succeeded.");
        } catch (HttpClientException e) {
            String errorMsg = "RTFS ping request failed.";
            log.error(errorMsg, e);
            throw new RtfsBridgeException(e, e.getMessage());
        }
    }

    @Override
    public void processImportRequest(List<FederatedConfigInfo> batch) throws RtfsBridgeException {
        try {
            String path = PATH_PATTERN.formatted(serviceApiUrl, "/import/config");
            httpClient.executePost(path, List.of(), 200, batch);
        } catch (HttpClientException e) {
            // This method does not log; the caller receives the HTTP client's message and the
            // original cause.
            throw new RtfsBridgeException(e, e.getMessage());
        }
    }

    @Override
    public void setQueueStatus(ConciseMember conciseMember, MemberQueueState memberQueueState) throws RtfsBridgeException {
        try {
            Instant start = Instant.now();
            // MigrationBase turns the state into a status string, and only that string reaches the
            // server, as the status query parameter.
            String status = MigrationBase.getStatusFromState(memberQueueState);
            String path = PATH_PATTERN.formatted(serviceApiUrl, "/queue/status");
            List<NameValuePair> params = getQueueStatusParams(conciseMember, status);
            // The PUT has no body, so all data travels as query parameters. Success needs status
            // 200, whereas the parent's stopQueue expects 202.
            httpClient.executePut(path, params, 200);
            log.debug("start queue took: {}", Duration.between(start, Instant.now()).toMillis());
        } catch (HttpClientException e) {
            throw new RtfsBridgeException(e, e.getMessage());
        }
    }

    // Method to generate parameters for queue status update
    private static List<NameValuePair> getQueueStatusParams(ConciseMember conciseMember, String status) {
        BasicNameValuePair repoKeyParam = new BasicNameValuePair("repoKey", conciseMember.localRepoKey());
        BasicNameValuePair remoteUrlParam = new BasicNameValuePair("remoteUrl", conciseMember.remoteUrl());
        BasicNameValuePair remoteKeyParam = new BasicNameValuePair("remoteKey", conciseMember.remoteRepoKey());
        BasicNameValuePair statusParam = new BasicNameValuePair("status", status);
        // The list order sets the query-string order. These names are camelCase, unlike the
        // snake_case names that stopQueue sends for the same member fields.
        return List.of(repoKeyParam, remoteKeyParam, remoteUrlParam, statusParam);
    }

}
