/*
 * For each repo, looks up its remote members and builds one stream id per member. All the ids are
 * then written to the DAO in one call, stamped with a single clock reading. A repo whose members
 * fail to load is logged and skipped, so the other repos are still marked. A DAO failure goes to
 * the caller.
 */
package org.jalrenor.rtfs.workers;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.StreamListenerService;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.exception.StreamProcessingStateException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.logic.members.MemberManagementService;

/**
 * When repos get new events, marks the stream of each repo to each of its remote members as having
 * events to send, as of now.
 */
@Slf4j
@RequiredArgsConstructor
public class StreamListenerServiceImpl implements StreamListenerService {
    private final MemberManagementService memberManagementService;
    private final StreamProcessingStateDao streamProcessingStateDao;
    private final Clock clock;

    @Override
    public void onReposActivated(Collection<RepoTenantId> repoIds) throws StreamProcessingStateException {
        List<StreamId> streamIds = new ArrayList<>();
        for (RepoTenantId repoId : repoIds) {
            try {
                for (Member member : memberManagementService.getRemoteMembers(repoId)) {
                    // Arguments go in the order tenant, local repo key, member JPD id, member repo
                    // key.
                    streamIds.add(new StreamId(repoId.tenantId(), repoId.repoKey(), member.getJpdId(), member.getRepoKey()));
                }
            } catch (MembersManagementException e) {
                log.error("Failed loading the members of repo {}: {}", repoId, e.getInternalMessage());
            }
        }
        // Called once even when streamIds is empty, as with no repos or every member lookup
        // failing.
        streamProcessingStateDao.updateActiveStreams(streamIds, clock.instant());
    }
}
