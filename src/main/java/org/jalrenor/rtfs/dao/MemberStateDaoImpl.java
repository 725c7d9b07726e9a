/*
 * Stores and reads the member_state rows that record, for each local repo and tenant, the sync
 * status of one remote member, all through the injected JdbcHelper. Each write method sends one
 * statement, binding status as its enum name and lastUpdated as a Timestamp. Updates find their
 * row with the shared identifier clause, whose four values are bound after the SET values. Each
 * read method passes its rows to addMemberStateFromResultSet, which maps them back to MemberState,
 * so every select there must return all seven columns. getFederationStates runs two counting
 * queries, one for enabled rows by status and one for disabled rows, and merges them into one
 * builder.
 */
package org.jalrenor.rtfs.dao;

import static java.lang.String.format;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.state.FederationStates;
import org.jalrenor.rtfs.common.rtfs.state.MemberState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.storage.JdbcHelper;

/**
 * DAO for member_state. A row is identified by repo_key, tenant_id, remote_jpd_id and
 * remote_repo_key. Every SQLException is wrapped in MemberStateException, with the same text as
 * both messages.
 */
@Slf4j
@RequiredArgsConstructor
public class MemberStateDaoImpl implements MemberStateDao {
    /**
     * Runs every statement in this class; Lombok's RequiredArgsConstructor makes it the only
     * constructor argument, and DaoConfigBeans passes the shared FederatedJdbcHelper.
     */
    private final JdbcHelper federatedJdbcHelper;

    /**
     * Fills the first %s of each formatted statement; the selects in the list-reading methods
     * spell member_state literally, so renaming the table means changing both places.
     */
    public static final String MEMBER_STATE_TABLE_NAME = "member_state";

    /**
     * Shared WHERE clause for the updates. Its four placeholders are bound last and in this order,
     * after the SET values.
     */
    private static final String COMPARE_MEMBER_STATE_IDENTIFIER = "WHERE repo_key = ? AND tenant_id = ? AND remote_jpd_id= ? AND remote_repo_key = ? ";

    /**
     * Seven placeholders in column order; disabled is bound as a Java boolean, so a row can be
     * created already disabled.
     */
    private static final String INSERT_MEMBER_STATE = "INSERT INTO %s\n" +
            "(repo_key, tenant_id, remote_jpd_id, remote_repo_key, last_updated, status, disabled)\n" +
            "VALUES (?, ?, ?, ?, ?, ?, ?)\n";

    /**
     * The second %s takes COMPARE_MEMBER_STATE_IDENTIFIER, so format needs two arguments.
     */
    private static final String UPDATE_MEMBER_STATE_STATUS = "UPDATE %s SET status = ?,  last_updated = ? %s\n";

    private static final String UPDATE_MEMBER_ERROR_STATE = "UPDATE %s SET status = ?, last_updated = ?, error_type= ? %s\n";

    /**
     * Six values in all: last_updated, disabled, then the four identifier values from
     * COMPARE_MEMBER_STATE_IDENTIFIER.
     */
    private static final String UPDATE_DISABLE_ENABLE_STATE = "UPDATE %s SET last_updated = ?, disabled = ? %s\n";

    /**
     * Counts only enabled rows per status. Disabled rows are counted by
     * GET_DISABLED_MEMBER_STATES_COUNT, so no row is in both totals.
     */
    private static final String STATE_SUMMARY = "select count(*), status from %s where tenant_id = ? AND disabled = false group by status\n";
    /**
     * Counts the tenant's disabled rows whatever their status; getFederationStates reads it
     * alongside STATE_SUMMARY.
     */
    private static final String GET_DISABLED_MEMBER_STATES_COUNT = "select count(*) from %s where tenant_id = ? AND disabled = true\n";
    /**
     * Label for reading status in the summary query; the count column has no alias, so it is read
     * by index 1 instead.
     */
    private static final String STATUS_COLUMN = "status";

