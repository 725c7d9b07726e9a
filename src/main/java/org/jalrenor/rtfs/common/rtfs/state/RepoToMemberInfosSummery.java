package org.jalrenor.rtfs.common.rtfs.state;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Per local repo key, the member infos keyed by "repo@platformUrl".
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RepoToMemberInfosSummery {
    private Map<String, Map<String, MemberInfo>> map;
}
