/*
 * Stores and reads member-state records through the DAO, and builds a per-tenant federation status
 * list. The create, update, disable and enable methods each build a MemberState stamped with the
 * current time and pass it to the matching DAO call. getFederationStateList works in three ordered
 * steps. initFederationsList builds one member map per local repo, keyed by StateUtil's
 * repo-and-URL strings, and records which local repo holds each key. getRemotesMaps asks every
 * known remote platform for its state list. mapRemoteMapToLocalFederationsMap copies remote fields
 * onto the local entries that match. Remote entries with no local key are ignored.
 */
package org.jalrenor.rtfs.logic.state;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.JpdManagementException;
import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.network.rtfs.RtfsHttpBridge;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.members.Member;
import org.jalrenor.rtfs.common.rtfs.members.RepoTenantId;
import org.jalrenor.rtfs.common.rtfs.state.FederationStates;
import org.jalrenor.rtfs.common.rtfs.state.MemberInfo;
import org.jalrenor.rtfs.common.rtfs.state.MemberState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.common.rtfs.state.RepoToMemberInfosSummery;
import org.jalrenor.rtfs.common.rtfs.state.StateInitiatorService;
import org.jalrenor.rtfs.common.rtfs.state.StateListResponse;

@Slf4j
@AllArgsConstructor
public class StateInitiatorServiceImpl implements StateInitiatorService {

    private MemberStateDao memberStateDao;
    private RemoteJpdManagementService remoteJpdManagementService;
    private LocalJpdService localJpdService;
    private RtfsHttpBridge rtfsHttpBridge;

    @Override
    public void createMemberState(RepoTenantId repoTenantId, Member member) throws MemberStateException {
        // A new record always starts in PENDING_FS, and no disabled flag is set here.
        MemberState memberState = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .status(MemberStateStatus.PENDING_FS)
                .build();
        memberStateDao.insertMemberState(memberState);
    }

    @Override
    public void updateMemberState(RepoTenantId repoTenantId, Member member, MemberStateStatus status) throws MemberStateException {
        MemberState memberState = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .status(status)
                .build();
        memberStateDao.updateMemberState(memberState);
    }

    @Override
    public void disableMemberState(RepoTenantId repoTenantId, Member member) throws MemberStateException {
        // Only the disabled flag and timestamp are set; no status is given. enableMemberState
        // builds the same shape with the flag false.
        MemberState memberState = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .disabled(true)
                .build();
        memberStateDao.disableEnableMemberState(memberState);
    }

    @Override
    public void enableMemberState(RepoTenantId repoTenantId, Member member) throws MemberStateException {
        MemberState memberState = MemberState.builder()
                .repoTenantId(repoTenantId)
                .member(member)
                .lastUpdated(Instant.now())
                .disabled(false)
                .build();
        memberStateDao.disableEnableMemberState(memberState);
    }

    @Override
    public List<MemberState> getAllMembersByStatus(RepoTenantId repoTenantId, MemberStateStatus status)
            throws MemberStateException {
        return memberStateDao.getAllMemberStatesByStatus(status, repoTenantId);
    }

    @Override
    public List<MemberState> getAllMembersByRepoTenant(RepoTenantId repoTenantId) throws MemberStateException {
        return memberStateDao.getAllMemberStatesOfSpecificRepoTenant(repoTenantId);
    }

    @Override
    public FederationStates getFederationStateSummary(String tenantId) throws MemberStateException {
        return memberStateDao.getFederationStates(tenantId);
    }

    @Override
    public Map<String, Map<String, MemberInfo>> getFederationStateList(String tenantId) throws MemberStateException {
        Map<String, Map<String, MemberInfo>> localMap = new HashMap<>();
        Map<String, String> mapRepoWithMemberUrlToHeadLocalRepo = new HashMap<>();
        // If the local base URL cannot be found, this throws MemberStateException before any state
        // is read or any remote is contacted.
        String baseUrlForTenant = getBaseUrlForTenant(tenantId);
        initFederationsList(tenantId, localMap, mapRepoWithMemberUrlToHeadLocalRepo, baseUrlForTenant);
        // The local base URL is sent as the source in each remote state-list request.
        List<RepoToMemberInfosSummery> remoteServersMap = getRemotesMaps(baseUrlForTenant);
        // This must run after initFederationsList, because it matches remote entries through the
        // lookup map filled there.
        mapRemoteMapToLocalFederationsMap(localMap, remoteServersMap, mapRepoWithMemberUrlToHeadLocalRepo);
        return localMap;
    }

    private String getBaseUrlForTenant(String tenantId) throws MemberStateException {
        try {
            return localJpdService.getJpd(tenantId);
        } catch (JpdCacheException jpdCacheException) {
            String internalMsg = String.format("Could not find self jpd id for tenant: %s", tenantId);
            throw new MemberStateException(internalMsg, internalMsg, jpdCacheException);
        }
    }

