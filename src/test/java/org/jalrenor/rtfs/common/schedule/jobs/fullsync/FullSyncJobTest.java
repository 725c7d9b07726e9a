/*
 * Checks that FullSyncJob reads member states with status PENDING_FS, does nothing when full sync
 * is disabled, looks up each member's JPD config to build a URL, and calls
 * runFullSyncOnSpecifiedMembers once per repo key with that repo's member URLs. Each member URL is
 * the JPD base URL plus "/" plus the repo key. A failed JPD config lookup must surface as
 * FullSyncJobException. All collaborators are mocks that setUp creates fresh before each test.
 */
package org.jalrenor.rtfs.common.schedule.jobs.fullsync;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.rtfs.common.event.service.FullSyncStateService;
import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.exception.SyncException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.state.MemberState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.common.schedule.jobs.fullsync.exception.FullSyncJobException;
import org.jalrenor.rtfs.common.sync.FullSyncInitiatorService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.quartz.JobExecutionContext;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;

class FullSyncJobTest {
    /**
     * Tenant part of every RepoTenantId built by createMemberState.
     */
    private final String EMPTY_TENANT = "rtfs_no_tenant";

    @Mock
    private JobExecutionContext mockContext;
    @Mock
    private FullSyncStateService mockFullSyncStateService;
    @Mock
    private MemberStateDao memberStateDao;
    @Mock
    private FullSyncInitiatorService mockFullSyncInitiatorService;
    @Mock
    private RemoteJpdManagementService remoteJpdManagementService;

    private FullSyncJob job;

    @BeforeEach
    public void setUp() {
        MockitoAnnotations.openMocks(this);

        job = new FullSyncJob(mockFullSyncStateService, memberStateDao, mockFullSyncInitiatorService, remoteJpdManagementService);
    }

    @Test
    void testDoExecuteNoOutOfSyncStates() throws SyncException, MemberStateException {
        Mockito.when(mockFullSyncStateService.isFullSyncEnabled()).thenReturn(true);
        // The status query is stubbed with a null second argument, so the job must call it with
        // exactly PENDING_FS and null for these stubs to match.
        Mockito.when(memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, null)).thenReturn(List.of());

        job.doExecute(mockContext);

        Mockito.verify(mockFullSyncInitiatorService, Mockito.never()).runFullSyncOnSpecifiedMembers(anyString(), anyList());
    }

    @Test
    void testDoExecuteFullSyncEnabled() throws SyncException, MemberStateException, JpdManagementException {
        Mockito.when(mockFullSyncStateService.isFullSyncEnabled()).thenReturn(true);
        Mockito.when(memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, null)).
                thenReturn(List.of(createMemberState("repoKey", "mooncake")));
        // Without this stub, getJpdConfig on the mock would return null rather than a config.
        mockHostConfig("mooncake");

        job.doExecute(mockContext);

        // One pending state for one repo leads to exactly one full-sync call.
        Mockito.verify(mockFullSyncInitiatorService, Mockito.times(1)).runFullSyncOnSpecifiedMembers(anyString(), anyList());
    }

    @Test
    void testDoExecuteFullSyncDisabled() throws SyncException, MemberStateException {
        Mockito.when(mockFullSyncStateService.isFullSyncEnabled()).thenReturn(false);
        // The returned state is built without a member or repo key; the only expectation is that
        // no full sync starts while the feature is disabled.
        Mockito.when(memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, null)).thenReturn(List.of(MemberState.builder().
                status(MemberStateStatus.PENDING_FS).build()));

        job.doExecute(mockContext);

        Mockito.verify(mockFullSyncInitiatorService, Mockito.never()).runFullSyncOnSpecifiedMembers(anyString(), anyList());
    }

    @Test
    void testErrorInGettingHostConfig() throws SyncException, MemberStateException, JpdManagementException {
        Mockito.when(mockFullSyncStateService.isFullSyncEnabled()).thenReturn(true);
        Mockito.when(memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, null)).
                thenReturn(List.of(createMemberState("repoKey", "mooncake")));
        // The lookup for the only pending member fails, and the job is expected to wrap this as
        // FullSyncJobException rather than skip the member.
        Mockito.when(remoteJpdManagementService.getJpdConfig("mooncake")).thenThrow(JpdManagementException.class);

        assertThrows(FullSyncJobException.class, () -> job.doExecute(mockContext));
    }

    @Test
    void testGroupedStates() throws MemberStateException, SyncException, JpdManagementException {
        Mockito.when(mockFullSyncStateService.isFullSyncEnabled()).thenReturn(true);
        List<MemberState> memberStates = new ArrayList<>();
        // repo1 appears twice (lehem, havita) with repo2 between them, so grouping must merge
        // states for the same repo even when they are not adjacent.
        memberStates.add(createMemberState("repo1", "lehem"));
        memberStates.add(createMemberState("repo2", "be"));
        memberStates.add(createMemberState("repo1", "havita"));
        memberStates.add(createMemberState("repo3", "netanya"));
        Mockito.when(memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, null)).
                thenReturn(memberStates);
        mockHostConfig("lehem");
        mockHostConfig("be");
        mockHostConfig("havita");
        mockHostConfig("netanya");

        job.doExecute(mockContext);

        Mockito.verify(mockFullSyncInitiatorService).runFullSyncOnSpecifiedMembers("repo1", List.of(
                "http://lehem.com/artifactory/repo1",
                "http://havita.com/artifactory/repo1"
        ));
        Mockito.verify(mockFullSyncInitiatorService).runFullSyncOnSpecifiedMembers("repo2", List.of(
                "http://be.com/artifactory/repo2"
        ));
        Mockito.verify(mockFullSyncInitiatorService).runFullSyncOnSpecifiedMembers("repo3", List.of(
                "http://netanya.com/artifactory/repo3"
        ));
    }

    private void mockHostConfig(String jpdId) throws JpdManagementException {
        Mockito.when(remoteJpdManagementService.getJpdConfig(jpdId)).
                thenReturn(new JpdConfig(jpdId, "http://" + jpdId + ".com/artifactory"));
    }

    /**
     * The member is built from the repo key and JPD id, and the status is always PENDING_FS,
     * matching what the stubbed query returns.
     */
    private MemberState createMemberState(String repoKey, String jpdId) {
        return MemberState.builder().repoTenantId(new RepoTenantId(EMPTY_TENANT, repoKey)).
                status(MemberStateStatus.PENDING_FS).
                member(new Member(repoKey, jpdId)).
                build();
    }
}
