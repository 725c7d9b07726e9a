/*
 * Tests the member-state DAO in two ways. Integration tests use the Spring-wired MemberStateDao
 * against the database provided through the DatabaseContainer extension: they write rows through
 * the DAO and read them back through DAO queries or through loadMembersStates, which reads the
 * member_state table directly. Failure tests build MemberStateDaoImpl around a mocked
 * FederatedJdbcHelper whose executeUpdate or executeSelect throws SQLException, then check that
 * the DAO turns it into a MemberStateException with a specific message. The size and
 * containsExactly assertions assume member_state holds no rows when each test begins.
 */
package org.jalrenor.rtfs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jalrenor.rtfs.DaoConfigBeans;
import org.jalrenor.rtfs.common.BaseLifecycleTestConfiguration;
import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.rtfs.db.FederatedJdbcHelper;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.state.FederationStates;
import org.jalrenor.rtfs.common.rtfs.state.MemberState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.server.FederationAppConfiguration;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * DatabaseContainer is registered as an extension and also serves as the source of the JDBC helper
 * used by loadMembersStates. The Spring context built from the two configuration classes supplies
 * the autowired DAO.
 */
@ExtendWith({BaseLifecycleTestConfiguration.class, DatabaseContainer.class, SpringExtension.class})
@ContextConfiguration(classes = {FederationAppConfiguration.class, DaoConfigBeans.class})
class MemberStateDaoImplTest {

    // A fixed instant with no fractional seconds, used only where the read-back row is compared as
    // a whole object. The other tests use Instant.now() and compare only counts, status or the
    // disabled flag.
    private static final Instant BASE_TIME = Instant.parse("2023-01-01T12:00:00Z");

    // The real DAO wired from the Spring context, backed by the test database. Failure tests skip
    // it and construct MemberStateDaoImpl directly so they can inject a mock.
    @Autowired
    private MemberStateDao memberStateDao;

    @Test
    void testCreateMemberState() throws MemberStateException, SQLException {
        // given
        MemberState memberState = MemberState.builder()
                .repoTenantId(new RepoTenantId("tenant", "localKey"))
                .member(new Member("remoteKey", "http://localhost"))
                .lastUpdated(BASE_TIME)
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // when
        memberStateDao.insertMemberState(memberState);

        // then
        List<MemberState> memberStates = loadMembersStates();

        // containsExactly also checks that the insert produced exactly one row. This only holds if
        // the table was empty before the test.
        assertThat(memberStates).containsExactly(memberState);
    }


    @Test
    void testCreateMemberStateFails() throws SQLException {
        // given
        MemberState memberState = MemberState.builder()
                .repoTenantId(new RepoTenantId("tenant", "localKey"))
                .member(new Member("remoteKey", "http://localhost"))
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The mock stands in for the JDBC helper, so no database is touched. Every call that is
        // not stubbed returns Mockito's default value.
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // The stub matches only a call made of a SQL string plus seven further arguments. Insert
        // must therefore pass that many values. With any other count the stub would not match, no
        // SQLException would be thrown, and assertThrows would fail.
        doThrow(new SQLException()).when(mockJdbc).executeUpdate(anyString(), any(), any(), any(), any(), any(), any(), any());
        // The constructor takes the helper directly, which is what lets these failure tests bypass
        // the Spring-wired instance.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);
        // when
        MemberStateException memberStateException = Assertions.assertThrows(MemberStateException.class, () -> {
            // The SQLException thrown by the stub must come back as a MemberStateException. The
            // check below looks only at the message prefix, not at the repo details that follow
            // it.
            mockMemberStateDao.insertMemberState(memberState);
        });
        // then
        assertTrue(memberStateException.getInternalMessage().contains("Failed to create member state for repo "));
    }

