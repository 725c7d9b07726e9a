/*
 * Checks that StreamListenerServiceImpl.onReposActivated turns each activated repo's remote
 * members into stream ids and marks them active through the DAO, in one call stamped with the
 * clock's time. The Spring context combines the worker beans, the mocked dependencies and a fixed
 * clock. It is rebuilt after each test so that stubbing and recorded calls on the mocks do not
 * carry over. Member lookups are stubbed per repo, and the DAO call is captured so the ids can be
 * inspected.
 */
package org.jalrenor.rtfs.workers;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jalrenor.rtfs.common.ArtifactoryFederationException;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.exception.StreamProcessingStateException;
import org.jalrenor.rtfs.common.rtfs.db.dao.StreamProcessingStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.streams.state.StreamId;
import org.jalrenor.rtfs.logic.members.MemberManagementService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ContextConfiguration(classes = {WorkersBeanConfig.class, MockDependencyBeanConfig.class, StreamListenerServiceImplTest.Config.class})
@ExtendWith({MockitoExtension.class, SpringExtension.class})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class StreamListenerServiceImplTest {
    // Instant returned by the test clock, so the activation timestamp passed to the DAO can be
    // matched exactly with eq.
    private static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");

    @Autowired
    private MemberManagementService memberManagementService;

    @Autowired
    private StreamProcessingStateDao dao;

    @Autowired
    private StreamListenerServiceImpl streamListenerService;

    // Initialized by MockitoExtension. It holds the collection of stream ids passed to
    // updateActiveStreams.
    @Captor
    private ArgumentCaptor<Collection<StreamId>> streamIdsCaptor;

    @Test
    void testOnReposActivated() throws ArtifactoryFederationException {
        // Each member becomes a stream id built from the repo's tenant and key plus the member's
        // JPD id and repo key. For example, tenant1/repo1 with member repo11 on jpd_id11 gives
        // StreamId(tenant1, repo1, jpd_id11, repo11).
        when(memberManagementService.getRemoteMembers(new RepoTenantId("tenant1", "repo1")))
                .thenReturn(Set.of(new Member("repo11", "jpd_id11"), new Member("repo12", "jpd_id12")));
        when(memberManagementService.getRemoteMembers(new RepoTenantId("tenant2", "repo2")))
                .thenReturn(Set.of(new Member("repo21", "jpd_id21"), new Member("repo22", "jpd_id22")));

        streamListenerService.onReposActivated(List.of(new RepoTenantId("tenant1", "repo1"), new RepoTenantId("tenant2", "repo2")));
        // Two repos with two members each yield four ids, and all of them are passed in a single
        // update.
        verify(dao).updateActiveStreams(streamIdsCaptor.capture(), eq(BASE_TIME));
        // Verify all streams are active
        assertThat(streamIdsCaptor.getValue()).containsExactlyInAnyOrder(
                new StreamId("tenant1", "repo1", "jpd_id11", "repo11"),
                new StreamId("tenant1", "repo1", "jpd_id12", "repo12"),
                new StreamId("tenant2", "repo2", "jpd_id21", "repo21"),
                new StreamId("tenant2", "repo2", "jpd_id22", "repo22")
        );
    }

    @Test
    void testOnReposActivatedLoadingMembersFails() throws ArtifactoryFederationException {
        // A member lookup failure for one repo skips only that repo's streams. The exception is not
        // rethrown to the caller, since the test expects none.
        when(memberManagementService.getRemoteMembers(new RepoTenantId("tenant1", "repo1"))).thenThrow(new MembersManagementException("error", "error", new SQLException()));
        when(memberManagementService.getRemoteMembers(new RepoTenantId("tenant2", "repo2")))
                .thenReturn(Set.of(new Member("repo21", "jpd_id21")));

        streamListenerService.onReposActivated(List.of(new RepoTenantId("tenant1", "repo1"), new RepoTenantId("tenant2", "repo2")));
        verify(dao).updateActiveStreams(streamIdsCaptor.capture(), eq(BASE_TIME));
        // Only the single stream of the repo whose lookup succeeded remains.
        assertThat(streamIdsCaptor.getValue()).containsExactly(new StreamId("tenant2", "repo2", "jpd_id21", "repo21"));
    }

    @Test
    void testOnReposActivatedUpdateFails() throws ArtifactoryFederationException {
        when(memberManagementService.getRemoteMembers(new RepoTenantId("tenant1", "repo1")))
                .thenReturn(Set.of(new Member("repo11", "jpd_id11"), new Member("repo12", "jpd_id12")));
        // Unlike a failed member lookup, a DAO failure reaches the caller.
        doThrow(new StreamProcessingStateException("error", "error", (new SQLException())))
                .when(dao).updateActiveStreams(any(), any());

        assertThrows(StreamProcessingStateException.class,
                () -> streamListenerService.onReposActivated(List.of(new RepoTenantId("tenant1", "repo1"))));
    }

    @TestConfiguration
    public static class Config {
        @Bean
        public Clock clock() {
            // Every call to instant() on this clock returns BASE_TIME.
            return Clock.fixed(BASE_TIME, ZoneOffset.UTC);
        }
    }
}
