/*
 * Flattens federated repository configurations into one set of members, each tagged with the key
 * of the repository that lists it.
 */
package org.jalrenor.rtfs.utils;

import static lombok.AccessLevel.PRIVATE;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jalrenor.rtfs.dto.member.FederatedConfigInfo;
import org.jalrenor.rtfs.records.MirrorMemberInfoWithRepo;

@AllArgsConstructor(access = PRIVATE)
public class RepoUtils {
    /**
     * Each member of each config becomes one entry. Because equality includes the local key, two
     * configs listing the same member yield two entries, while duplicates within one config
     * collapse to one. An empty collection gives an empty set.
     */
    public static Set<MirrorMemberInfoWithRepo> getMirrorMemberInfoWithRepoSet(Collection<FederatedConfigInfo> federatedConfigInfos) {
        return federatedConfigInfos.stream()
                .flatMap(config ->
                        config.getMembers().stream()
                                .map(member -> new MirrorMemberInfoWithRepo(config.getRepoKey(), member))
                )
                .collect(Collectors.toSet());
    }
}
