package org.jalrenor.rtfs.common.rtfs.state;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A platform's member states, as it sees them.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StateListResponse {
    private RepoToMemberInfosSummery repoToMemberInfosSummery;
}