    // Runs once for each status that statusProvider returns, so the update is checked for both
    // HEALTHY and ERROR_OUT_OF_SYNC.
    @ParameterizedTest
    @MethodSource("statusProvider")
    void testUpdateMemberState(MemberStateStatus providedStatus) throws MemberStateException, SQLException {
        // The same RepoTenantId and Member are reused for the before and after states. The update
        // must therefore find the inserted row by these identifiers, not create a second row.
        RepoTenantId repoTenantId = new RepoTenantId("tenant", "localKey");
        Member member = new Member("remoteKey", "http://localhost");
        MemberState memberStateBefore = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // Seeds a PENDING_FS row so there is a known starting status for the update to change.
        memberStateDao.insertMemberState(memberStateBefore);
        // get(0) relies on this being the only row in the table.
        List<MemberState> memberStatesBeforeUpdate = loadMembersStates();
        // Confirms the starting status first, so the later assertion proves the update changed it
        // rather than the insert writing it.
        assertEquals(MemberStateStatus.PENDING_FS, memberStatesBeforeUpdate.get(0).getStatus());

        // This builder sets no disabled value. Only the status is checked after the update.
        MemberState memberStateAfter = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .status(providedStatus)
                .build();
        // The update is expected to leave exactly one row for this repo and member, so get(0)
        // still reads the same record.
        memberStateDao.updateMemberState(memberStateAfter);
        List<MemberState> memberStatesAfterUpdate = loadMembersStates();

        // Reads the status straight from the table, not through a DAO query. This keeps the check
        // independent of the DAO's own read path.
        assertEquals(memberStatesAfterUpdate.get(0).getStatus(), providedStatus);
    }

    @Test
    void testUpdateMemberStateFails() throws SQLException {
        // given
        RepoTenantId repoTenantId = new RepoTenantId("tenant", "localKey");
        // The identifiers matter only for the message. The mocked helper never stores anything.
        Member member = new Member("remoteKey", "http://localhost");
        // Never inserted. The mock fails before any database access would happen.
        MemberState memberState = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();

        // Unlike insert, update is stubbed with six arguments after the SQL. The update statement
        // binds one fewer value than the insert.
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // A stub with a different argument count would not match the DAO's call, and the test
        // would then fail because nothing is thrown.
        doThrow(new SQLException()).when(mockJdbc).executeUpdate(anyString(), any(), any(), any(), any(), any(), any());
        // Only updateMemberState is called on this instance.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);
        //when
        MemberStateException memberStateException = Assertions.assertThrows(MemberStateException.class, () -> {
            // The message is checked by prefix only, since the repo and member details that follow
            // are not under test here.
            mockMemberStateDao.updateMemberState(memberState);
        });
        // then
        assertTrue(memberStateException.getInternalMessage().contains("Failed to update member state for repo "));
    }

    // Toggles the disabled flag twice on one row, checking after each step that no extra row
    // appeared and that the flag changed.
    @Test
    void testDisableAndEnableMemberState() throws SQLException, MemberStateException {
        // given
        RepoTenantId repoTenantId = new RepoTenantId("tenant", "localKey");
        // The member and repo stay the same across both toggles, so both calls must address the
        // single inserted row.
        Member member = new Member("remoteKey", "http://localhost");
        // Starts enabled, so the first toggle turns disabled from false to true.
        MemberState memberState = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The only row this test inserts. The later size checks of 1 depend on that.
        memberStateDao.insertMemberState(memberState);

        // when
        MemberState disabledMemberState = memberState.toBuilder().lastUpdated(Instant.now()).disabled(true).build();
        // The DAO reads the target value of the flag from the passed state's disabled field. The
        // same method handles both disabling and enabling.
        memberStateDao.disableEnableMemberState(disabledMemberState);
        // Read back straight from the table, so a row that was duplicated instead of changed would
        // show up as a size of 2.
        List<MemberState> memberStatesAfterDisable = loadMembersStates();
        // then
        assertEquals(1, memberStatesAfterDisable.size());
        // The flag is read with getBoolean from the disabled column by loadMembersStates.
        assertTrue(memberStatesAfterDisable.get(0).isDisabled());

        // when
        MemberState enabledMemberState = memberState.toBuilder().lastUpdated(Instant.now()).disabled(false).build();
        // Built from the original state, not the disabled copy. Only lastUpdated and disabled
        // differ from what was first inserted.
        memberStateDao.disableEnableMemberState(enabledMemberState);
        // Reloads after the enable call so the assertion sees what is stored now, not the disabled
        // snapshot.
        List<MemberState> memberStatesAfterEnable = loadMembersStates();

        // then
        assertEquals(1, memberStatesAfterEnable.size());
        // Proves that the same method also turns the flag back off.
        assertFalse(memberStatesAfterEnable.get(0).isDisabled());
    }

