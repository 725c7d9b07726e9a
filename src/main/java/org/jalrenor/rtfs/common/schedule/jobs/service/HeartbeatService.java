package org.jalrenor.rtfs.common.schedule.jobs.service;

/**
 * Defines service for sending heartbeat requests to the members in the cluster.
 */
public interface HeartbeatService {
    /**
     * Sends heartbeat to all members in the cluster
     */
    void heartbeat();
}
