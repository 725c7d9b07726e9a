package org.jalrenor.rtfs.logic.state;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.rtfs.common.exception.MemberStateException;
import org.jalrenor.rtfs.common.rtfs.state.MemberInfo;
import org.jalrenor.rtfs.common.rtfs.state.MemberStateStatus;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StateUtil {
    /**
     * Adds one entry for this member to membersInfo, keyed by repoKey@baseUrl. Its status is the
     * highest-priority status across all of the repository's member links; with no status (all
     * its members disabled) the entry has none and is disabled.
     */
    public static void addSelfAsMemberInfo(String baseUrlForTenant, Map<String, MemberInfo> membersInfo, String localRepoKey, List<MemberStateStatus> statusList) throws MemberStateException {
        MemberStateStatus aggregatedSelfStatus = statusList.stream()
                .max(Comparator.comparing(MemberStateStatus::getPriority))
                .orElse(null);
        log.trace("Added self member at: {} to federation list with aggregated status: {}", baseUrlForTenant, aggregatedSelfStatus);
        String repoAndServerUrl = getRepoAndServerUrl(localRepoKey, baseUrlForTenant);
        if (statusList.isEmpty()) {
            membersInfo.put(repoAndServerUrl, new MemberInfo(null, false, true, true));
        } else {
            membersInfo.put(repoAndServerUrl, new MemberInfo(aggregatedSelfStatus, false, false, true));
        }
    }

    public static String getRepoAndServerUrl(String localRepoKey, String baseUrl) {
        return localRepoKey + "@" + baseUrl;
    }
}