    // Checks the whole failure message of the disable path, word for word.
    @Test
    void testDisableMemberStateFails() throws SQLException {
        // given
        RepoTenantId repoTenantId = new RepoTenantId("tenant", "localKey");
        Member member = new Member("remoteKey", "http://localhost");
        // No status is set. The disable path under test reads only the identifiers and the
        // disabled flag, which show up in the message.
        MemberState memberState = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .disabled(true)
                .build();

        // The mocked helper fails on any update call with six arguments after the SQL.
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // Uses the same argument count as the update stub, so the disable statement binds as many
        // values as the update statement.
        doThrow(new SQLException()).when(mockJdbc).executeUpdate(anyString(), any(), any(), any(), any(), any(), any());
        // A fresh DAO around the failing helper, separate from the autowired one.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);

        // The SQLException must come out as a MemberStateException.
        MemberStateException memberStateException = Assertions.assertThrows(MemberStateException.class, () -> {
            // The state has disabled set to true, which gives the word disabled at the end of the
            // expected message.
            mockMemberStateDao.disableEnableMemberState(memberState);
        });
        // The message is built from the tenant, the repo key, the member's remote key, its URL and
        // the target flag, which is rendered as disabled when the flag is true.
        assertEquals("Failed to change member state for repo localKey of tenant tenant with member repo remoteKey at http://localhost to be: disabled" ,memberStateException.getInternalMessage());
    }