    /**
     * Adds one new row from the given state; any SQLException, a constraint violation included,
     * surfaces as MemberStateException naming the four identifier values.
     */
    @Override
    public void insertMemberState(MemberState memberState) throws MemberStateException {
        RepoTenantId repoTenantId = memberState.getRepoTenantId();
        Member member = memberState.getMember();
        try {

            // Arguments follow the INSERT column order. Status is stored as the enum name, which
            // addMemberStateFromResultSet reads back with valueOf.
            federatedJdbcHelper.executeUpdate(format(INSERT_MEMBER_STATE, MEMBER_STATE_TABLE_NAME),
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getJpdId(), member.getRepoKey(),
                    Timestamp.from(memberState.getLastUpdated()), memberState.getStatus().name(),
                    memberState.isDisabled());
            log.trace("Successfully created member state for: {} of tenant {} with member repo {} at {}",
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getRepoKey(), member.getJpdId());
        } catch (SQLException sqlException) {
            // The message names the identifier values but not the status being stored.
            String msg = String.format("Failed to create member state for repo %s of tenant %s with member repo %s at %s",
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getRepoKey(), member.getJpdId());
            throw new MemberStateException(msg, msg, sqlException);
        }
    }

    /**
     * Changes only status and last_updated, leaving disabled and error_type as stored. For a
     * HEALTHY state the six bound values are "HEALTHY", the timestamp, repoKey, tenantId, jpdId
     * and the member's repoKey, matching the placeholders left to right.
     */
    @Override
    public void updateMemberState(MemberState memberState) throws MemberStateException {
        RepoTenantId repoTenantId = memberState.getRepoTenantId();
        Member member = memberState.getMember();
        try {
            // Zero rows means no row matched the identifier; that is logged, not thrown.
            int rowsUpdated = federatedJdbcHelper.executeUpdate(
                    format(UPDATE_MEMBER_STATE_STATUS, MEMBER_STATE_TABLE_NAME, COMPARE_MEMBER_STATE_IDENTIFIER),
                    memberState.getStatus().name(), Timestamp.from(memberState.getLastUpdated()),
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getJpdId(), member.getRepoKey());

            if (rowsUpdated > 0) {
                logSuccessUpdateStatus(repoTenantId, member, memberState.getStatus());
            } else {
                log.warn("try to update repo: {} of tenant: {} of member: {}, at :{} did not occur",
                        repoTenantId.repoKey(), repoTenantId.tenantId(), member.getRepoKey(), member.getJpdId());
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to update member state for repo %s of tenant %s with member repo %s at %s to: %s",
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getRepoKey(), member.getJpdId(), memberState.getStatus());
            throw new MemberStateException(msg, msg, sqlException);
        }
    }

