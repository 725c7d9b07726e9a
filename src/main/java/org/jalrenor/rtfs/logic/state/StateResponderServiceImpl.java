/*
 * Answers a peer's request for federation state as seen by this member. The peer's URL is first
 * resolved to its JPD config, and an unknown URL fails the call. For every local repository of the
 * tenant that has at least one member on the peer's JPD, the result maps the repository key to a
 * single self entry built by StateUtil. The self entry's status is aggregated from all of that
 * repository's member states. Repositories with no member on the peer's JPD are left out.
 */
package org.jalrenor.rtfs.logic.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.jpd.JpdCacheException;
import org.jalrenor.rtfs.common.jpd.JpdConfig;
import org.jalrenor.rtfs.common.jpd.LocalJpdService;
import org.jalrenor.rtfs.common.jpd.RemoteJpdManagementService;
import org.jalrenor.rtfs.common.rtfs.db.dao.MemberStateDao;
import org.jalrenor.rtfs.common.rtfs.state.MemberInfo;
import org.jalrenor.rtfs.common.rtfs.state.MemberState;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;
import org.jalrenor.rtfs.common.rtfs.state.StateResponderService;

@Slf4j
@RequiredArgsConstructor
public class StateResponderServiceImpl implements StateResponderService {
    private final MemberStateDao memberStateDao;
    private final LocalJpdService localJpdService;
    private final RemoteJpdManagementService remoteJpdManagementService;

    @Override
    public Map<String, Map<String, MemberInfo>> getFederationsStatesFromSelfPerspective(String tenantId, String sourceUrl) throws MemberStateException {
        log.info("Got request to get federation states from member of tenant {}", tenantId);
        Map<String, Map<String, MemberInfo>> localStateMap = new HashMap<>();
        // Throws when the URL is unknown, so the get() calls below always find a value.
        var jpdConfigByURL = validateUrlAndGetConfig(sourceUrl);

        // Keys are local repository keys, and each list holds that repository's member states.
        Map<String, List<MemberState>> memberStateList = memberStateDao.getMemberStateList(tenantId);
        for (Map.Entry<String, List<MemberState>> entry : memberStateList.entrySet()) {
            HashMap<String, MemberInfo> membersInfo = new HashMap<>();
            String localRepoKey = entry.getKey();
            log.trace("Handling repo: {} of tenant: {}", localRepoKey, tenantId);

            List<MemberState> memberStates = entry.getValue();
            List<MemberStateStatus> statusList = new ArrayList<>();
            List<String> jpdList = new ArrayList<>();

            // Fills both lists with one entry per member state, in the same order.
            collectAllStatusesAndJpds(memberStates, statusList, jpdList);

            // Reports a repository only if one of its members lives on the requesting peer's JPD.
            if (jpdList.stream().anyMatch(jpd -> jpd.equals(jpdConfigByURL.get().id()))) {
                localStateMap.put(localRepoKey, membersInfo);
                // Looked up once per matching repository. A lookup failure aborts the whole
                // request, even after some entries were already added.
                StateUtil.addSelfAsMemberInfo(getBaseUrlForTenant(tenantId), membersInfo, localRepoKey, statusList);
            }
        }
        return localStateMap;
    }

    /**
     * Returns the Optional unchanged but never returns it empty.
     */
    private Optional<JpdConfig> validateUrlAndGetConfig(String sourceUrl) throws MemberStateException {
        var jpdConfigByURL = remoteJpdManagementService.getJpdConfigByURL(sourceUrl);
        if (jpdConfigByURL.isEmpty()){
            String errorMsg = String.format("Could not find jpd id of source url: %s in order to get correct federations", sourceUrl);
            throw new MemberStateException(errorMsg, errorMsg);
        }
        return jpdConfigByURL;
    }

    private void collectAllStatusesAndJpds(List<MemberState> memberStates, List<MemberStateStatus> statusList, List<String> jpdList) {
        for (MemberState memberState : memberStates) {
            log.trace("Adding status: {}", memberState.getStatus());
            statusList.add(memberState.getStatus());
            jpdList.add(memberState.getMember().getJpdId());
        }
    }

    /**
     * The value returned by localJpdService for the tenant becomes the server part of the self
     * entry's key. A JpdCacheException is wrapped with the same internal and public message.
     */
    private String getBaseUrlForTenant(String tenantId) throws MemberStateException {
        try {
            return localJpdService.getJpd(tenantId);
        } catch (JpdCacheException jpdCacheException) {
            String internalMsg = String.format("Could not find self jpd id for tenant: %s", tenantId);
            throw new MemberStateException(internalMsg, internalMsg, jpdCacheException);
        }
    }


}