    // Status filtering within one repo: two PENDING_FS rows and one HEALTHY row share the same
    // RepoTenantId.
    @Test
    void testGetAllMemberStateByStatus() throws SQLException, MemberStateException {
        // given
        RepoTenantId repoTenantId = new RepoTenantId("tenant", "localKey");
        // Each member gets a distinct remote key and URL so that the three rows are distinct
        // records.
        Member member1 = new Member("remoteKey1", "http://localhost111");
        // The first of the two rows that should match the PENDING_FS filter.
        MemberState memberState1 = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member1)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The second matching row, with the same tenant and repo as the first.
        Member member2 = new Member("remoteKey2", "http://localhost222");
        // Same status and repo as memberState1, differing only in the member.
        MemberState memberState2 = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member2)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // A third member whose row has a different status.
        Member member3 = new Member("remoteKey3", "http://localhost333");
        // should not be included in the result
        MemberState memberState3 = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member3)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.HEALTHY)
                .disabled(false)
                .build();
        // All three states are inserted before the query, so the filter has both matching and
        // non-matching rows to choose from.
        memberStateDao.insertMemberState(memberState1);
        // Second matching insert.
        memberStateDao.insertMemberState(memberState2);
        // The HEALTHY row, which the status filter must leave out.
        memberStateDao.insertMemberState(memberState3);
        // Checks all three rows landed, so a result of 2 below comes from the filter and not from
        // a failed insert.
        assertEquals(3, loadMembersStates().size());
        // when
        List<MemberState> pendingMemberStates = memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, repoTenantId);
        // then
        assertEquals(2, pendingMemberStates.size());
    }

    // Passing null as the RepoTenantId drops the repo filter. PENDING_FS rows from every tenant
    // are then returned.
    @Test
    void testGetAllMemberStateByStatusWithoutRepoTenantProvided() throws SQLException, MemberStateException {
        // given
        RepoTenantId repoTenantId1 = new RepoTenantId("tenant1", "localKey1");
        // A second tenant, so the result shows rows are gathered across tenants.
        RepoTenantId repoTenantId2 = new RepoTenantId("tenant2", "localKey2");
        // The first member of tenant1.
        Member member1 = new Member("remoteKey1", "http://localhost111");
        // Pending, with tenant1.
        MemberState memberState1 = MemberState.builder()
                .repoTenantId(repoTenantId1)
                .member(member1)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The second member of tenant1.
        Member member2 = new Member("remoteKey2", "http://localhost222");
        // Pending, with tenant1.
        MemberState memberState2 = MemberState.builder()
                .repoTenantId(repoTenantId1)
                .member(member2)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The only member of tenant2.
        Member member3 = new Member("remoteKey3", "http://localhost333");
        // Pending, with tenant2. It is counted only because no repo filter is applied.
        MemberState memberState3 = MemberState.builder()
                .repoTenantId(repoTenantId2)
                .member(member3)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // All three rows are PENDING_FS, spread across two tenants.
        memberStateDao.insertMemberState(memberState1);
        // Second insert.
        memberStateDao.insertMemberState(memberState2);
        // The tenant2 row.
        memberStateDao.insertMemberState(memberState3);
        // Confirms the rows exist before the query. The expected 3 below then means none were
        // filtered out.
        assertEquals(3, loadMembersStates().size());
        // when
        List<MemberState> pendingMemberStates = memberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, null);
        // then
        assertEquals(3, pendingMemberStates.size());
    }

    // The status query is stubbed with three arguments after the SQL, so it binds three values
    // when a RepoTenantId is given.
    @Test
    void testGetAllMemberStateByStatusFails() throws SQLException {
        // given
        RepoTenantId repoTenantId = new RepoTenantId("tenant", "localKey");
        // The mock that supplies the failing select.
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // A select with another argument count would not match this stub. The DAO would then get a
        // null ResultSet rather than the SQLException this test expects.
        doThrow(new SQLException()).when(mockJdbc).executeSelect(anyString(), any(), any(), any());
        // DAO built around the failing helper.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);
        // The SQLException must surface as a MemberStateException.
        MemberStateException memberStateException = Assertions.assertThrows(MemberStateException.class, () -> {
            // A non-null RepoTenantId is passed, which gives the three-value form of the query
            // that the stub expects.
            mockMemberStateDao.getAllMemberStatesByStatus(MemberStateStatus.PENDING_FS, repoTenantId);
        });
        // The comparison ignores case, and the message names only the status, not the repo.
        assertTrue(memberStateException.getInternalMessage().equalsIgnoreCase("Failed to provide all member states of status: " + MemberStateStatus.PENDING_FS.name()));
    }

    // Repo filtering: two rows in localKey1 of tenant1 and one row in localKey2 of tenant2, all
    // with the same status.
    @Test
    void testGetAllMemberStateOfSpecificRepoTenant() throws SQLException, MemberStateException {
        // given
        RepoTenantId repoTenantId1 = new RepoTenantId("tenant1", "localKey1");
        // A second repo and tenant, whose row the query must leave out.
        RepoTenantId repoTenantId2 = new RepoTenantId("tenant2", "localKey2");
        // Members differ per row so that the three rows are distinct.
        Member member1 = new Member("remoteKey1", "http://localhost111");
        // The first row of repoTenantId1.
        MemberState memberState1 = MemberState.builder()
                .repoTenantId(repoTenantId1)
                .member(member1)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The second member.
        Member member2 = new Member("remoteKey2", "http://localhost222");
        // The second row of repoTenantId1.
        MemberState memberState2 = MemberState.builder()
                .repoTenantId(repoTenantId1)
                .member(member2)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The third member.
        Member member3 = new Member("remoteKey3", "http://localhost333");
        // The only row of repoTenantId2, and the one expected to be excluded.
        MemberState memberState3 = MemberState.builder()
                .repoTenantId(repoTenantId2)
                .member(member3)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // Inserts all three before the query.
        memberStateDao.insertMemberState(memberState1);
        // Second insert.
        memberStateDao.insertMemberState(memberState2);
        // The row that belongs to the other repo.
        memberStateDao.insertMemberState(memberState3);
        // Confirms the setup, so a result of 2 comes from the repo filter.
        assertEquals(3, loadMembersStates().size());
        // when
        List<MemberState> repoMemberStates = memberStateDao.getAllMemberStatesOfSpecificRepoTenant(repoTenantId1);
        // then
        assertEquals(2, repoMemberStates.size());
    }

    // The repo query is stubbed with two arguments after the SQL, matching a select bound to a
    // tenant and a repo key.
    @Test
    void testGetAllMemberStateOfSpecificRepoTenantFails() throws SQLException {
        // given
        RepoTenantId repoTenantId = new RepoTenantId("tenant", "localKey");
        // Mocked helper for the repo query.
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // Only a select call with exactly two values after the SQL throws here.
        doThrow(new SQLException()).when(mockJdbc).executeSelect(anyString(), any(), any());
        // DAO around the failing helper.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);
        // The SQLException must come back as a MemberStateException.
        MemberStateException memberStateException = Assertions.assertThrows(MemberStateException.class, () -> {
            // The repo and tenant passed here show up in the message checked below.
            mockMemberStateDao.getAllMemberStatesOfSpecificRepoTenant(repoTenantId);
        });
        // The message names the repo key first and then the tenant, and is compared ignoring case.
        assertTrue(memberStateException.getInternalMessage().equalsIgnoreCase("Failed to provide all member states of repo: localKey with tenant: tenant"));
    }

    // JUnit finds this through the name given in @MethodSource. It is static because the class
    // uses the default per-method test instance lifecycle.
    public static Stream<MemberStateStatus> statusProvider() {
        // Two statuses other than PENDING_FS, so each run really changes the status set by the
        // insert.
        return Stream.of(MemberStateStatus.HEALTHY, MemberStateStatus.ERROR_OUT_OF_SYNC);
    }

    // Reads every row of member_state straight through the container's JDBC helper, bypassing the
    // DAO, and maps each row back into a MemberState.
    private List<MemberState> loadMembersStates() throws SQLException {
        // The list stays empty when the table has no rows.
        List<MemberState> memberStates = new ArrayList<>();
        // language=sql
        try (ResultSet resultSet = DatabaseContainer.getJdbcHelper().executeSelect("select * from member_state")) {
            // Rows are added in whatever order the unordered select returns them. Callers that use
            // get(0) depend on there being a single row.
            while (resultSet.next()) {

                // The repo key is the second argument of RepoTenantId, with the tenant id first.
                String repoKey = resultSet.getString("repo_key");
                // The tenant that the repo belongs to.
                String tenantId = resultSet.getString("tenant_id");
                // Read from remote_jpd_id, this value fills the Member's second argument, which
                // the tests set to a URL.
                String remoteJpdId = resultSet.getString("remote_jpd_id");
                // The Member's first argument, the remote key.
                String remoteRepoKey = resultSet.getString("remote_repo_key");
                // getTimestamp returns a java.sql.Timestamp, which is converted to an Instant so
                // it compares with the value that was built.
                Instant lastUpdated = resultSet.getTimestamp("last_updated").toInstant();
                // valueOf throws IllegalArgumentException if the stored text does not name a
                // MemberStateStatus constant.
                MemberStateStatus status = MemberStateStatus.valueOf(resultSet.getString("status"));
                // getBoolean reads a SQL NULL as false.
                boolean disabled = resultSet.getBoolean("disabled");

                // The builder call mirrors the one the tests use, so rows read back can be
                // compared with the states that were inserted.
                memberStates.add(MemberState.builder()
                        .repoTenantId(new RepoTenantId(tenantId, repoKey))
                        .member(new Member(remoteRepoKey, remoteJpdId))
                        .lastUpdated(lastUpdated)
                        .status(status)
                        .disabled(disabled)
                        .build());
            }
        }
        // The try-with-resources above has already closed the ResultSet by the time the list is
        // returned.
        return memberStates;
    }

    // getMemberStateList groups one tenant's rows by repo key. Disabled members are still
    // included.
    @Test
    void testGetMemberStateList() throws MemberStateException {
        // given
        RepoTenantId repoTenantId1 = new RepoTenantId("tenant1", "localKey1");
        // Same tenant, another repo, so the map gets a second key.
        RepoTenantId repoTenantId2 = new RepoTenantId("tenant1", "localKey2");
        // The same repo key under another tenant. It must not be merged into tenant1's localKey2
        // entry.
        RepoTenantId repoTenantId3 = new RepoTenantId("tenant2", "localKey2");
        // The first member in tenant1/localKey1.
        Member member1 = new Member("remoteKey1", "http://localhost111");
        // An enabled row in localKey1.
        MemberState memberState1 = MemberState.builder()
                .repoTenantId(repoTenantId1)
                .member(member1)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The second member in tenant1/localKey1.
        Member member2 = new Member("remoteKey2", "http://localhost222");
        // Disabled, yet still counted in localKey1's list of two.
        MemberState memberState2 = MemberState.builder()
                .repoTenantId(repoTenantId1)
                .member(member2)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(true)
                .build();
        // The only member of tenant1/localKey2.
        Member member3 = new Member("remoteKey3", "http://localhost333");
        // The single entry expected under localKey2.
        MemberState memberState3 = MemberState.builder()
                .repoTenantId(repoTenantId2)
                .member(member3)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The member of tenant2, which must be left out.
        Member member4 = new Member("remoteKey4", "http://localhost444");
        // Shares the key localKey2 but belongs to tenant2. It is excluded by the tenant filter.
        MemberState memberState4 = MemberState.builder()
                .repoTenantId(repoTenantId3)
                .member(member4)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // Inserts all four rows.
        memberStateDao.insertMemberState(memberState1);
        // The disabled row.
        memberStateDao.insertMemberState(memberState2);
        // The localKey2 row of tenant1.
        memberStateDao.insertMemberState(memberState3);
        // The tenant2 row.
        memberStateDao.insertMemberState(memberState4);
        // when
        Map<String, List<MemberState>> memberStateList = memberStateDao.getMemberStateList("tenant1");
        // then
        assertEquals(2, memberStateList.size());
        // Two entries, because the disabled memberState2 is not filtered out.
        assertEquals(2, memberStateList.get("localKey1").size());
        // One entry. The tenant2 row with the same repo key was excluded.
        assertEquals(1, memberStateList.get("localKey2").size());
    }

    // getFederationStates counts tenant2's members by status. Disabled members go into their own
    // count. Worked through: tenant2 has FULL_SYNC_RUNNING, a disabled ERROR_GENERIC, HEALTHY and
    // ERROR_OUT_OF_SYNC. The expected counts are therefore 1, 0, 1, 1 and one disabled. The
    // PENDING_FS row belongs to tenant1, so pending is 0.
    @Test
    void testGetFederationStates() throws MemberStateException {
        // given
        RepoTenantId repoTenantId1 = new RepoTenantId("tenant1", "localKey1");
        // The tenant whose summary is asked for.
        RepoTenantId repoTenantId2 = new RepoTenantId("tenant2", "localKey2");
        // The first member.
        Member member1 = new Member("remoteKey1", "http://localhost111");
        // The only PENDING_FS row, in tenant1, so it must not appear in tenant2's counts.
        MemberState memberState1 = MemberState.builder()
                .repoTenantId(repoTenantId1)
                .member(member1)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .disabled(false)
                .build();
        // The second member.
        Member member2 = new Member("remoteKey2", "http://localhost222");
        // Gives the fullSyncRunning count of 1.
        MemberState memberState2 = MemberState.builder()
                .repoTenantId(repoTenantId2)
                .member(member2)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.FULL_SYNC_RUNNING)
                .disabled(false)
                .build();
        // The third member.
        Member member3 = new Member("remoteKey3", "http://localhost333");
        // Disabled, so it raises the disabled count and not errorGeneric.
        MemberState memberState3 = MemberState.builder()
                .repoTenantId(repoTenantId2)
                .member(member3)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.ERROR_GENERIC)
                .disabled(true)
                .build();
        // The fourth member.
        Member member4 = new Member("remoteKey4", "http://localhost444");
        // Gives the healthy count of 1.
        MemberState memberState4 = MemberState.builder()
                .repoTenantId(repoTenantId2)
                .member(member4)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.HEALTHY)
                .disabled(false)
                .build();
        // Same URL as member3 but a different remote key, so it is a separate member.
        Member member5 = new Member("remoteKey5", "http://localhost333");
        // Gives the errorOutOfSync count of 1.
        MemberState memberState5 = MemberState.builder()
                .repoTenantId(repoTenantId2)
                .member(member5)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.ERROR_OUT_OF_SYNC)
                .disabled(false)
                .build();
        // All five rows are inserted before the summary is requested.
        memberStateDao.insertMemberState(memberState1);
        // Second insert.
        memberStateDao.insertMemberState(memberState2);
        // The disabled row.
        memberStateDao.insertMemberState(memberState3);
        // Fourth insert.
        memberStateDao.insertMemberState(memberState4);
        // Fifth insert.
        memberStateDao.insertMemberState(memberState5);
        // when
        FederationStates federationStates = memberStateDao.getFederationStates("tenant2");
        // then
        assertEquals(1L, federationStates.getHealthy());
        // The only FULL_SYNC_RUNNING row is in tenant2.
        assertEquals(1L, federationStates.getFullSyncRunning());
        // the disabled member is counted as disabled rather than by its status
        assertEquals(0L, federationStates.getErrorGeneric());
        // Counts the enabled ERROR_OUT_OF_SYNC row.
        assertEquals(1L, federationStates.getErrorOutOfSync());
        // Zero, because the only pending row belongs to tenant1.
        assertEquals(0L, federationStates.getPendingFs());
        // Only memberState3 is disabled.
        assertEquals(1L, federationStates.getDisabled());
    }

    // A summary row whose status text names no known status must make getFederationStates throw
    // IllegalStateException.
    @Test
    void testGetFederationStatesFails() throws SQLException {
        // given
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // A bare mocked ResultSet, whose reads are stubbed one by one below.
        ResultSet resultSet = mock(ResultSet.class);
        // Every single-parameter select returns this same result set.
        when(mockJdbc.executeSelect(anyString(), anyString())).thenReturn(resultSet);
        // next() always returns true, so the read loop stops only because the bad status raises
        // the exception.
        when(resultSet.next()).thenReturn(true);
        // Supplies a count of 1 from the first column for the row.
        when(resultSet.getLong(1)).thenReturn(1L);
        // The status column holds text that matches no status, which triggers the exception.
        when(resultSet.getString("status")).thenReturn("WRONG");

        // DAO around the stubbed helper.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);
        //then
        Assertions.assertThrows(IllegalStateException.class, () -> mockMemberStateDao.getFederationStates("tenant1"));
    }


    // The first select, the status summary, fails. The SQLException must be wrapped with the
    // summary message, read here with getMessage.
    @Test
    void testGetFederationStatesFailsDuringGetStateSummary() throws SQLException {
        // given
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // Every select with one string parameter throws, so the first query already fails.
        doThrow(new SQLException()).when(mockJdbc).executeSelect(anyString(), anyString());

        // DAO around the failing helper.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);
        // when
        MemberStateException memberStateException = Assertions.assertThrows(MemberStateException.class, () -> {
            // The tenant value does not matter, since the helper throws for any string.
            mockMemberStateDao.getFederationStates("tenant1");
        });
        //then
        assertEquals("Failed to get federation state summery", memberStateException.getMessage());
    }

    // The first select returns an unstubbed ResultSet, whose next() gives false, so the summary
    // sees no rows. The second select throws. getFederationStates therefore runs at least two
    // queries, and a failure in the second gets the same message as one in the first.
    @Test
    void testGetFederationStatesFailsDuringGetDisableQuery() throws SQLException {
        // given
        FederatedJdbcHelper mockJdbc = mock(FederatedJdbcHelper.class);
        // The chained stubs answer successive calls in order: the first call gets the empty result
        // set and every later call throws.
        when(mockJdbc.executeSelect(anyString(), anyString())).thenReturn(mock(ResultSet.class)).thenThrow(new SQLException());

        // DAO around the two-step helper.
        MemberStateDaoImpl mockMemberStateDao = new MemberStateDaoImpl(mockJdbc);
        // when
        MemberStateException memberStateException = Assertions.assertThrows(MemberStateException.class, () -> {
            // The call gets past the first query and fails on the second.
            mockMemberStateDao.getFederationStates("tenant1");
        });
        //then
        assertEquals("Failed to get federation state summery", memberStateException.getMessage());
    }


}