    /**
     * Writes only disabled and last_updated and keeps status, so a member that is enabled again is
     * counted under its old status by getFederationStates.
     */
    @Override
    public void disableEnableMemberState(MemberState memberState) throws MemberStateException {
        RepoTenantId repoTenantId = memberState.getRepoTenantId();
        Member member = memberState.getMember();
        // Used only in the log and error messages, not in the SQL.
        String enabledStatus = memberState.isDisabled() ? "disabled" : "enabled";

        try {
            // The affected row count is ignored here, so a missing row still logs success.
            federatedJdbcHelper.executeUpdate(format(UPDATE_DISABLE_ENABLE_STATE, MEMBER_STATE_TABLE_NAME, COMPARE_MEMBER_STATE_IDENTIFIER),
                    Timestamp.from(memberState.getLastUpdated()), memberState.isDisabled(),
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getJpdId(), member.getRepoKey());

            log.trace("Successfully changed member state for: {} of tenant {} with member repo {} at {} to be: {}",
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getRepoKey(), member.getJpdId(), enabledStatus);
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to change member state for repo %s of tenant %s with member repo %s at %s to be: %s",
                    repoTenantId.repoKey(), repoTenantId.tenantId(), member.getRepoKey(), member.getJpdId(), enabledStatus);
            throw new MemberStateException(msg, msg, sqlException);
        }
    }

    /**
     * Matches status by its stored enum name; neither query has ORDER BY, so the list comes back
     * in whatever order the database returns.
     */
    @Override
    public List<MemberState> getAllMemberStatesByStatus(MemberStateStatus status, RepoTenantId repoTenantId) throws MemberStateException {
        List<MemberState> memberStates = new ArrayList<>();
        String query = "select * from member_state where status= ?";
        Object[] params = new Object[]{status.name()};
        // A null repoTenantId selects matching rows across all repos and tenants.
        if (repoTenantId != null) {
            query = "select * from member_state where status= ? and repo_key = ? and tenant_id = ?";
            // Bound in placeholder order: status, then repo_key, then tenant_id.
            params = new Object[]{status.name(), repoTenantId.repoKey(), repoTenantId.tenantId()};
        }
        try (ResultSet resultSet = federatedJdbcHelper.executeSelect(query, params)) {
            while (resultSet.next()) {
                addMemberStateFromResultSet(memberStates, resultSet);
            }
        } catch (SQLException sqlException) {
            // Only the status is named, even when the query was also filtered by repo and tenant.
            String internalMessage = String.format("Failed to provide all member states of status: %s",
                    status.name());
            throw new MemberStateException(internalMessage, internalMessage, sqlException);
        }
        return memberStates;
    }

    /**
     * Returns rows of every status, enabled and disabled alike; a repo with no members gives an
     * empty list, not an exception.
     */
    @Override
    public List<MemberState> getAllMemberStatesOfSpecificRepoTenant(RepoTenantId repoTenantId) throws MemberStateException {
        List<MemberState> memberStates = new ArrayList<>();
        try (ResultSet resultSet = federatedJdbcHelper
                .executeSelect("select * from member_state where repo_key = ? and tenant_id = ?",
                        repoTenantId.repoKey(), repoTenantId.tenantId())) {

            while (resultSet.next()) {
                addMemberStateFromResultSet(memberStates, resultSet);
            }
        } catch (SQLException sqlException) {
            String internalMessage = String.format("Failed to provide all member states of repo: %s with tenant: %s",
                    repoTenantId.repoKey(), repoTenantId.tenantId());
            throw new MemberStateException(internalMessage, internalMessage, sqlException);
        }
        return memberStates;
    }

    /**
     * The subquery lists repo keys of all tenants, and each row's own repo_key is always in it, so
     * the filter keeps every row of the tenant; the ORDER BY inside the subquery does not order
     * the outer result, and HashMap keeps keys in no set order.
     */
    @Override
    public Map<String, List<MemberState>> getMemberStateList(String tenantId) throws MemberStateException {
        Map<String, List<MemberState>> mapRepoToMemberStates = new HashMap<>();
        try (ResultSet resultSet = federatedJdbcHelper
                .executeSelect("select * from member_state where repo_key in (select distinct repo_key from " +
                                "member_state order by repo_key) AND tenant_id = ?",
                        tenantId)) {

            // Rows are grouped by repo_key. A tenant with no rows gives an empty map.
            while (resultSet.next()) {
                String repoKey = resultSet.getString("repo_key");
                // The first row of a repo creates its list and later rows append to it: rows
                // (r1,a), (r2,b), (r1,c) give {r1=[a,c], r2=[b]}.
                mapRepoToMemberStates.putIfAbsent(repoKey, new ArrayList<>());
                addMemberStateFromResultSet(mapRepoToMemberStates.get(repoKey), resultSet);
            }
        } catch (SQLException sqlException) {
            String internalMessage = String.format("Failed to member states of tenant: %s",
                    tenantId);
            throw new MemberStateException(internalMessage, internalMessage, sqlException);

        }
        return mapRepoToMemberStates;
    }

    /**
     * Both selects take the same tenant and fill one builder. With three enabled HEALTHY rows, one
     * enabled ERROR_GENERIC row and two disabled rows, the result has healthy 3, errorGeneric 1
     * and disabled 2, and every other field unset.
     */
    @Override
    public FederationStates getFederationStates(String tenantId) throws MemberStateException {
        FederationStates.FederationStatesBuilder builder = FederationStates.builder();
        try (ResultSet resultSetStates = federatedJdbcHelper
                .executeSelect(format(STATE_SUMMARY, MEMBER_STATE_TABLE_NAME), tenantId);
             ResultSet disabledResultSets = federatedJdbcHelper
                     .executeSelect(format(GET_DISABLED_MEMBER_STATES_COUNT, MEMBER_STATE_TABLE_NAME), tenantId)) {
            // One row per status with its count. A status with no rows leaves that builder field
            // unset. A status not listed throws IllegalStateException, which is not caught here.
            while (resultSetStates.next()) {
                // Index 1 is count(*), the first column of STATE_SUMMARY.
                long amount = resultSetStates.getLong(1);
                switch (resultSetStates.getString(STATUS_COLUMN)) {
                    case "HEALTHY" -> builder.healthy(amount);
                    case "FULL_SYNC_RUNNING" -> builder.fullSyncRunning(amount);
                    case "ERROR_GENERIC" -> builder.errorGeneric(amount);
                    case "ERROR_OUT_OF_SYNC" -> builder.errorOutOfSync(amount);
                    case "PENDING_FS" -> builder.pendingFs(amount);
                    default -> throw new IllegalStateException("Unexpected value: " + resultSetStates.getString(STATUS_COLUMN));
                }
            }
            // A count without GROUP BY returns exactly one row, including when nothing matches
            // (count 0).
            if (disabledResultSets.next()) {
                builder.disabled(disabledResultSets.getLong(1));
            }
        } catch (SQLException sqlException) {
            // The SQLException is kept as the cause; the message does not name the tenant.
            throw new MemberStateException("Failed to get federation state summery",
                    "Failed to get federation state summery", sqlException);
        }
        return builder.build();
    }

    /**
     * Reads the current row by column name, so the column order of the select does not matter; the
     * caller must already have moved the cursor with next().
     */
    private static void addMemberStateFromResultSet(List<MemberState> memberStates, ResultSet resultSet) throws SQLException {
        String repoKey = resultSet.getString("repo_key");
        String tenantId = resultSet.getString("tenant_id");
        String remoteJpdId = resultSet.getString("remote_jpd_id");
        String remoteRepoKey = resultSet.getString("remote_repo_key");
        // Throws NullPointerException if last_updated is NULL, so every row needs it set.
        Instant lastUpdated = resultSet.getTimestamp("last_updated").toInstant();
        // Throws IllegalArgumentException for a stored status that is not a MemberStateStatus
        // name.
        MemberStateStatus memberStateStatus = MemberStateStatus.valueOf(resultSet.getString("status"));
        // JDBC getBoolean returns false for SQL NULL, so a NULL disabled column reads as enabled.
        boolean disabled = resultSet.getBoolean("disabled");

        // RepoTenantId takes (tenantId, repoKey) and Member takes (remoteRepoKey, remoteJpdId).
        // Keep this argument order when changing the columns.
        memberStates.add(MemberState.builder()
                .repoTenantId(new RepoTenantId(tenantId, repoKey))
                .member(new Member(remoteRepoKey, remoteJpdId))
                .lastUpdated(lastUpdated)
                .status(memberStateStatus)
                .disabled(disabled)
                .build());
    }

    /**
     * Logged at trace level only, so nothing is written unless trace is enabled for this class.
     */
    private static void logSuccessUpdateStatus(RepoTenantId repoTenantId, Member member, MemberStateStatus status) {
        log.trace("Successfully updated member state for: {} of tenant {} with member repo {} at {} to status: {}",
                repoTenantId.repoKey(), repoTenantId.tenantId(), member.getRepoKey(), member.getJpdId(), status);
    }
}
