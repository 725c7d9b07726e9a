/*
 * Declares the remote calls made on top of the ServiceBridge ones: switching RTFS on or off,
 * reading repository configuration, resetting a member's queue, and reading or writing migration
 * status. Every method reports failure as ArtifactoryBridgeException.
 */
package org.jalrenor.rtfs.logic.network;

import java.util.List;
import java.util.Set;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.dto.migration.MigrationVerboseStatus;
import org.jalrenor.rtfs.exceptions.network.ArtifactoryBridgeException;
import org.jalrenor.rtfs.records.ConciseMember;

public interface ArtifactoryBridge extends ServiceBridge {

    /**
     * isEnabled is sent as the value of the request's enable flag.
     */
    void enableRTFS(boolean isEnabled) throws ArtifactoryBridgeException;

    List<FederatedConfigInfo> getReposConfiguration() throws ArtifactoryBridgeException;

    void resetQueue(ConciseMember conciseMember, long time, MemberQueueState status) throws ArtifactoryBridgeException;

    void changeMigrationStatus(String newStatus) throws ArtifactoryBridgeException;

    void setVerboseMigrationStatus(MigrationVerboseStatus migrationVerboseStatus) throws ArtifactoryBridgeException;

    MigrationVerboseStatus getVerboseMigrationStatus() throws ArtifactoryBridgeException;

    Set<String> getInconsistentRepos() throws ArtifactoryBridgeException;

}
