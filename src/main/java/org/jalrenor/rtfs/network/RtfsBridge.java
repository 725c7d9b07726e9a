package org.jalrenor.rtfs.network;

import java.util.List;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.exceptions.MigrationException;
import org.jalrenor.rtfs.exceptions.RtfsBridgeException;
import org.jalrenor.rtfs.records.ConciseMember;

/**
 * RtfsBridge is an interface for a set of operations against the RTFS service.
 * This interface includes methods for retrieving repository states, RTFS system status check,
 * processing configuration import requests, and managing replication queue statuses.
 */
public interface RtfsBridge extends ServiceBridge {

    /**
     * This method retrieves the states of the given repository configurations.
     * It sends a POST request to a specific endpoint with the list of current repository configurations and gets updated states.
     *
     * @param reposConfiguration A list of FederatedConfigInfo objects representing the current states of repositories.
     * @return List<FederatedConfigInfo> A list of updated FederatedConfigInfo objects after the state update.
     * @throws MigrationException If an error occurs during the status update.
     */
    List<FederatedConfigInfo> getReposState(List<FederatedConfigInfo> reposConfiguration) throws MigrationException;

    /**
     * This method is called to make sure the RTFS is up and running.
     *
     * @param url The URL of the ping request
     * @throws RtfsBridgeException If an error occurs during ping/pong request
     */
    void pingRTFS(String url) throws RtfsBridgeException;

    /**
     * This method processes an import configuration request.
     * It sends the list of FederatedConfigInfo objects to be used as the new configuration to the specified endpoint.
     *
     * @param federatedRepoConfigsToImport List of FederatedConfigInfo objects that represents the new configurations to be imported.
     * @throws RtfsBridgeException If an error occurs processing the import request.
     */
    void processImportRequest(List<FederatedConfigInfo> federatedRepoConfigsToImport) throws RtfsBridgeException;

    /**
     * This method sets the queue status based on the provided MemberQueueState.
     * It maps the MemberQueueState to a specific status and sets the queue status accordingly.
     *
     * @param conciseMember The {@link ConciseMember} representing the member to be processed.
     * @param queueState    The new state to be set for the queue.
     * @throws RtfsBridgeException If an error occurs setting the queue status.
     */
    void setQueueStatus(ConciseMember conciseMember, MemberQueueState queueState) throws RtfsBridgeException;
}
