/*
 * Declares the RTFS calls beyond the ServiceBridge ones: a reachability ping, queue state for a
 * list of repository configs, importing config batches, setting a member's queue status and
 * cleaning a tenant. Only getReposState reports failure as MigrationException.
 */
package org.jalrenor.rtfs.logic.network;

import java.util.List;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.dto.member.MemberQueueState;
import org.jalrenor.rtfs.exceptions.migration.MigrationException;
import org.jalrenor.rtfs.exceptions.network.RtfsBridgeException;
import org.jalrenor.rtfs.records.ConciseMember;

public interface RtfsBridge extends ServiceBridge {
    List<FederatedConfigInfo> getReposState(List<FederatedConfigInfo> reposConfiguration) throws MigrationException;

    void pingRTFS() throws RtfsBridgeException;

    void processImportRequest(List<FederatedConfigInfo> batch) throws RtfsBridgeException;


    void setQueueStatus(ConciseMember conciseMember, MemberQueueState queueState) throws RtfsBridgeException;

    void cleanTenant(String tenantId) throws RtfsBridgeException;
}