    private void initFederationsList(String tenantId, Map<String, Map<String, MemberInfo>> localMap, Map<String, String> mapRepoWithMemberUrlToHeadLocalRepo, String baseUrlForTenant) throws MemberStateException {
        // The DAO returns each local repo key mapped to the state records of its members.
        Map<String, List<MemberState>> localMemberStates = memberStateDao.getMemberStateList(tenantId);
        for (Map.Entry<String, List<MemberState>> entry : localMemberStates.entrySet()) {
            HashMap<String, MemberInfo> membersInfo = new HashMap<>();
            String localRepoKey = entry.getKey();
            log.trace("Adding local repo {} to federation list", localRepoKey);
            localMap.put(localRepoKey, membersInfo);
            List<MemberState> memberStates = entry.getValue();
            // Collects the statuses of enabled members only. StateUtil then combines them with
            // this platform's own entry in membersInfo.
            List<MemberStateStatus> statusList = new ArrayList<>();
            for (MemberState memberState : memberStates) {
                addInitialMemberPerspective(mapRepoWithMemberUrlToHeadLocalRepo, membersInfo, localRepoKey, statusList, memberState);
            }
            StateUtil.addSelfAsMemberInfo(baseUrlForTenant, membersInfo, localRepoKey, statusList);
        }
    }

    private void addInitialMemberPerspective(Map<String, String> mapRepoWithMemberUrlToHeadLocalRepo,
                                             HashMap<String, MemberInfo> membersInfo,
                                             String localRepoKey,
                                             List<MemberStateStatus> statusList,
                                             MemberState memberState) {
        Member member = memberState.getMember();
        // A disabled member still gets an entry in the member map, but its status does not count
        // toward the repo's status list.
        if (!memberState.isDisabled()) {
            statusList.add(memberState.getStatus());
        }
        JpdConfig jpdConfig = null;
        try {
            // The status is added before this lookup. So if the member's JPD config cannot be
            // found, its status still counts, but it gets no entry and later remote data for it is
            // dropped.
            jpdConfig = remoteJpdManagementService.getJpdConfig(member.getJpdId());
            String repoAndServerUrl = StateUtil.getRepoAndServerUrl(member.getRepoKey(), jpdConfig.platformUrl());
            log.trace("Adding to local repo: {} member repo: {} at remote url: {}",
                    localRepoKey, member.getRepoKey(), jpdConfig.platformUrl());
            // A placeholder with a null aggregated status and false flags, filled in later from
            // the remote state lists.
            membersInfo.put(repoAndServerUrl, new MemberInfo(null, false, false, false));
            // If the same repo-and-URL key appears under two local repos, the later one processed
            // wins in this lookup.
            mapRepoWithMemberUrlToHeadLocalRepo.put(repoAndServerUrl, localRepoKey);
        } catch (JpdManagementException e) {
            log.error("Could not find platform url for jpd: {}, therefore not adding it to the member info of the federation", member.getJpdId());
        }
    }

    private List<RepoToMemberInfosSummery> getRemotesMaps(String sourceUrl) {
        List<RepoToMemberInfosSummery> remoteServersMaps = new ArrayList<>();
        // Remotes are queried one after another. A failed or null response is skipped, so the
        // result can hold fewer summaries than there are URLs.
        Set<String> allUrls = remoteJpdManagementService.getAllUrls();
        allUrls.forEach(remotePlatformUrl -> {
            try {
                StateListResponse stateListResponse = rtfsHttpBridge.sendStateListRequest(sourceUrl,
                        remotePlatformUrl);
                if (stateListResponse != null) {
                    remoteServersMaps.add(stateListResponse.getRepoToMemberInfosSummery());
                }
                log.trace("successfully got state list from {}", remotePlatformUrl);
            } catch (MemberStateException memberStateException) {
                log.error("Failed to provide state list map from member at: {}", remotePlatformUrl);
            }
        });
        return remoteServersMaps;
    }

    private void mapRemoteMapToLocalFederationsMap(Map<String, Map<String, MemberInfo>> localMap,
                                                   List<RepoToMemberInfosSummery> remoteServersMap,
                                                   Map<String, String> mapRepoWithMemberUrlToHeadLocalRepo) {
        for (RepoToMemberInfosSummery repoToMemberInfosSummery : remoteServersMap) {
            for (Map.Entry<String, Map<String, MemberInfo>> repoWithMemberInfosSummery : repoToMemberInfosSummery.getMap().entrySet()) {
                log.trace("Mapping the results of repo {}", repoWithMemberInfosSummery.getKey());
                for (Map.Entry<String, MemberInfo> remoteMembersEntry : repoWithMemberInfosSummery.getValue().entrySet()) {
                    String repoWithUrl = remoteMembersEntry.getKey();
                    // The split parts are used only in the trace log; matching is done on the
                    // whole key.
                    String[] repoAndUrl = repoWithUrl.split("@");
                    log.trace("Handling member info of repo: {} at: {}", repoAndUrl[0], repoAndUrl[1]);
                    MemberInfo memberInfo = remoteMembersEntry.getValue();
                    // Example: local repo L lists member R at platform P under key R@P. A remote
                    // summary that contains R@P then updates that entry in L's member map.
                    String key = mapRepoWithMemberUrlToHeadLocalRepo.get(repoWithUrl);
                    if (null != key) {
                        // there is already an entry for this url and repo in the local map's that head repo
                        log.trace("Remote repo {} is Equivalent local repo {} ", repoAndUrl[0], key);
                        MemberInfo equivalentMemberInfo = localMap.get(key).get(repoWithUrl);
                        // The aggregated status goes through setAggregatedStatusIfNeeded, while
                        // lag, disabled and supported are overwritten. When several remotes report
                        // the same key, the last one processed sets those three flags.
                        equivalentMemberInfo.setAggregatedStatusIfNeeded(memberInfo.getAggregatedStatus());
                        equivalentMemberInfo.setLag(memberInfo.isLag());
                        equivalentMemberInfo.setDisabled(memberInfo.isDisabled());
                        equivalentMemberInfo.setSupported(memberInfo.isSupported());
                    }
                }
            }
        }
    }
}
