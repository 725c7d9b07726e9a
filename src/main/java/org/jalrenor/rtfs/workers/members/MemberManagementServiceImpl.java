package org.jalrenor.rtfs.workers.members;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.jalrenor.access.client.platformconfig.ConfigurationModel;
import org.jalrenor.rtfs.authentication.access.AccessBridge;
import org.jalrenor.rtfs.common.env.BaseConfiguration;
import org.jalrenor.rtfs.common.exception.MembersManagementException;
import org.jalrenor.rtfs.common.rtfs.members.FederationRepoConfig;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.dto.member.MirrorMode;

/**
 * Manages repository configuration CRUD operations
 */
@AllArgsConstructor
public class MemberManagementServiceImpl implements MemberManagementService {
    private final Supplier<AccessBridge> accessBridgeSupplier;
    private final BaseConfiguration baseConfiguration;

    @Override
    public void deleteRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException {
        // Every operation checks the tenant id first. A null tenant id throws a
        // NullPointerException here.
        validateConfigReservedKey(repoTenantId.tenantId());
        accessBridgeSupplier.get().deleteConfig(getConfigKey(repoTenantId));
    }

    @Override
    public void setRepoConfig(FederationRepoConfig config) throws MembersManagementException {
        validateConfigReservedKey(config.repoTenantId().tenantId());
        // Remove this RTFS base URL to avoid self reference, and store only the remote members configuration
        List<Member> remoteMembers = config.allMembers().stream().filter(
                        member -> !baseConfiguration.getBaseUrl().contains(member.platformUrl()) ||
                                !member.repoKey().equals(config.repoTenantId().repoKey()))
                .toList();
        FederationRepoInternalConfig internalConfig =
                new FederationRepoInternalConfig(config, remoteMembers);
        accessBridgeSupplier.get().setConfig(getConfigKey(config.repoTenantId()), internalConfig, false);
    }

    @Override
    public FederationRepoConfig getRepoConfig(RepoTenantId repoTenantId) throws MembersManagementException {
        validateConfigReservedKey(repoTenantId.tenantId());
        FederationRepoInternalConfig internalConfig = accessBridgeSupplier.get()
                .getConfig(getConfigKey(repoTenantId), FederationRepoInternalConfig.class)
                .orElseThrow(
                        () -> new MembersManagementException("could not find config for repo: " + repoTenantId,
                                "Error in getting repo config, tenant.repo not exists"));
        List<Member> members = new ArrayList<>(internalConfig.remoteMembers());
        // Adds back the local member that setRepoConfig stripped. It always goes last, with the
        // current base URL and bidirectional mode.
        members.add(new Member(repoTenantId.repoKey(), baseConfiguration.getBaseUrl(), true,
                MirrorMode.bidirectional));
        return new FederationRepoConfig(
                internalConfig.repoTenantId(),
                internalConfig.version(),
                members,
                internalConfig.isEnabled());
    }

    @Override
    public List<Member> getRemoteMembers(RepoTenantId repoTenantId) throws MembersManagementException {
        validateConfigReservedKey(repoTenantId.tenantId());
        FederationRepoInternalConfig internalConfig = accessBridgeSupplier.get()
                .getConfig(getConfigKey(repoTenantId), FederationRepoInternalConfig.class)
                .orElseThrow(
                        () -> new MembersManagementException("could not find config for repo: " + repoTenantId,
                                "Error in getting remote members, tenant.repo not exists"));
        // Returns the stored list without the local member.
        return internalConfig.remoteMembers();
    }

    /**
     * For example, tenant "t1" and repo "libs" give "federation.rtfs.t1.libs.configuration".
     */
    private String getConfigKey(RepoTenantId repoTenantId) {
        return String.format("federation.rtfs.%s.%s.configuration", repoTenantId.tenantId(),
                repoTenantId.repoKey());
    }

    private void validateConfigReservedKey(String tenantId) throws MembersManagementException {
        if (tenantId.equals("platform_config_reserved")) {
            throw new MembersManagementException(
                    "Members Management reserved key violation:platform_config_reserved",
                    "Members Management error: Invalid request");
        }
    }

    // stored configuration of a repo, holding only the remote members
    public record FederationRepoInternalConfig(RepoTenantId repoTenantId, Long version, List<Member> remoteMembers,
                                               boolean isEnabled) implements ConfigurationModel {

        /**
         * Copies the id, version and enabled flag, but stores the given remote members instead of
         * all members.
         */
        public FederationRepoInternalConfig(FederationRepoConfig federationRepoConfig, List<Member> remoteMembers) {
            this(federationRepoConfig.repoTenantId(), federationRepoConfig.version(), remoteMembers,
                    federationRepoConfig.isEnabled());
        }
    }
}
